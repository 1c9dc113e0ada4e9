/*
 * Records each delegate callback as a string in one list, in the order the callbacks arrive, so a
 * test can check both which callbacks fired and their sequence.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

import java.util.ArrayList;
import java.util.List;

/** A game's delegate that writes down each callback as "name id flag". */
class RecordingDelegate implements INoodleNewsClientDelegate {
    /**
     * Grows without bound and is never cleared here; the two more-games callbacks add only their
     * name, with no id or flag.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public void willShowCreative(Creative creative, boolean isVideo) {
        events.add("willShowCreative " + creative.id + " " + isVideo);
    }

    @Override
    public void didDismissCreative(Creative creative, boolean positive) {
        events.add("didDismissCreative " + creative.id + " " + positive);
    }

    @Override
    public void willShowMoreGames() {
        events.add("willShowMoreGames");
    }

    @Override
    public void didDismissMoreGames() {
        events.add("didDismissMoreGames");
    }
}
