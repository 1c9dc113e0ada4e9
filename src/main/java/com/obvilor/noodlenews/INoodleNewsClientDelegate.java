package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * Callbacks a game receives around creatives and the "More Games" page.
 */
public interface INoodleNewsClientDelegate {

    /**
     * Called before a creative is shown; isVideo is true only for video creatives.
     */
    void willShowCreative(Creative creative, boolean isVideo);

    /**
     * Called after a creative is dismissed; positive is true when the user took its positive
     * action.
     */
    void didDismissCreative(Creative creative, boolean positive);

    /**
     * Called before the More Games page is shown.
     */
    void willShowMoreGames();

    /**
     * Called after the More Games page is closed.
     */
    void didDismissMoreGames();
}
