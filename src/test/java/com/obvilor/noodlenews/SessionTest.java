/*
 * Each test changes the server's data, the installed packages or the cache files, starts a
 * session, and then checks one of three things: the server's in-memory record for this device's
 * user, the User the library stored, or files on disk. Several tests wait on the server's record,
 * because requests run on Volley threads and their replies arrive on the main looper that
 * waitUntil idles.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SessionTest extends NoodleNewsTestCase {

    @Test
    public void startSessionPostsInstalledGamesAndStoresTheServedSession() throws Exception {
        // Installs a known package through the shadow package manager; the assertion below expects
        // it to be the only entry in the posted games array.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.obvilor.noodlerace";
        shadowOf(activity.getPackageManager()).installPackage(installed);

        startSession();

        User user = storedUser();
        JSONObject served = server.users.get(user.uuid);
        JSONObject posted = served.getJSONObject("session");
        assertEquals("[\"com.obvilor.noodlerace\"]", posted.getJSONArray("games").toString());
        assertEquals(Locale.getDefault().getLanguage(), posted.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), posted.getString("country"));
        assertEquals(served.getString("support_id"), user.supportIdentifier);
        assertEquals(user.supportIdentifier, NoodleNewsClient.getSupportIdentifier());
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertTrue(NoodleNewsClient.hasPendingCreative());
        assertEquals(1, new File(activity.getCacheDir(), NoodleImageCache.IMAGE_CACHE_NAME).list().length);
    }

    @Test
    public void debugLoggingShowsTheLibraryLogOnlyWhileEnabled() throws Exception {
        NoodleNewsClient.setDebugLoggingEnabled(true);
        startSession();
        assertTrue(libraryLogged());

        NoodleNewsClient.setDebugLoggingEnabled(false);
        // Without this clear, the debug lines logged during startSession would still be in the log
        // and make libraryLogged true.
        ShadowLog.clear();
        NoodleNewsClient.getSupportIdentifier();
        NoodleNewsClient.hasPendingCreative();
        assertFalse(libraryLogged());
    }

    /**
     * Only DEBUG-level entries with exactly this tag count; warnings, errors or other tags from
     * the library are ignored.
     */
    private static boolean libraryLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("NoodleNewsBaseClient".equals(item.tag) && item.type == Log.DEBUG) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void childDirectedGameSendsNoGames() throws Exception {
        // Changes the served game details before the session starts, so the session POST should
        // omit the games key entirely rather than send an empty array.
        server.data.getJSONObject("game").put("child_directed", true);

        startSession();

        assertFalse(serverUser().getJSONObject("session").has("games"));
    }

    @Test
    public void nextStartDeletesExpiredVideosOnly() throws Exception {
        File cache = new File(CacheManager.getVideoCacheDirectoryUri(activity).getPath());
        // The millisecond suffix acts as an expiry time: this name expired one second ago, while
        // the next one stays valid for an hour, so only the first should be deleted.
        File expired = new File(cache, "nnvid_0_" + (System.currentTimeMillis() - 1000));
        File fresh = new File(cache, "nnvid_1_" + (System.currentTimeMillis() + 3600000));
        assertTrue(expired.createNewFile() && fresh.createNewFile());

        startSession();

        assertFalse(expired.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void startSessionFetchesAgainOnlyForTheOtherGdprFlag() throws Exception {
        startSession();
        // Repeating startSession must not start another request queue, since each started Volley
        // queue adds its own NetworkDispatcher threads.
        long dispatchers = volleyDispatchers();
        NoodleNewsClient.startSession(activity, "android", false);
        NoodleNewsClient.startSession(activity, "android", true);
        assertEquals(dispatchers, volleyDispatchers());

        // The first session and the one with the GDPR flag set to true make two; the repeated
        // false call should send nothing. The sleep and extra idle give any third request time to
        // arrive before the count is checked again.
        waitUntil(() -> serverUser().getInt("sessions") == 2);
        Thread.sleep(200);
        waitUntil(() -> true);
        assertEquals(2, serverUser().getInt("sessions"));
    }

    @Test
    public void failedGameDetailsReachTheSessionErrorHook() throws Exception {
        // With game missing, the server's game() throws, and respond turns that into a 400 reply.
        server.data.remove("game");
        List<VolleyError> errors = new ArrayList<>();
        // Overrides the hook so the test can capture the error instead of relying on the default
        // handling.
        NoodleNewsBaseClient client = new NoodleNewsBaseClient(activity, "android", false) {
            @Override
            protected void parseSessionError(VolleyError error) {
                errors.add(error);
            }
        };
        client.startSession(activity, false);
        waitUntil(() -> !errors.isEmpty());
        // networkResponse is set here because the server replied with an HTTP status, not a
        // connection failure.
        assertEquals(400, errors.get(0).networkResponse.statusCode);
    }

    private static long volleyDispatchers() {
        // Counts every live thread in the JVM that is a NetworkDispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
