package com.obvilor.noodlenews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.VideoCreative;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the stand-in news server, with a game Activity and none of the static
 * client state an earlier test left behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NoodleNewsTestCase {
    /**
     * Shared by every test in the JVM. It is started once and reloaded before each test, but its
     * users map is never cleared.
     */
    protected static NewsServer server;
    protected Activity activity;

    @Before
    public void setUpNewsServer() throws Exception {
        // Only the first test starts the server and sets the scheme and host properties. Later
        // tests reuse the same port, so those properties stay valid.
        if (server == null) {
            server = new NewsServer(new File("stubs/newsserver"));
            System.setProperty("noodlenews.scheme", "http");
            System.setProperty("noodlenews.server", server.address());
        }
        // Rereads news.json, so edits a test made to server.data do not carry over to the next
        // test.
        server.load();
        clearStaticClientState();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Forgets the client and video cache directory, as a new run of the game would. */
    protected static void clearStaticClientState() throws Exception {
        // setAccessible lets the non-public nested class be built by reflection.
        Constructor<?> noClient = Class.forName("com.obvilor.noodlenews.NoodleNewsClient$ExceptionStateClient").getDeclaredConstructor();
        noClient.setAccessible(true);
        setStatic(NoodleNewsClient.class, "client", noClient.newInstance());
        setStatic(VideoCreative.class, "_videoCacheDir", null);
    }

    /**
     * field.set(null, ...) needs a static field. Naming an instance field here throws
     * NullPointerException.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper, where Volley and AsyncTask deliver, until condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds (10000 ms), after which the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets the network threads progress between idles.
            Thread.sleep(10);
        }
        // One more idle runs callbacks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a session and waits until every served creative is ready. */
    protected void startSession() throws Exception {
        NoodleNewsClient.startSession(activity, "android", false);
        // A session that never serves both an image and a video creative times out here.
        waitUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE)
                && NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));
    }

    /** The user the library stored on this device. */
    protected User storedUser() {
        Database database = new Database(activity);
        // The database is closed even when getUser throws.
        try {
            return database.getUser();
        } finally {
            database.close();
        }
    }

    /** The stand-in server's record of this device's user. */
    protected JSONObject serverUser() {
        // Null if the server has no record for the stored uuid.
        return server.users.get(storedUser().uuid);
    }
}
