package com.obvilor.noodlenews.example;

import android.app.Activity;
import android.os.Bundle;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenewsapportable.NoodleNewsClientApportableDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game, as far as NoodleNews sees one: it starts a session when it is created, hands the
 * library's callbacks to its native code, and calls the library at the moments a game would,
 * printing what each call gives.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session starts in onCreate, so it begins as soon as the activity is created. The
        // platform is passed as "android" and the gdpr flag as false.
        NoodleNewsClient.startSession(this, "android", false);
        NoodleNewsClient.setDelegate(new NoodleNewsClientApportableDelegate());
        System.out.println("startSession(this, \"android\", false)");
    }

    /** Between levels: show a promotion if one is waiting. */
    public void levelCompleted() {
        System.out.println("availableCampaignCount() = " + NoodleNewsClient.availableCampaignCount());
        System.out.println("hasPendingCreative() = " + NoodleNewsClient.hasPendingCreative());
        // showCreative is only called after hasPendingCreative says something is waiting, so
        // nothing is asked for when the queue is empty.
        if (NoodleNewsClient.hasPendingCreative()) {
            System.out.println("showCreative()");
            NoodleNewsClient.showCreative();
        }
    }

    /** On the main menu: draw the native creative, and the player taps it. */
    public void mainMenuShown() throws JSONException {
        String nativeCreative = NoodleNewsClient.getNativeCreative();
        System.out.println("getNativeCreative() = " + nativeCreative);
        // This assumes a native creative is waiting. getNativeCreative returns null when none is,
        // and the "nnid" field is the id that hitNativeCreative takes.
        NoodleNewsClient.hitNativeCreative(new JSONObject(nativeCreative).getInt("nnid"));
        // A creative that has been hit is not offered again, so this prints the next native
        // creative, or null.
        System.out.println("getNativeCreative() after the hit = " + NoodleNewsClient.getNativeCreative());
    }

    /** On the settings page: the support id, and the studio's replies. */
    public void settingsShown() {
        System.out.println("getSupportIdentifier() = " + NoodleNewsClient.getSupportIdentifier());
        System.out.println("getAllSupportResponseIDs() = " + NoodleNewsClient.getAllSupportResponseIDs());
        // This is -1 when no response is waiting. Content for an id with no response is null.
        int id = NoodleNewsClient.getSupportResponseID();
        System.out.println("getSupportResponseID() = " + id);
        System.out.println("getSupportResponseContent(" + id + ") = " + NoodleNewsClient.getSupportResponseContent(id));
        NoodleNewsClient.acknowledgeSupportResponse(id);
        System.out.println("getAllSupportResponseIDs() after acknowledging = " + NoodleNewsClient.getAllSupportResponseIDs());
    }

    public void moreGamesPressed() {
        System.out.println("showMoreGames()");
        NoodleNewsClient.showMoreGames();
    }
}
