package com.obvilor.noodlenews.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The device's news user. A new user has no uuid until the session response gives one.
 */
public class User {
    public String uuid;
    public String supportIdentifier;
    public Set<String> games = new LinkedHashSet<>();
    public long lastViewSecondsSinceEpoch = 0;
    public Database.AdInfoData advertisingInfo;
    public String gcmToken;

    public void updateViewTime() {
        // The time is kept in whole seconds; for example, 1500 ms becomes 1.
        lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000;
    }
}
