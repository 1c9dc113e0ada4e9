/*
 * Robolectric tests of how creatives are chosen, shown and counted, run against the data held by
 * the test server. The tests cover text, image and video dialogs, the delegate events around them,
 * the views the library posts to the server, and the rules that decide whether a creative is still
 * pending. Each test starts a session, forces or requests a creative, acts on its dialog as a user
 * would and then waits until the server's user record holds the expected number of views.
 * shownDialog and cancelShownCreative provide the waiting needed between the library's
 * asynchronous steps.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.noodlenews.promotion.Creative;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CreativeTest extends NoodleNewsTestCase {

    @Test
    public void plainTextCreativePositiveOpensItsActionAndPostsPositive() throws Exception {
        RecordingDelegate delegate = startSessionWithDelegate();

        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("NOODLE RACE", shadowOf(dialog).getTitle().toString());
        assertEquals("Race through the kitchen!", shadowOf(dialog).getMessage().toString());
        // Delegate events read as method name, creative id and flag; 11 is the text creative, and
        // false marks it as not a video.
        assertEquals("willShowCreative 11 false", delegate.events.get(0));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The view is posted asynchronously, so the test waits for it before checking the started
        // intent and the delegate's second event.
        waitUntil(() -> views().length() == 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.obvilor.noodlerace", opened.getDataString());
        assertEquals("positive", views().getJSONObject(0).getString("action"));
        assertEquals(11, views().getJSONObject(0).getInt("creative_id"));
        assertEquals("didDismissCreative 11 true", delegate.events.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void positiveTapThatNoAppOpensStillPostsPositiveInAnyLocale() throws Exception {
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // the positive click finds no app to open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Locale locale = Locale.getDefault();
        // In the Turkish locale, changing the case of the letter i differs from other locales; the
        // posted action must still read "positive".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            startSession();
            NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> views().length() == 1);
            assertEquals("positive", views().getJSONObject(0).getString("action"));
        } finally {
            // The default locale is restored so that later tests run under the usual one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void plainTextNegativePostsNegativeAndBrandedTextHidesANullNegative() throws Exception {
        startSession();
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> views().length() == 1);
        assertEquals("negative", views().getJSONObject(0).getString("action"));

        // A second forced text creative comes up in the branded layout, and its negative button is
        // hidden because that creative gives no negative label.
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        Dialog branded = shownDialog();
        assertEquals("RAMEN RUSH", ((TextView) branded.findViewById(R.id.textcreative_title)).getText().toString());
        assertEquals("New bowls every week.", ((TextView) branded.findViewById(R.id.textcreative_body)).getText().toString());
        assertEquals("Slurp", ((TextView) branded.findViewById(R.id.textcreative_positive_button)).getText().toString());
        assertEquals(android.view.View.GONE, branded.findViewById(R.id.textcreative_negative_button).getVisibility());
    }

    @Test
    public void imageCreativesShowTheFetchedImageWithOrWithoutBranding() throws Exception {
        RecordingDelegate delegate = startSessionWithDelegate();

        // With no type given, showCreative picks creative 12, an image.
        NoodleNewsClient.showCreative();
        Dialog plain = shownDialog();
        assertEquals("willShowCreative 12 false", delegate.events.get(0));
        assertNotNull(((BitmapDrawable) ((ImageView) plain.findViewById(R.id.news_image)).getDrawable()).getBitmap());
        assertEquals(android.view.View.GONE, plain.findViewById(R.id.branded_top_bar).getVisibility());
        assertEquals(android.view.View.GONE, plain.findViewById(R.id.news_video).getVisibility());
        // Closing a plain image counts as a negative view and is reported to the delegate with
        // false.
        plain.findViewById(R.id.close_button).performClick();
        waitUntil(() -> views().length() == 1);
        assertEquals("negative", views().getJSONObject(0).getString("action"));
        assertEquals("didDismissCreative 12 false", delegate.events.get(1));

        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.IMAGE);
        Dialog branded = shownDialog();
        // A branded image hides the close button and shows the bottom bar instead.
        assertEquals(android.view.View.GONE, branded.findViewById(R.id.close_button).getVisibility());
        assertEquals(android.view.View.VISIBLE, branded.findViewById(R.id.branded_bottom_bar).getVisibility());
    }

    @Test
    public void videoCreativePlaysTheCachedFileAndAPlayErrorAbortsTheView() throws Exception {
        RecordingDelegate delegate = startSessionWithDelegate();

        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.VIDEO);
        VideoView video = (VideoView) shownDialog().findViewById(R.id.news_video);
        File cached = new File(shadowOf(video).getVideoURIString());
        // The video plays from a file under the library's video cache directory, so it was
        // downloaded before the dialog showed.
        assertTrue(cached.getPath().startsWith(NoodleNewsClient.internal(NoodleNewsClient.Debug.key).getVideoCacheDirectoryPath()));
        assertTrue(cached.isFile());
        assertEquals("willShowCreative 22 true", delegate.events.get(0));

        // A play error deletes the cached file, posts no view and leaves the video creative
        // pending.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        waitUntil(() -> delegate.events.size() == 2);

        assertFalse(cached.exists());
        assertEquals("didDismissCreative 22 false", delegate.events.get(1));
        assertEquals(0, views().length());
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));
    }

    @Test
    public void videoThatFailsToDownloadIsNotReadyAndLeavesNoFile() throws Exception {
        // Every mention of the video file in the campaigns is renamed to a file the server does
        // not have, so the download fails.
        server.data.put("campaigns", new JSONArray(server.data.getJSONArray("campaigns").toString().replace("promo.mp4", "missing.mp4")));
        NoodleNewsClient.startSession(activity, "android", false);
        waitUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));
        CountDownLatch downloaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch counts down
        // only after the tasks queued on it earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));

        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));
        assertEquals(0, new File(NoodleNewsClient.internal(NoodleNewsClient.Debug.key).getVideoCacheDirectoryPath()).list().length);
    }

    @Test
    public void viewedCreativesAreOfferedAgainOnlyWhenPersistentAndExplicit() throws Exception {
        startSession();
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        cancelShownCreative(1);
        // After one cancelled view, the text creative is still pending.
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));

        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        cancelShownCreative(2);
        // After a second view it is pending only when forceDisplayable is true.
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT, true));
    }

    @Test
    public void gameIntervalHoldsBackAllButPersistentUntilViewsAreReset() throws Exception {
        // With a one-hour game interval, a single image view holds back image creatives while the
        // text creative stays pending.
        server.data.getJSONObject("game").put("seconds_between_views", 3600);
        startSession();
        NoodleNewsClient.showCreative();
        cancelShownCreative(1);

        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));

        // Resetting the creative views lifts the hold, and the image is pending again.
        NoodleNewsClient.Debug.resetCreativeViews();
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));
    }

    @Test
    public void campaignIntervalHoldsBackOnlyItsOwnCampaign() throws Exception {
        // Only the second campaign gets the interval; after one view, its video is held back while
        // the text creative stays pending.
        server.data.getJSONArray("campaigns").getJSONObject(1).put("seconds_between_views", 3600);
        startSession();
        NoodleNewsClient.showCreative();
        cancelShownCreative(1);

        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
    }

    @Test
    public void nativeCreativesAreOfferedOnlyWhenAskedFor() throws Exception {
        // The first campaign becomes the only one, with an empty creatives array; native creatives
        // are still found, as the NATIVE wait below succeeds.
        JSONObject onlyNatives = server.data.getJSONArray("campaigns").getJSONObject(0).put("creatives", new JSONArray());
        server.data.put("campaigns", new JSONArray().put(onlyNatives));
        NoodleNewsClient.startSession(activity, "android", false);
        waitUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));

        // A campaign offering only natives is not pending for the untyped query, counts as 0
        // available campaigns and makes showCreative open no dialog.
        assertFalse(NoodleNewsClient.hasPendingCreative());
        assertEquals(0, NoodleNewsClient.availableCampaignCount());
        NoodleNewsClient.showCreative();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void availableCampaignCountCountsCampaignsWithAnUnviewedCreativeAcrossRuns() throws Exception {
        startSession();
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.UNKNOWN);
        cancelShownCreative(1);
        assertEquals(11, views().getJSONObject(0).getInt("creative_id"));
        // Worked count: 2 campaigns are available after creative 11 is viewed, then 1 after the
        // next creative is viewed.
        assertEquals(2, NoodleNewsClient.availableCampaignCount());

        NoodleNewsClient.showCreative();
        cancelShownCreative(2);
        assertEquals(1, NoodleNewsClient.availableCampaignCount());

        // After the static client state is cleared and a new session starts, the count is still 1,
        // so the view counts outlast in-memory state; only resetCreativeViews brings it back to 2.
        clearStaticClientState();
        startSession();
        assertEquals(1, NoodleNewsClient.availableCampaignCount());

        NoodleNewsClient.Debug.resetCreativeViews();
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
    }

    /** Waits for the next creative dialog to show. */
    private Dialog shownDialog() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // The wait needs both a newer dialog and that dialog showing, because a dialog can become
        // the latest before show is called.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Backs out of the shown creative, as the user would, and waits for its view to be posted. */
    private void cancelShownCreative(int views) throws Exception {
        // cancel acts as the back key; views is the total expected on the server, not the
        // increase.
        shownDialog().cancel();
        waitUntil(() -> views().length() == views);
    }

    private RecordingDelegate startSessionWithDelegate() throws Exception {
        startSession();
        RecordingDelegate delegate = new RecordingDelegate();
        // The delegate is set after startSession, so its events begin with the next creative
        // shown.
        NoodleNewsClient.setDelegate(delegate);
        return delegate;
    }

    private JSONArray views() throws Exception {
        // The server's user record gains one entry in its views array per posted view, each with
        // an action and a creative_id.
        return serverUser().getJSONArray("views");
    }
}
