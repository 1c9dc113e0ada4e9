/*
 * Static front door for the news client: every public call is forwarded to one shared client held
 * in a static field. That field starts as a no-op client, so calls made before startSession, or
 * after a failed start, return zero, false or null instead of throwing. startSession builds the
 * real client by reflection from the configured class and keeps it for later sessions. The
 * internal overloads hand the same object to promotion and debug code as NoodleNewsClientInternal,
 * so they depend on startSession having installed a client of that type.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.View;

import java.lang.reflect.Constructor;

import timber.log.Timber;

public class NoodleNewsClient {

    public final static String CLIENT_VERSION = "1.4.1";

    /**
     * Shared by every static method and replaced only inside startSession; until then it is the
     * do-nothing client.
     */
    private static INoodleNewsBaseClient client = new ExceptionStateClient();

    /**
     * Looks up a public (Activity, String, boolean) constructor on the configured class and
     * invokes it. Any failure falls back to a fresh no-op client, so startSession never throws
     * from here: a missing constructor, an exception thrown by the constructor, or a class that
     * does not implement INoodleNewsBaseClient (the cast is inside the try).
     */
    private static INoodleNewsBaseClient makeClient(Activity activity, String platform, boolean gdpr) {
        INoodleNewsBaseClient result = null;
        try {
            Constructor<?> c = NoodleNewsConfiguration.NOODLENEWS_CLASS.getConstructor(Activity.class, String.class, boolean.class);
            result = (INoodleNewsBaseClient) c.newInstance(activity, platform, gdpr);
        } catch (Exception e) {
            e.printStackTrace();
            result = new ExceptionStateClient();
        }
        return result;
    }

    /**
     * Retrieve an internal-only NoodleNewsClient. Returns null if no key is given.
     */
    public static NoodleNewsClientInternal internal(Creative.InternalKey k) {
        // The key only has to be non-null; its type picks the overload. The cast throws
        // ClassCastException while the no-op client is still installed, because that client does
        // not extend NoodleNewsClientInternal.
        return k != null ? (NoodleNewsClientInternal) client : null;
    }

    public static NoodleNewsClientInternal internal(MoreGamesFragment.InternalKey k) {
        return k != null ? (NoodleNewsClientInternal) client : null;
    }

    public static NoodleNewsClientInternal internal(Debug.InternalKey k) {
        return k != null ? (NoodleNewsClientInternal) client : null;
    }

    public static NoodleNewsClientInternal internal(View.InternalKey k) {
        return k != null ? (NoodleNewsClientInternal) client : null;
    }

    /**
     * Start a NoodleNewsClient session on activity.
     */
    public static void startSession(Activity activity, String platform, boolean gdpr) {
        // A client of the configured class is kept once made, so repeat calls reuse it and the
        // platform argument only matters on the first successful call; gdpr is still passed on
        // every call.
        if (!NoodleNewsConfiguration.NOODLENEWS_CLASS.isInstance(client)) {
            // Could have been an exception state
            client = makeClient(activity, platform, gdpr);
        }

        // Runs even when makeClient fell back to the no-op client, in which case it does nothing.
        client.startSession(activity, gdpr);
    }

    public static void setDebugLoggingEnabled(boolean shouldDebugLog) {
        // Timber keeps one process-wide list of trees, so this removes every tree, including any
        // the host app planted, before optionally adding a debug tree.
        Timber.uprootAll();
        if (shouldDebugLog) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    /**
     * This calls onNewIntent on the underlying implementation. If the game shows
     * noodlenews on a different activity using setIntent(intent) you should make
     * this call as well.
     */
    public static void onNewIntent(Intent intent) {
        // Reaches the no-op client if no session has started, so the intent is then dropped.
        client.onNewIntent(intent);
    }

    public static void setDelegate(INoodleNewsClientDelegate delegate) {
        client.setDelegate(delegate);
    }

    public static int availableCampaignCount() {
        // Returns 0 from the no-op client, so a 0 result can also mean that no session is running.
        return client.availableCampaignCount();
    }

    public static boolean hasPendingCreative() {
        return client.hasPendingCreative();
    }

    public static boolean hasPendingCreative(boolean forceDisplayable) {
        return client.hasPendingCreative(forceDisplayable);
    }


    public static boolean hasPendingCreative(Creative.Type creativeType) {
        return client.hasPendingCreative(creativeType);
    }

    public static boolean hasPendingCreative(Creative.Type creativeType, boolean forceDisplayable) {
        return client.hasPendingCreative(creativeType, forceDisplayable);
    }

    public static boolean hasPushCampaign() {
        return client.hasPushCampaign();
    }

    public static boolean showPushCampaign() {
        return client.showPushCampaign();
    }

    public static void showCreative() {
        client.showCreative();
    }

    public static void showCreative(boolean forceDisplayable) {
        client.showCreative(forceDisplayable);
    }

    public static String getNativeCreative() {
        // May return null, always so from the no-op client; callers must check before using the
        // string.
        return client.getNativeCreative();
    }

    public static String getNativeCreative(boolean forceDisplayable) {
        return client.getNativeCreative(forceDisplayable);
    }

    public static void hitNativeCreative(int creativeId) {
        client.hitNativeCreative(creativeId);
    }

    public static void dismissedNativeCreative(int creativeId) {
        client.dismissedNativeCreative(creativeId);
    }

    public static void showMoreGames() {
        client.showMoreGames();
    }

    public static String getSupportIdentifier() {
        return client.getSupportIdentifier();
    }

    public static String getAllSupportResponseIDs() {
        return client.getAllSupportResponseIDs();
    }

    public static int getSupportResponseID() {
        return client.getSupportResponseID();
    }

    public static String getSupportResponseContent(int id) {
        return client.getSupportResponseContent(id);
    }

    public static void acknowledgeSupportResponse(int id) {
        client.acknowledgeSupportResponse(id);
    }

    /**
     * Fallback used both as the initial value and after a reflective construction failure; each
     * method does nothing and returns 0, false or null.
     */
    private static class ExceptionStateClient implements INoodleNewsBaseClient {
        @Override
        public void startSession(Activity activity, boolean gdpr) {}

        @Override
        public void onNewIntent(Intent intent) {}

        @Override
        public void setDelegate(INoodleNewsClientDelegate delegate) {}

        @Override
        public int availableCampaignCount() {
            return 0;
        }

        @Override
        public boolean hasPendingCreative() {
            return false;
        }

        @Override
        public boolean hasPendingCreative(Creative.Type type) {
            return false;
        }

        @Override
        public boolean hasPendingCreative(boolean forceDisplayable) {
            return false;
        }

        @Override
        public boolean hasPendingCreative(Creative.Type type, boolean forceDisplayable) {
            return false;
        }

        @Override
        public boolean hasPushCampaign() {
            return false;
        }

        @Override
        public boolean showPushCampaign() {
            return false;
        }

        @Override
        public void showCreative() {

        }

        @Override
        public void showCreative(boolean forceDisplayable) {

        }

        @Override
        public String getNativeCreative() {
            return null;
        }

        @Override
        public String getNativeCreative(boolean forceDisplayable) {
            return null;
        }

        @Override
        public void hitNativeCreative(int id) {

        }

        @Override
        public void dismissedNativeCreative(int id) {

        }

        @Override
        public void showMoreGames() {

        }

        @Override
        public String getSupportIdentifier() {
            return null;
        }

        @Override
        public String getAllSupportResponseIDs() {
            return null;
        }

        @Override
        public int getSupportResponseID() {
            return 0;
        }

        @Override
        public String getSupportResponseContent(int id) {
            return null;
        }

        @Override
        public void acknowledgeSupportResponse(int id) {

        }

    }

    /**
     * Operations for promotion views and debug tools that the public facade does not expose;
     * reached only through the internal(...) overloads, which require an InternalKey.
     */
    public static abstract class NoodleNewsClientInternal {

        public abstract void viewCompleted(View view);

        public abstract void viewAborted(View view);

        public abstract void showCreative(Creative creative);

        public abstract void resetCreativeViews();

        public abstract void forceShowCreative(Creative.Type type);

        public abstract String getVideoCacheDirectoryPath();

        public abstract Campaign getCampaignById(int campaignId);

        public abstract void moreGamesDismissed();
    }

    /**
     * Volley policy with a single attempt: a 30 second timeout and zero retries, so the 1.0
     * backoff multiplier never comes into play.
     */
    protected static class NewsRetryPolicy extends DefaultRetryPolicy{
        public static final int NN_TIMEOUT_MS   = 30000;
        public static final int NN_MAX_RETRIES  = 0;
        public static final float NN_BACKOFF_MULT = 1f;

        public NewsRetryPolicy(){
            super(NN_TIMEOUT_MS,NN_MAX_RETRIES,NN_BACKOFF_MULT);
        }

    }

    // =============================================================================
    // <editor-fold desc="Debug Methods">

    public static class Debug {

        /**
         * Debug.InternalKey has a private constructor, but Java lets the enclosing top-level class
         * reach it, so this field is the key that the Debug helpers pass to internal().
         */
        protected static InternalKey key = new Debug.InternalKey();

        public static void resetCreativeViews() {
            // Like every internal() caller, this throws ClassCastException unless a session has
            // installed the real client.
            NoodleNewsClient.internal(key).resetCreativeViews();
        }

        public static void forceShowCreative(Creative.Type type) {
            NoodleNewsClient.internal(key).forceShowCreative(type);
        }

        /**
         * Debug specific native methods
         */
        public static native String nativeGetSupportResponseContent(int id);

        /**
         * These native methods have no Java body; calling one before a native library that
         * provides it is loaded throws UnsatisfiedLinkError.
         */
        public static native void nativeAcknowledgeSupportResponse(int id);

        public static native int nativeGetSupportResponseID();

        public static native String nativeGetSupportIdentifier();

        public static native String nativeGetNativeCreative();

        public static native void nativeHitNativeCreative(int id);

        public static native void nativeDismissedNativeCreative(int id);

        public static native boolean nativeHasPendingCreative();

        public static native void nativeShowCreative();

        public static native void nativeShowMoreGames();

        /**
         * This prevents instantiation of internal-only Debug methods
         */
        public static class InternalKey {
            private InternalKey() {}
        }
    }

    // </editor-fold>

    // =============================================================================
    // <editor-fold desc="Native methods (CPP Interface)">

    /**
     * Called after a NoodleNewsClient session has been initialized
     * @param campaignCount
     */
    public static native void nativeInitialized(int campaignCount);

    /**
     * Called before display of a creative
     */
    public static native void nativeWillShowCreative(boolean allowAutoplay);

    /**
     * Called after dismiss of creative (see INoodleNewsClientDelegate docs)
     */
    public static native void nativeDidDismissCreative(boolean allowAutoplay);

    /**
     * Called before display of "More Games"
     */
    public static native void nativeWillShowMoreGames();

    /**
     * Called after dismiss of "More Games" (see INoodleNewsClientDelegate docs)
     */
    public static native void nativeDidDismissMoreGames();

// </editor-fold>
}
