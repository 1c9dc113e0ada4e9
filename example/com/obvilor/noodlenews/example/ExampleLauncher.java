/*
 * Plays one scripted session of the example game under Robolectric. It starts a local NewsServer
 * over a directory of files, points the library at it through system properties and loads the
 * native library whose path another property gives. It then builds the activity and calls its
 * level, main-menu, settings and more-games hooks in turn. Between hooks, runUntil pumps the main
 * looper so that queued work and dialogs appear, and the launcher clicks the buttons a player
 * would.
 */
package com.obvilor.noodlenews.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.promotion.Creative;

import java.io.File;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example game under Robolectric against the stand-in news server, with the native
 * stand-in loaded, and plays the player's part: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void play() throws Exception {
        NewsServer server = new NewsServer(new File("stubs/newsserver"));
        // These properties are set before the activity is built, so they are already present when
        // onCreate calls startSession.
        System.setProperty("noodlenews.scheme", "http");
        System.setProperty("noodlenews.server", server.address());
        System.load(System.getProperty("noodlenews.native"));

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Waits for both an image and a video creative to be pending, so that levelCompleted has a
        // promotion to show.
        runUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE) && NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));

        game.levelCompleted();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("the player presses the promotion's positive button");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        game.mainMenuShown();
        game.settingsShown();
        // runUntil with a condition that is always true still makes one pass, an idle and a 10 ms
        // sleep, because the condition is checked only after the loop body.
        runUntil(() -> true);

        game.moreGamesPressed();
        Dialog moreGames = ShadowDialog.getLatestDialog();
        // The dialog seen right after the call is kept, and the wait lasts until a newer one
        // becomes the latest.
        runUntil(() -> ShadowDialog.getLatestDialog() != moreGames);
        System.out.println("the player closes More Games");
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        runUntil(() -> true);
    }

    /** Runs the game's main looper until condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // After 10 seconds the loop stops without failing, and the following steps act on whatever
        // has shown by then.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!condition.call() && System.currentTimeMillis() < end);
    }
}
