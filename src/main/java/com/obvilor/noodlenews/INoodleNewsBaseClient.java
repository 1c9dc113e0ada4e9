package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * The calls NoodleNewsClient forwards to its current client.
 */
public interface INoodleNewsBaseClient {

    void startSession(Activity activity, boolean testMode);

    void onNewIntent(Intent intent);

    void setDelegate(INoodleNewsClientDelegate delegate);

    int availableCampaignCount();

    boolean hasPendingCreative();

    boolean hasPendingCreative(Creative.Type type);

    boolean hasPendingCreative(boolean playVideos);

    boolean hasPendingCreative(Creative.Type type, boolean playVideos);

    boolean hasPushCampaign();

    boolean showPushCampaign();

    void showCreative();

    void showCreative(boolean playVideos);

    String getNativeCreative();

    String getNativeCreative(boolean playVideos);

    void hitNativeCreative(int id);

    void dismissedNativeCreative(int id);

    void showMoreGames();

    String getSupportIdentifier();

    String getAllSupportResponseIDs();

    int getSupportResponseID();

    String getSupportResponseContent(int id);

    void acknowledgeSupportResponse(int id);
}
