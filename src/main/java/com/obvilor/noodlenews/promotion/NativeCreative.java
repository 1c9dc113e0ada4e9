package com.obvilor.noodlenews.promotion;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creative the game draws itself from the JSON that getNativeCreative returns; the game reports
 * the user's answer back through hitNativeCreative / dismissedNativeCreative.
 */
public class NativeCreative extends Creative {
    public static final String TAG = "[NN]NativeCreative";

    public NativeCreative(Campaign campaign, JSONObject replyOffering) throws JSONException {
        super(Type.NATIVE, campaign, replyOffering);
    }

    @Override
    public boolean isReady() {
        // Nothing has to be downloaded, so a native creative is always ready.
        return true;
    }

    /**
     * Nothing to display here: the game draws native creatives, so this only starts the view.
     */
    @Override
    public void show(Activity activity) {
        // null is passed because no view is shown here.
        super.startShow(activity, null);
    }

    /**
     * Records the view the game showed, finished with the user's answer.
     */
    public void showed(boolean positive, Activity activity) {
        // The view is started first and then finished. A positive answer runs the creative's
        // action, which opens the store link, as EngagementTest shows.
        super.startShow(activity, null);
        if (positive) {
            Creative.doPositiveAction(this, activity);
        } else {
            Creative.doNegativeAction(this);
        }
    }
}
