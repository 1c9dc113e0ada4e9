/*
 * Models a promotional creative read from a JSON offering, along with the dialog fragments that
 * display it. A subclass's show calls startShow, which copies the creative's ids, branding flag
 * and button texts into the fragment's Bundle and creates a new View tracking object. The fragment
 * keeps only ids, not the Creative, so its buttons and cancel path route back through the static
 * doPositiveAction, doNegativeAction and doAbortView. Those look the creative up again in the
 * client's campaign registry, using the shared InternalKey. Each of them then ends the tracked
 * View with an outcome and clears it, so a creative must have been shown through startShow before
 * any of these callbacks fires.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class Creative implements Comparable<Creative> {
    public static final String TAG = "[NN]Creative";

    /**
     * Each constant carries the key string returned by toString; fromString does the reverse
     * lookup.
     */
    public enum Type {
        TEXT("textalert_creative"),
        IMAGE("image_creative"),
        VIDEO("video_creative"),
        NATIVE("native_creative"),
        UNKNOWN("unknown_creative");
        private String key;

        Type(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }

        /**
         * Scans all constants in turn; an unmatched string, including null (equals(null) is
         * false), yields UNKNOWN instead of throwing.
         */
        public static Type fromString(String str) {
            for (Type type : EnumSet.allOf(Type.class)) {
                if (type.key.equals(str)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Outcome tracker for the current display. startShow sets it, and each finishing callback
     * resets it to null.
     */
    private View view;
    public final Campaign campaign;
    public final int id;
    public final Type type;
    public final String positiveText;
    /**
     * Sort key used by compareTo; the constructor does not set it, so it starts at 0.
     */
    public int order;
    private final boolean persistent;
    /**
     * hasBeenViewed reports true once this exceeds 0; the constructor starts it at 0.
     */
    public int viewCount;
    private final boolean branded;
    public String positiveAction;
    public String negativeText;

    /**
     * Token passed to NoodleNewsClient.internal to reach the campaign lookup; the private
     * InternalKey constructor means only code inside Creative can create one.
     */
    protected static InternalKey key = new InternalKey();

    /**
     * Every key read here is required: a missing key or a value of the wrong type makes JSONObject
     * throw JSONException, and the creative is not built.
     */
    public Creative(Type type, Campaign campaign, JSONObject replyOffering) throws JSONException {
        this.type = type;
        this.campaign = campaign;
        this.id = replyOffering.getInt("id");
        this.branded = replyOffering.getBoolean("branded");
        this.persistent = replyOffering.getBoolean("persistent");
        this.positiveAction = replyOffering.getString("positive_action");
        // A literal "null" string stands for a missing value
        if (positiveAction.equals("null")) {
            positiveAction = null;
        }
        String positiveText = replyOffering.getString("positive_text");
        this.positiveText = positiveText.equals("null") ? null : positiveText;
        this.negativeText = replyOffering.getString("negative_text");
        if (negativeText.equals("null")) {
            negativeText = null;
        }
        this.viewCount = 0;
    }

    /**
     * Builds a JSON string for logging, with id under "nnid"; if building it fails, returns "{}".
     */
    @Override
    public String toString() {
        try {
            JSONObject stringRep = new JSONObject();
            stringRep.put("nnid", id);
            stringRep.put("type", type.toString());
            stringRep.put("positive_text", positiveText);
            stringRep.put("negative_text", negativeText);
            stringRep.put("positive_action", positiveAction);
            stringRep.put("is_branded", branded);
            stringRep.put("is_persistent", persistent);
            stringRep.put("view_count", viewCount);
            stringRep.put("order", order);
            return stringRep.toString();
        } catch (JSONException e) {
            Timber.e(e.getStackTrace().toString());
        }
        return "{}";
    }

    public boolean hasBeenViewed() { return viewCount > 0; }
    public boolean isPersistent() { return persistent; }

    /**
     * Ascending by order: orders 2 and 5 give 2 - 5 = -3, so the order-2 creative sorts first.
     */
    public int compareTo(Creative that) { return this.order - that.order; }

    public abstract boolean isReady();
    public abstract void show(Activity activity);

    /**
     * The keys written here are the ones CreativeFragment.parseBundle and setArguments read. A
     * null bundle skips the copy but still creates a new View, and any earlier View reference is
     * replaced.
     */
    protected void startShow(Activity activity, Bundle bundle) {
        if (bundle != null) {
            bundle.putInt("creative_id", this.id);
            bundle.putInt("campaign_id", this.campaign.id);
            bundle.putBoolean("branded", this.branded);
            bundle.putString("positive_text", this.positiveText);
            bundle.putString("negative_text", this.negativeText);
        }
        this.view = new View(this);
    }

    /**
     * Resolves ids to the live creative through the client's registry. If a lookup yields null,
     * the resulting NullPointerException is caught and no action runs.
     */
    protected static void doPositiveAction(int campaign_id, int creative_id, Activity activity) {
        try {
            Campaign campaign = NoodleNewsClient.internal(key).getCampaignById(campaign_id);
            Creative creative = campaign.getCreativeById(creative_id);
            Creative.doPositiveAction(creative, activity);
        } catch(NullPointerException e) {}
    }

    /**
     * Opens positiveAction as an ACTION_VIEW intent when it is set, then records a POSITIVE
     * outcome. It clears view so that later callbacks for this display find nothing to finish.
     */
    protected static void doPositiveAction(Creative creative, Activity activity) {
        if (creative != null) {
            if (creative.positiveAction != null) {
                // The URI is opened even when the activity is null or no app can handle it; the
                // resulting exception is caught and the view is still finished.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creative.positiveAction));
                try {
                    activity.startActivity(intent);
                } catch (NullPointerException | ActivityNotFoundException e) {}
            }
            // Runs whether or not a URI was opened, so every positive click with a resolved
            // creative records an outcome.
            creative.view.finish(View.Action.POSITIVE);
            creative.view = null;
        }
    }

    /**
     * Negative counterpart, reached from the fragment's onCancel. It uses the same id lookup and
     * swallows NullPointerException the same way.
     */
    protected static void doNegativeAction(int campaign_id, int creative_id) {
        try {
            Campaign campaign = NoodleNewsClient.internal(key).getCampaignById(campaign_id);
            Creative creative = campaign.getCreativeById(creative_id);
            Creative.doNegativeAction(creative);
        } catch(NullPointerException e) {}
    }

    /**
     * Records a NEGATIVE outcome, then clears view.
     */
    protected static void doNegativeAction(Creative creative) {
        if (creative != null) {
            creative.view.finish(View.Action.NEGATIVE);
            creative.view = null;
        }
    }

    /**
     * Used when the dialog is dismissed without a positive or negative choice. It uses the same id
     * lookup as the other callbacks.
     */
    protected static void doAbortView(int campaign_id, int creative_id) {
        try {
            Campaign campaign = NoodleNewsClient.internal(key).getCampaignById(campaign_id);
            Creative creative = campaign.getCreativeById(creative_id);
            Creative.doAbortView(creative);
        } catch(NullPointerException e) {}
    }

    /**
     * Calls abort instead of finish, so no positive or negative outcome is recorded, then clears
     * view.
     */
    protected static void doAbortView(Creative creative) {
        if (creative != null) {
            creative.view.abort();
            creative.view = null;
        }
    }

    public static class InternalKey {
        private InternalKey() {}
    }

    /**
     * Stores only ids and display fields, so recreation can rebuild it from a Bundle. The -1 ids
     * mean no arguments have been parsed yet.
     */
    public static class CreativeFragment extends DialogFragment {
        int campaignId = -1;
        int creativeId = -1;
        boolean branded;
        String positiveText;
        String negativeText;

        /**
         * Reads the keys that startShow writes, and subclasses override it to add their own. A
         * missing int key reads as 0, not -1.
         */
        protected void parseBundle(Bundle bundle) {
            this.campaignId = bundle.getInt("campaign_id");
            this.creativeId = bundle.getInt("creative_id");
            this.branded = bundle.getBoolean("branded");
            this.positiveText = bundle.getString("positive_text");
            this.negativeText = bundle.getString("negative_text");
        }

        /**
         * The positive action finishes the view before the dialog is dismissed. Plain dismiss does
         * not trigger onCancel, so no negative outcome is also recorded.
         */
        protected void positiveClicked() {
            Creative.doPositiveAction(this.campaignId, this.creativeId, getActivity());
            getDialog().dismiss();
        }

        /**
         * Dismisses without cancelling, so onCancel's negative path does not run; only the abort
         * is recorded.
         */
        protected void abortView() {
            getDialog().dismiss();
            Creative.doAbortView(this.campaignId, this.creativeId);
        }

        /**
         * Copies the same fields as parseBundle before storing the bundle as the fragment's
         * arguments.
         */
        @Override
        public void setArguments(Bundle bundle) {
            this.creativeId = bundle.getInt("creative_id");
            this.campaignId = bundle.getInt("campaign_id");
            this.branded = bundle.getBoolean("branded");
            this.positiveText = bundle.getString("positive_text");
            this.negativeText = bundle.getString("negative_text");
            super.setArguments(bundle);
        }

        /**
         * Writes the fields under the same keys, so that parseBundle(savedInstanceState) restores
         * them after the fragment is recreated.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("creative_id", creativeId);
            outState.putInt("campaign_id", campaignId);
            outState.putBoolean("branded", branded);
            outState.putString("positive_text", positiveText);
            outState.putString("negative_text", negativeText);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Creative.doNegativeAction(this.campaignId, this.creativeId);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, R.style.NoodleNewsDialog);
        }
    }

    /**
     * Shared builder for the image and video dialogs: layout, buttons and branding.
     */
    public static class VisualCreativeFragment extends CreativeFragment {
        int selectedVisualId = -1;
        /**
         * Keeps only the media view named by selectedId; any id other than news_image hides the
         * image and keeps the video view. A null button text disables and hides that button, so an
         * offering whose positive_text was "null" shows no positive button. The close and negative
         * buttons both cancel the dialog, which ends in onCancel.
         */
        public android.view.View setupDialog(LayoutInflater inflater, int selectedId) {
            android.view.View frame = inflater.inflate(R.layout.news_visual_layout, null);
            selectedVisualId = selectedId;
            if (selectedVisualId == R.id.news_image) {
                frame.findViewById(R.id.news_video).setVisibility(android.view.View.GONE);
            }
            else {
                frame.findViewById(R.id.news_image).setVisibility(android.view.View.GONE);
            }

            ImageButton closeButton = (ImageButton) frame.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    getDialog().cancel();
                }
            });


            Button positiveButton = (Button) frame.findViewById(R.id.positive_button);
            if (positiveText == null) {
                positiveButton.setEnabled(false);
                positiveButton.setVisibility(android.view.View.GONE);
            } else {
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        positiveClicked();
                    }
                });
            }

            Button negativeButton = (Button) frame.findViewById(R.id.negative_button);
            if (negativeText == null) {
                negativeButton.setEnabled(false);
                negativeButton.setVisibility(android.view.View.GONE);
            } else {
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        getDialog().cancel();
                    }
                });
            }

            return frame;
        }
        /**
         * Must be given the frame from setupDialog. Branded creatives lose the close button and
         * keep the top and bottom bars; unbranded ones keep the close button and lose both bars.
         */
        public void applyBranding(android.view.View frame) {
            if (this.branded) {
                ImageButton closeButton = (ImageButton) frame.findViewById(R.id.close_button);
                closeButton.setVisibility(android.view.View.GONE);
            } else {
                android.view.View top = frame.findViewById(R.id.branded_top_bar);
                top.setVisibility(android.view.View.GONE);

                android.view.View bottom = frame.findViewById(R.id.branded_bottom_bar);
                bottom.setVisibility(android.view.View.GONE);
            }
        }
    }
}
