/*
 * Declares the session, intent, delegate, creative, native-creative, more-games and
 * support-response operations behind NoodleNewsClient's static calls. The hasPendingCreative,
 * showCreative and getNativeCreative overloads vary only by an optional creative type and a
 * forceDisplayable flag.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * The calls NoodleNewsClient forwards to its current client.
 */
public interface INoodleNewsBaseClient {

    void startSession(Activity activity, boolean gdpr);

    void onNewIntent(Intent intent);

    void setDelegate(INoodleNewsClientDelegate delegate);

    int availableCampaignCount();

    boolean hasPendingCreative();

    boolean hasPendingCreative(Creative.Type type);

    boolean hasPendingCreative(boolean forceDisplayable);

    boolean hasPendingCreative(Creative.Type type, boolean forceDisplayable);

    boolean hasPushCampaign();

    boolean showPushCampaign();

    void showCreative();

    void showCreative(boolean forceDisplayable);

    String getNativeCreative();

    String getNativeCreative(boolean forceDisplayable);

    void hitNativeCreative(int id);

    void dismissedNativeCreative(int id);

    void showMoreGames();

    String getSupportIdentifier();

    String getAllSupportResponseIDs();

    /**
     * Through NoodleNewsClient, EngagementTest expects -1 here once every response has been
     * acknowledged.
     */
    int getSupportResponseID();

    String getSupportResponseContent(int id);

    void acknowledgeSupportResponse(int id);
}
