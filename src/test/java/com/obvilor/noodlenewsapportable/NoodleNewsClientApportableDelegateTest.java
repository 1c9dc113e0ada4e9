/*
 * Checks that the Apportable delegate passes the creative and more-games callbacks on, in order,
 * by loading the native library named in a system property and reading the messages logged under
 * the "[NN] JAVA" tag.
 */
package com.obvilor.noodlenewsapportable;

import static org.junit.Assert.assertEquals;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.NoodleNewsTestCase;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class NoodleNewsClientApportableDelegateTest extends NoodleNewsTestCase {

    @Test
    public void callbacksReachTheGamesNativeSide() throws Exception {
        // Needs the noodlenews.native property set to an absolute library path; System.load throws
        // if the property is unset or the library cannot be loaded.
        System.load(System.getProperty("noodlenews.native"));
        startSession();
        NoodleNewsClient.setDelegate(new NoodleNewsClientApportableDelegate());

        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the dialog should produce the dismiss callback, so two messages are expected:
        // show, then dismiss.
        ShadowDialog.getLatestDialog().cancel();
        waitUntil(() -> bridged().size() == 2);
        NoodleNewsClient.showMoreGames();
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("noodlenews_more_games") != null);
        // Clicks the fragment's close button, as a user would, to produce the fourth message.
        activity.getFragmentManager().findFragmentByTag("noodlenews_more_games").getView().findViewById(R.id.close_button).performClick();
        waitUntil(() -> bridged().size() == 4);

        assertEquals("[willShowCreative, didDismissCreative, willShowMoreGames, didDismissMoreGames]", bridged().toString());
    }

    private static List<String> bridged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[NN] JAVA")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
