/*
 * Robolectric tests of the library's features outside plain creative dialogs: native creatives
 * reported by the game, push campaigns taken from the activity's intent, support responses that
 * are listed and acknowledged, and the more-games web page. Each test drives the public
 * NoodleNewsClient calls and then checks the server's user record, the delegate's events and what
 * the shadowed activity started or displayed.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvilor.noodlenews.promotion.Creative;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Native creatives, push campaigns, support responses and the more-games page. */
public class EngagementTest extends NoodleNewsTestCase {

    @Test
    public void nativeCreativesAreHitOrDismissedByTheGame() throws Exception {
        startSession();

        // Native creatives come out as JSON whose nnid is the creative id; 13 is offered first,
        // then 24 once 13 is hit, and null once 24 is dismissed.
        JSONObject first = new JSONObject(NoodleNewsClient.getNativeCreative());
        assertEquals(13, first.getInt("nnid"));
        assertEquals("native_creative", first.getString("type"));
        NoodleNewsClient.hitNativeCreative(13);
        waitUntil(() -> views().length() == 1);
        assertEquals("positive", views().getJSONObject(0).getString("action"));
        // A hit runs the creative's positive action and starts its store page intent; the dismiss
        // below starts nothing.
        assertEquals("market://details?id=com.obvilor.noodlerace", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(24, new JSONObject(NoodleNewsClient.getNativeCreative()).getInt("nnid"));
        NoodleNewsClient.dismissedNativeCreative(24);
        waitUntil(() -> views().length() == 2);
        assertEquals("negative", views().getJSONObject(1).getString("action"));
        assertNull(NoodleNewsClient.getNativeCreative());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushedCampaignIsShownOnceFromTheGamesIntent() throws Exception {
        // The campaign id is put on the intent before startSession, so the session starts with
        // campaign 1 pushed.
        activity.setIntent(new Intent().putExtra("campaign_id", 1));
        startSession();
        RecordingDelegate delegate = new RecordingDelegate();
        NoodleNewsClient.setDelegate(delegate);
        // A creative is shown and cancelled first, giving two delegate events, so the pushed
        // campaign's show appears as the third event.
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().cancel();
        waitUntil(() -> delegate.events.size() == 2);

        assertTrue(NoodleNewsClient.hasPushCampaign());
        assertTrue(NoodleNewsClient.showPushCampaign());
        assertEquals("willShowCreative 12 false", delegate.events.get(2));
        // Showing the pushed campaign uses it up.
        assertFalse(NoodleNewsClient.hasPushCampaign());

        // onNewIntent replaces the pending push: an id sets one, an intent without campaign_id
        // clears it, and showPushCampaign then returns false.
        NoodleNewsClient.onNewIntent(new Intent().putExtra("campaign_id", 2));
        assertTrue(NoodleNewsClient.hasPushCampaign());
        NoodleNewsClient.onNewIntent(new Intent());
        assertFalse(NoodleNewsClient.hasPushCampaign());
        assertFalse(NoodleNewsClient.showPushCampaign());
    }

    @Test
    public void acknowledgedSupportResponseIsShownAndNotSentAgain() throws Exception {
        startSession();
        // IDs are listed comma-joined in the server's order, and getSupportResponseID gives the
        // first, 3.
        assertEquals("3,7", NoodleNewsClient.getAllSupportResponseIDs());
        assertEquals(3, NoodleNewsClient.getSupportResponseID());
        // The content is the response's identifiers joined by commas, while its message appears in
        // the dialog below; an unknown id gives null.
        assertEquals("ticket-3,pantry", NoodleNewsClient.getSupportResponseContent(3));
        assertNull(NoodleNewsClient.getSupportResponseContent(5));

        // Acknowledging shows the message in a dialog with a custom title, posts the id to the
        // server and removes it from the local list.
        NoodleNewsClient.acknowledgeSupportResponse(3);
        waitUntil(() -> serverUser().getJSONArray("acknowledged").length() == 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.support_title);
        assertEquals("Studio Support", title.getText().toString());
        assertEquals("Your lost bowls are back in your pantry.", shadowOf(dialog).getMessage().toString());
        assertEquals(3, serverUser().getJSONArray("acknowledged").getInt(0));
        assertEquals("7", NoodleNewsClient.getAllSupportResponseIDs());

        // A second session fetches the responses again, and 3 is not listed since the server has
        // it acknowledged.
        NoodleNewsClient.startSession(activity, "android", true);
        waitUntil(() -> serverUser().getInt("sessions") == 2);
        assertEquals("7", NoodleNewsClient.getAllSupportResponseIDs());
        NoodleNewsClient.acknowledgeSupportResponse(7);
        // With every response acknowledged, the list is empty and the ID is -1.
        assertEquals("", NoodleNewsClient.getAllSupportResponseIDs());
        assertEquals(-1, NoodleNewsClient.getSupportResponseID());
    }

    @Test
    public void moreGamesPageLoadsTheServersPageAndTellsTheDelegate() throws Exception {
        // The game's own package is installed as version 2.5 with code 25, which the page shows as
        // "2.5(25)".
        PackageInfo game = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        game.versionName = "2.5";
        game.versionCode = 25;
        shadowOf(activity.getPackageManager()).installPackage(game);
        startSession();
        RecordingDelegate delegate = new RecordingDelegate();
        NoodleNewsClient.setDelegate(delegate);

        NoodleNewsClient.showMoreGames();
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("noodlenews_more_games") != null);
        DialogFragment page = (DialogFragment) activity.getFragmentManager().findFragmentByTag("noodlenews_more_games");
        WebView web = (WebView) page.getView().findViewById(R.id.web_view);
        // The page address carries the game's bundle id, the platform and the library's version as
        // query parameters.
        assertEquals("http://" + server.address() + "/more_games/?bundle_id=com.obvilor.noodlenews&platform=android&version=1.4.1&amzn=1",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(NoodleNewsClient.getSupportIdentifier(), text(page, R.id.more_games_support_id));
        assertEquals("2.5(25)", text(page, R.id.more_games_app_version));
        assertEquals("[willShowMoreGames]", delegate.events.toString());

        // The page's WebViewClient takes over store links: it returns true and starts a VIEW
        // intent instead of loading the link in the web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.obvilor.ramenrush"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=com.obvilor.ramenrush", link.getDataString());

        // Closing removes the fragment and tells the delegate after an asynchronous step, hence
        // the wait.
        page.getView().findViewById(R.id.close_button).performClick();
        waitUntil(() -> delegate.events.size() == 2);
        assertEquals("didDismissMoreGames", delegate.events.get(1));
        assertFalse(page.isAdded());
    }

    private static String text(DialogFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private JSONArray views() throws Exception {
        return serverUser().getJSONArray("views");
    }
}
