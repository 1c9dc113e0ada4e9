package com.obvilor.noodlenews.support;

import java.util.List;

/**
 * A studio reply to the user, as sent in the session response's "support_responses".
 */
public class SupportResponse {
    /**
     * This id is what getSupportResponseContent and acknowledgeSupportResponse take.
     */
    public final int id;
    public final String message;
    public final List<String> identifiers;

    public SupportResponse(int id, String message, List<String> identifiers) {
        this.id = id;
        this.message = message;
        this.identifiers = identifiers;
    }
}
