/*
 * Fetches promotional campaigns and support messages from the news server, then picks creatives to
 * display and reports how they were viewed. startSession creates the Volley queue, schedules a
 * two-minute expiry, and calls getGameDetails. A successful game-details GET fills gameConfig and
 * the saved game list, then starts StartSessionPOSTTask. That task reads the advertising id on a
 * background thread and POSTs the session; its response refills campaigns, the user ids and
 * supportResponses. getCreative, showCreative, and the view and support callbacks then share that
 * state with the Database and the User record. startSession must run before any request, because
 * it is the only place _volleyQueue is created.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Keeps one game's session state: the current activity, the server data it parsed and the user
 * record loaded from the Database. It answers the public client calls from that state.
 */
public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {
    /**
     * Replaced on every startSession call. It supplies the package name, caches, dialogs and the
     * fragment manager used below.
     */
    protected Activity activity;
    /**
     * Stays null until the first startSession call, so request-sending methods need a session to
     * have been started first.
     */
    private RequestQueue _volleyQueue;
    /**
     * Sent as the literal "true" or "false" in every request URL, and overwritten by each
     * startSession call.
     */
    private boolean gdpr;
    private String platform;
    private Database database;
    private User user;
    private GameConfig gameConfig;
    protected INoodleNewsClientDelegate delegate;
    /**
     * The most recently launched session task, kept so a newer launch can cancel it.
     */
    private StartSessionPOSTTask postTask = null;
    /**
     * Volatile because the timeout executor's thread clears it while startSession reads it on the
     * caller's thread.
     */
    protected volatile boolean _sessionStarted = false;
    /**
     * The gdpr value the running session was started with. A different value forces a refetch even
     * inside the two-minute window.
     */
    protected boolean _sessionGDPR = false;
    /**
     * Holds -1 when the launching intent carried no campaign_id, and null once showPushCampaign
     * has displayed the pushed campaign.
     */
    protected Integer pushedCampaignId = null;
    /**
     * Kept in server order and refilled by each session response. getCreative scans it from last
     * to first.
     */
    protected List<Campaign> campaigns = new LinkedList<>();
    /**
     * Filled from the session response. An entry is removed once acknowledgeSupportResponse shows
     * and acknowledges it.
     */
    protected List<SupportResponse> supportResponses = new LinkedList<>();

    /**
     * Static with a single thread, so timeouts from every client instance run one at a time on the
     * same thread.
     */
    private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> _sessionTimeout = null;

    /**
     * Only loads local state: config defaults, the stored user and any pushed campaign id from the
     * launch intent. Nothing goes to the network until startSession.
     */
    public NoodleNewsBaseClient(Activity activity, String platform, boolean gdpr) {
        this.activity = activity;
        this.platform = platform;
        this.gdpr = gdpr;
        gameConfig = new GameConfig();
        database = new Database(activity);
        user = database.getUser();
        delegate = null;
        onNewIntentPrivate(activity.getIntent());
    }

    protected void onNewIntentPrivate(Intent intent) {
        // getIntExtra returns -1 when the extra is absent, so after this call the field is never
        // null. It can only be -1 or the pushed id.
        pushedCampaignId = intent.getIntExtra("campaign_id", -1);
    }

    /**
     * These two hooks have empty bodies here. The first gets true after a session response is
     * fully parsed and false when parsing throws. The second gets any Volley error from the
     * game-details or session request.
     */
    protected void sessionResponseParsed(boolean successful) { }
    protected void parseSessionError(VolleyError exception) { }

    @Override
    public void startSession(Activity activity, boolean gdpr) {
        setActivity(activity);
        this.gdpr = gdpr;

        // Repeated calls are ignored within the window. For example, a call 30 seconds after a
        // start with gdpr=false returns here. The same call with gdpr=true goes on and fetches
        // again.
        if(_sessionStarted && _sessionGDPR == this.gdpr) {
            return;
        }

        // create our own volley queue/cache once, and an imageloader for each session
        if(_volleyQueue == null) {
            // Built only on the first session, with a disk cache from CacheManager and an
            // HttpURLConnection-based stack. Later sessions reuse the same started queue.
            BasicNetwork volleyNet = new BasicNetwork(new HurlStack());
            _volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(activity), volleyNet);
            _volleyQueue.start();
        }
        // A fresh ImageLoader per session, backed by an image cache under the app's cache
        // directory. A zero batch delay delivers each image response as soon as it arrives instead
        // of grouping them.
        ImageLoader imageLoader = new ImageLoader(_volleyQueue, new NoodleImageCache(activity.getCacheDir().getPath()));
        imageLoader.setBatchedResponseDelay(0);
        // Set statically, so every image creative loads through this session's loader.
        ImageCreative.setImageLoader(imageLoader);
        CacheManager.cleanVideoCache(activity);

        // The flags are set before any response arrives. A call within the window is therefore
        // skipped even if this session's requests later fail.
        _sessionStarted = true;
        _sessionGDPR = gdpr;

        // Cancelling the old timeout restarts the two-minute window from this call, so an earlier
        // schedule cannot clear the flag early.
        if(_sessionTimeout != null && !_sessionTimeout.isDone())
            _sessionTimeout.cancel(true);

        // After 2 minutes the started flag is cleared, so the next startSession fetches again.
        // The executor is static with one thread, shared by every client instance.
        _sessionTimeout = sessionTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                _sessionStarted = false;
            }
        }, 2, TimeUnit.MINUTES);

        // Starts the request chain. The session POST is sent only after the game details have been
        // parsed.
        getGameDetails();
    }

    @Override
    public void onNewIntent(Intent intent) {
        onNewIntentPrivate(intent);
    }

    @Override
    public void setDelegate(INoodleNewsClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int availableCampaignCount() {
        // Counts campaigns, not creatives; see getAvailableCount.
        return getAvailableCount(AvailableCountType.CAMPAIGN);
    }

    /**
     * Counts unviewed non-native creatives, ignoring readiness and the time between views. In
     * CAMPAIGN mode the break stops after the first match in each campaign. For example, campaign
     * A with two unviewed image creatives and campaign B with one gives 2 in CAMPAIGN mode and 3
     * in CREATIVE mode.
     */
    private int getAvailableCount(AvailableCountType type) {
        int count = 0;

        for(Campaign c : campaigns) {
            for(Creative creative : c.getAllCreatives()) {
                if (!creative.hasBeenViewed() && creative.type != Creative.Type.NATIVE) {
                    ++count;
                    // count each campaign only once
                    if (type == AvailableCountType.CAMPAIGN) {
                        break;
                    }
                }
            }
        }

        return count;
    }

    @Override
    public boolean hasPendingCreative() {
        // A null type lets getCreative consider every type except native, without forcing
        // persistent creatives.
        return hasPendingCreative(null, false);
    }

    @Override
    public boolean hasPendingCreative(Creative.Type creativeType) {
        // Forwards to getCreative with forceDisplayable false, so viewed persistent creatives do
        // not count.
        Creative creative = getCreative(creativeType, false);

        return creative != null;
    }

    @Override
    public boolean hasPendingCreative(Creative.Type creativeType, boolean forceDisplayable) {
        Creative creative = getCreative(creativeType, forceDisplayable);

        return creative != null;
    }

    @Override
    public boolean hasPendingCreative(boolean forceDisplayable) {
        return getCreative(null, forceDisplayable) != null;
    }

    @Override
    public boolean hasPushCampaign() {
        // Both checks are needed: the field is null after a pushed campaign was shown and -1 when
        // no push id came in.
        return pushedCampaignId != null && pushedCampaignId >= 0;
    }

    @Override
    public boolean showPushCampaign() {
        Creative creative = null;
        // The first pass prefers a ready, unviewed, non-native creative of the pushed campaign.
        // The second pass accepts one already viewed as long as it is ready.
        if (pushedCampaignId != null && pushedCampaignId >= 0) {
            Campaign pushedCampaign = getCampaignById(pushedCampaignId);
            if (null != pushedCampaign) {
                List<Creative> creatives = pushedCampaign.getAllCreatives();
                for (Creative c : creatives) {
                    if (c.type != Creative.Type.NATIVE && !c.hasBeenViewed() && c.isReady()) {
                        creative = c;
                        break;
                    }
                }

                // Reached only when every ready creative has been viewed, or none is ready. If
                // neither pass finds one, nothing is shown.
                if (null == creative) {
                    for (Creative c : creatives) {
                        if (c.type != Creative.Type.NATIVE && c.isReady()) {
                            creative = c;
                            break;
                        }
                    }
                }
            }
        }

        // The id is cleared only after a successful show. If no creative was ready yet, a later
        // call can try the same campaign again.
        if (null != creative) {
            showCreative(creative);
            //set pushedCampaignId to null as we're ready to show the pushed campaign
            pushedCampaignId = null;
        }

        return null != creative;
    }

    @Override
    public void forceShowCreative(Creative.Type creativeType) {
        // Shows at most one creative, skipping readiness and time-between-views checks. With a
        // null type the condition never matches and nothing is shown. With UNKNOWN every type
        // matches, including native.
        Creative creativeToShow = null;

        for (Campaign campaign : campaigns) {
            List<Creative> creatives = campaign.getAllCreatives();
            for (Creative creative : creatives) {
                if (null != creativeType && creativeType == creative.type || creativeType == Creative.Type.UNKNOWN) {
                    //skip creatives that have already been viewed,
                    //unless it's the last creative of the last campaign.
                    if (!creative.hasBeenViewed() || (campaign == campaigns.get(campaigns.size() - 1) && creative == creatives.get(creatives.size() - 1))) {
                        creativeToShow = creative;
                        break;
                    }
                }
            }
            //only need to get the first creative available. force show is intended to show only 1.
            if (creativeToShow != null) {
                break;
            }
        }

        if (null != creativeToShow) {
            showCreative(creativeToShow);
        }
    }

    @Override
    public void showCreative() {
        // Picks through getCreative with any non-native type. If nothing qualifies,
        // showCreative(Creative) ignores the null.
        showCreative(null, false);
    }

    @Override
    public void showCreative(boolean forceDisplayable) {
        showCreative(null, forceDisplayable);
    }

    @Override
    public String getNativeCreative() {
        return getNativeCreative(false);
    }

    @Override
    public String getNativeCreative(boolean forceDisplayable) {
        // The chosen native creative is returned as its toString form, or null when getCreative
        // finds none.
        Creative creative = getCreative(Creative.Type.NATIVE, forceDisplayable);
        if(creative != null) {
            return creative.toString();
        }
        return null;
    }

    @Override
    public void hitNativeCreative(int creativeId) {
        for(Campaign c : campaigns) {
            for(NativeCreative nativeCreative : c.nativeCreatives) {
                // Save the view so we don't show this creative anymore
                if (nativeCreative.id == creativeId) {
                    database.incrementViewCount(nativeCreative);
                    user.updateViewTime();
                    database.saveUser(user);

                    nativeCreative.showed(true, activity);

                    break;
                }
            }
        }
    }

    @Override
    public void dismissedNativeCreative(int creativeId) {
        for(Campaign c : campaigns) {
            for(NativeCreative nativeCreative : c.nativeCreatives) {
                // Save the view so we don't show this creative anymore
                if (nativeCreative.id == creativeId) {
                    database.incrementViewCount(nativeCreative);
                    user.updateViewTime();
                    database.saveUser(user);

                    nativeCreative.showed(false, activity);

                    break;
                }
            }
        }
    }

    @Override
    public void showMoreGames() {
        // The fragment gets only the server's base URL (scheme and authority) plus platform, gdpr
        // and bundle id as arguments.
        Bundle bundle = new Bundle();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER);
        String url = builder.build().toString();
        Timber.d("OPENING MORE GAMES - " + url);

        bundle.putString("more_games_url", url);
        bundle.putString("platform", platform);
        bundle.putString("gdpr", gdpr ? "true" : "false");
        bundle.putString("bundle_id", activity.getApplicationContext().getPackageName());

        MoreGamesFragment frag = new MoreGamesFragment();
        frag.setArguments(bundle);

        // The delegate hears willShowMoreGames before the fragment is shown; moreGamesDismissed
        // reports the other end.
        Timber.d("Callback willShowMoreGames() to " + delegate);
        if(delegate != null)
            delegate.willShowMoreGames();

        frag.show(activity.getFragmentManager(), "noodlenews_more_games");
    }

    /**
     * The game details request carries no user id. Any failure here means no session POST is
     * sent, and is handed to the same hooks as a failed session POST.
     */
    protected void getGameDetails() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER)
                .appendEncodedPath("game/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);
        String url = builder.build().toString();

        Timber.d("Getting game details (" + url + ")");

        JsonObjectRequest request =
                new JsonObjectRequest(
                        Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.d("GOT SERVER GAME INFO");
                                Timber.d(response.toString());

                                // The order matters. The session POST reads
                                // gameConfig.childDirected and user.games, so both are parsed and
                                // the user reloaded first. An exception here reports false and the
                                // POST is not sent.
                                try {
                                    parseGameDetails(response);
                                    parseGameList(response);
                                    updateInstalledGames();

                                    startSessionPOST();
                                }catch(Exception e)
                                {
                                    sessionResponseParsed(false);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP failure goes to parseSessionError and ends the
                                // chain without a session POST.
                                parseSessionError(error);
                            }
                        });

        request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        _volleyQueue.add(request);
    }

    protected void startSessionPOST() {
        // ensure only one session POST task is active
        if (postTask != null) {
            postTask.cancel(true);
        }

        postTask = new StartSessionPOSTTask();
        // Runs doInBackground off the main thread. AdvertisingIdClient.getAdvertisingIdInfo must
        // not be called on the main thread.
        postTask.execute();
    }

    private void parseGameDetails(JSONObject response) throws JSONException {
        // Absent keys default to 0 seconds and not child-directed. With 0, only campaign spacing
        // and lastView timing can hold back a creative.
        gameConfig.secondsBetweenViews = response.optInt("seconds_between_views", 0);
        gameConfig.childDirected = response.optBoolean("child_directed", false);
    }

    /**
     * The list is cleared only after the campaigns array is found, so a response without it keeps
     * the old campaigns. A failure partway through keeps the campaigns added so far. All errors
     * are only logged.
     */
    private void parseCampaigns(JSONObject response) {
        try {
            JSONArray responseCampaigns = response.getJSONArray("campaigns");

            campaigns.clear();

            for(int i=0; i < responseCampaigns.length(); i++){
                JSONObject campaignJSON = responseCampaigns.getJSONObject(i);
                Campaign campaign = new Campaign(campaignJSON);

                for(Creative c : campaign.getAllCreatives()) {
                    // View counts come from the Database, so viewed state survives across sessions
                    // even though the campaign objects are new.
                    c.viewCount = database.getViewCount(c);
                }

                campaigns.add(campaign);
                Timber.d("Added campaign to list.");
            }
        }catch(Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void parseGameList(JSONObject response) {
        try {
            // Only the keys of the games object, read as bundle ids, are kept; the values are
            // ignored. A missing or malformed object is logged and nothing is saved.
            JSONObject responseGameList = response.getJSONObject("games");

            // LinkedHashSet keeps the key order from names() and drops duplicates before the set
            // is saved with the user.
            LinkedHashSet<String> gameIdsList = new LinkedHashSet<String>(responseGameList.length());

            for(int i=0; i < responseGameList.length(); i++){
                String bundleId = responseGameList.names().getString(i);
                gameIdsList.add(bundleId);
            }

            database.saveGameList(gameIdsList, user);
        }catch(Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    private void parseUserIDs(JSONObject response) {
        try {
            // A missing id throws before anything is saved, leaving both ids unchanged. A missing
            // support_id becomes an empty string.
            user.uuid = response.getString("id");
            user.supportIdentifier = response.optString("support_id", "");
            database.saveUser(user);
        }catch(Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    private void parseSupportResponses(JSONObject response) throws JSONException {
        // Cleared before reading. If support_responses is absent, the list stays empty and the
        // JSONException reaches the session listener, which reports false. A bad entry keeps only
        // the entries before it.
        supportResponses.clear();

        JSONArray responses = response.getJSONArray("support_responses");

        for(int i=0; i < responses.length(); i++){
            JSONObject resp = responses.getJSONObject(i);

            int id = resp.getInt("id");
            String message = resp.getString("message");
            JSONArray idents = resp.getJSONArray("identifiers");

            List<String> strIdents = new LinkedList<String>();
            for(int j = 0; j < idents.length(); j++) {
                String ident = idents.getString(j);
                strIdents.add(ident);
            }

            SupportResponse supportResponse = new SupportResponse(id, message, strIdents);
            supportResponses.add(supportResponse);
        }
    }

    private void updateInstalledGames() {
        // Replaces the in-memory user with the stored copy, so the game list and ids saved by the
        // parsers are what later reads see.
        user = database.getUser();

        Set<String> updated = user.games;

        if (!user.games.equals(updated)) {
            user.games = updated;
        }
    }

    /**
     * POSTs the user's uuid and a one-element support_ids array. Both listeners are empty, so
     * success and failure are not observed. A JSON build error is rethrown unchecked.
     */
    private void sendSupportResponseAcknowledgement(SupportResponse supportResponse) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER)
                .appendEncodedPath("ack_content/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);
        String url = builder.build().toString();

        try {
            List<Integer> supportIds = new LinkedList<Integer>();
            supportIds.add(supportResponse.id);

            JSONObject jsonPOSTRequestObject = new JSONObject();
            jsonPOSTRequestObject.put("id", user.uuid);
            jsonPOSTRequestObject.put("support_ids", new JSONArray(supportIds));

            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            jsonPOSTRequestObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
        }
    }

    private void showCreative(Creative.Type creativeType, boolean forceDisplayable) {
        Creative creative = getCreative(creativeType, forceDisplayable);
        showCreative(creative);
    }

    private Creative getCreative(Creative.Type creativeType, boolean forceDisplayable) {
        Creative ideal = null;
        Timber.d("Checking for creative " + (creativeType != null ? creativeType.name() : ""));

        // True while the game-wide spacing has not yet elapsed. For example, last view at 1000 s,
        // secondsBetweenViews 300 and now 1200 s gives 1300 > 1200, so only persistent creatives
        // qualify.
        boolean gamePersistentOnly = user.lastViewSecondsSinceEpoch + gameConfig.secondsBetweenViews > System.currentTimeMillis() / 1000;
        Timber.d("Last creative view timestamp: " + user.lastViewSecondsSinceEpoch);
        Timber.d("     seconds since last view: " + ((System.currentTimeMillis() / 1000) - user.lastViewSecondsSinceEpoch));
        Timber.d("  game seconds between views: " + gameConfig.secondsBetweenViews);

        // The list is copied before reversing, so campaigns keeps server order and the scan runs
        // from the last campaign to the first.
        List<Campaign> campaignsReversed = new LinkedList<>(campaigns);
        Collections.reverse(campaignsReversed);
        for(Campaign campaign : campaignsReversed) {
            // Either spacing blocks non-persistent creatives. Both use the same last-view time but
            // each campaign has its own interval.
            boolean campaignPersistentOnly = gamePersistentOnly || user.lastViewSecondsSinceEpoch + campaign.secondsBetweenViews > System.currentTimeMillis() / 1000;
            Timber.d(" campaign seconds btwn views: " + campaign.secondsBetweenViews);
            List<Creative> creatives = new LinkedList<>();

            // A null type, or any type not listed in the switch, uses all of the campaign's
            // creatives. Native ones are then dropped below unless NATIVE was asked for.
            if (creativeType == null) {
                creatives = campaign.getAllCreatives();
            } else {
                switch (creativeType) {
                    case TEXT:
                        creatives.addAll(campaign.textCreatives);
                        break;
                    case IMAGE:
                        creatives.addAll(campaign.imageCreatives);
                        break;
                    case VIDEO:
                        creatives.addAll(campaign.videoCreatives);
                        break;
                    case NATIVE:
                        creatives.addAll(campaign.nativeCreatives);
                        break;
                    default:
                        creatives = campaign.getAllCreatives();
                        break;
                }
            }

            Timber.d("Sifting through creatives " + creatives);

            for(Creative creative : creatives) {
                // Native creatives are offered only to an explicit NATIVE request, never to a null
                // or other type.
                if (creativeType != Creative.Type.NATIVE && creative.type == Creative.Type.NATIVE)
                    continue;
                Timber.d("Creative " + creative.id + " ready? " + (creative.isReady() ? "YES" : "NO") +
                        " / viewed? " + (creative.hasBeenViewed() ? "YES" : "NO"));
                // Eligible means the spacing allows it (or it is persistent), it is ready, and it
                // is either unviewed or persistent with forceDisplayable set.
                if(!campaignPersistentOnly || creative.isPersistent()) {
                    if(creative.isReady()) {
                        // prevent a user from seeing a non-persistent creative more than once
                        if(!creative.hasBeenViewed() || creative.isPersistent() && forceDisplayable) {
                            // keep processing if ideal isn't yet set
                            if(ideal == null) {
                                ideal = creative;
                            } else if (!creative.isPersistent()){
                                // persistent creatives never replace an earlier pick
                                ideal = creative;
                            }
                        }
                    }
                }
            }
        }

        // Null results are only logged, with the most likely reason. Callers treat null as nothing
        // to show.
        if(ideal == null) {
            if (campaignsReversed.size() == 0) {
                Timber.d("GetCreative returning null -- NO CAMPAIGNS AVAILABLE");
            } else if (forceDisplayable) {
                Timber.d("GetCreative returning null -- NO UNVIEWED OR PERSISTENT CREATIVES AVAILABLE");
            } else {
                Timber.d("GetCreative returning null -- NO UNVIEWED CREATIVES and/or MINIMUM TIME BETWEEN VIEWS HAS NOT ELAPSED");
            }
        }

        return ideal;
    }

    @Override
    public void moreGamesDismissed() {
        // Forwards the more-games fragment's dismissal to the delegate, when one is set.
        Timber.d("Callback didDismissMoreGames() to " + delegate);
        if(null != delegate) {
            delegate.didDismissMoreGames();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * startSession calls this, so later dialogs and fragments attach to the newest activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getSupportIdentifier() {
        Timber.d("getSupportIdentifier() -- user " + (user == null ? "doesn't exist" : "exists"));
        Timber.d("   returning: " + (user == null ? "null" : user.supportIdentifier));
        // Null when no user was loaded. An empty string when the server sent no support_id.
        return user != null ? user.supportIdentifier : null;
    }

    @Override
    public int getSupportResponseID() {
        // Returns the id of the oldest kept response, or -1 when there are none.
        int responseId;
        if (supportResponses.size() > 0) {
            Timber.d("getSupportResponseID() -- " + supportResponses.get(0).id);
            responseId = supportResponses.get(0).id;
        } else {
            Timber.d("getSupportResponseID() -- no responses");
            responseId = -1;
        }
        return responseId;
    }

    @Override
    public String getAllSupportResponseIDs() {
        Timber.d("getAllSupportResponseIDs() -- " + supportResponses.size() + " responses");
        // Joins ids in list order with commas. For example, ids 4, 7 and 9 give "4,7,9", and no
        // responses give an empty string.
        String result = "";
        for (int i = 0; i < supportResponses.size(); ++i) {
            SupportResponse r = supportResponses.get(i);

            result += r.id;
            if (i < supportResponses.size() - 1) {
                result += ",";
            }
        }

        Timber.d("getAllSupportResponseIDs() -- " + result);
        return result;
    }

    @Override
    public String getSupportResponseContent(int id) {
        for (SupportResponse r : supportResponses) {
            if (r.id == id) {
                StringBuilder idents = new StringBuilder();
                for (int i = 0; i < r.identifiers.size(); ++i) {
                    if (i > 0) {
                        idents.append(',');
                    }
                    idents.append(r.identifiers.get(i));
                }
                Timber.d("getSupportResponseContent(id=" + id + ") -- " + idents.toString());
                return idents.toString();
            }
        }
        Timber.d("getSupportResponseContent(id=" + id + ") -- null");
        return null;
    }

    @Override
    public void acknowledgeSupportResponse(int id) {
        for(final SupportResponse r : supportResponses) {
            if (r.id != id) {
                continue;
            }

            // The dialog is built on the calling thread but shown through runOnUiThread, so this
            // may be called from a non-UI thread.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View customTitleView = activity.getLayoutInflater().inflate(R.layout.news_support_alert_header, null);
            builder.setCustomTitle(customTitleView);
            TextView title = (TextView) customTitleView.findViewById(R.id.support_title);
            title.setText("Studio Support");
            builder.setNeutralButton(android.R.string.ok, null);
            builder.setMessage(r.message);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });

            // The acknowledgement is sent and the entry removed at once, without waiting for the
            // dialog to be closed.
            sendSupportResponseAcknowledgement(r);
            supportResponses.remove(r);
            // Leaving the loop right after remove avoids iterating further over the changed list,
            // which would throw ConcurrentModificationException.
            break;
        }
    }

    @Override
    public void resetCreativeViews() {
        Timber.d("Resetting views...");
        for(Campaign campaign : campaigns) {
            for(Creative creative : campaign.getAllCreatives()) {
                Timber.d("Creative " + creative.id + " was viewed " + creative.viewCount + " times");
                database.eraseViewCount(creative);
            }
        }
        user.lastViewSecondsSinceEpoch = 0;
        database.saveUser(user);
    }

    /**
     * CAMPAIGN counts campaigns with at least one unviewed non-native creative; CREATIVE counts
     * each such creative.
     */
    private enum AvailableCountType {
        CAMPAIGN,
        CREATIVE
    }

    @Override
    public String getVideoCacheDirectoryPath() {
        // Returns null when CacheManager gives no directory Uri.
        Uri path = CacheManager.getVideoCacheDirectoryUri(activity);
        return path != null? path.getPath() : null;
    }

    @Override
    public Campaign getCampaignById(int id) {
        // Linear scan returning the first campaign with this id, or null.
        for (Campaign campaign: campaigns) {
            if (campaign.id == id) {
                return campaign;
            }
        }

        return null;
    }

    @Override
    public void viewCompleted(com.obvilor.noodlenews.promotion.View view) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER)
                .appendEncodedPath("campaign_view/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);
        String url = builder.build().toString();

        try {
            JSONObject jsonPOSTRequestObject = view.getJSON();
            jsonPOSTRequestObject.put("id", user.uuid);

            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            jsonPOSTRequestObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for completed view");
        } finally {
            Timber.d("Callback didDismissCreative("+view.creative+","+view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)+") to " + delegate);
            if(delegate != null)
                delegate.didDismissCreative(
                        view.creative,
                        view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));

            database.incrementViewCount(view.creative);
        }
    }

    @Override
    public void viewAborted(com.obvilor.noodlenews.promotion.View view) {
        Timber.d("Callback didDismissCreative("+view.creative+","+view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)+") to " + delegate);
        if(delegate != null)
            delegate.didDismissCreative(
                    view.creative,
                    view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
    }

    @Override
    public void showCreative(Creative creative) {
        if(creative != null) {
            // No type needs extra handling yet; every case falls through to the common show path.
            switch (creative.type) {
                case IMAGE:
                    // fall through..
                case TEXT:
                    // fall through..
                case VIDEO:
                    // no extra work for now!
                    break;
                case NATIVE:
                    break;
            }

            creative.show(activity);

            user.updateViewTime();
            database.saveUser(user);

            Timber.d("Callback willShowCreative() to " + delegate);
            if(delegate != null) {
                Timber.d("Callback willShowCreative("+creative+","+creative.type.equals(Creative.Type.VIDEO)+") to " + delegate);
                // The second argument tells the delegate whether the creative is a video.
                delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
            }
        }
    }

    /**
     * Runs the session POST setup in the background, because reading the advertising id blocks.
     */
    private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Tries to fetch and store fresh advertising info. Because the return value is read in
         * finally, a failed fetch still returns whatever the Database last stored.
         */
        private Database.AdInfoData getAdvertisingInfo() {
            Database.AdInfoData result;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(NoodleNewsBaseClient.this.activity);
                NoodleNewsBaseClient.this.database.setAdvertisingInfo(new Database.AdInfoData(adInfo));
            } catch (Exception e) {
                Timber.d("Error getting advertising info for client: " + e.getMessage());
            } finally {
                result = NoodleNewsBaseClient.this.database.getAdvertisingInfo();
            }
            return result;
        }

        @Override
        public Void doInBackground(Void... voids) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                    .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER)
                    .appendEncodedPath("session/")
                    .appendQueryParameter("bundle_id", NoodleNewsBaseClient.this.activity.getPackageName())
                    .appendQueryParameter("platform", NoodleNewsBaseClient.this.platform)
                    .appendQueryParameter("gdpr", NoodleNewsBaseClient.this.gdpr ? "true" : "false")
                    .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);
            String url = builder.build().toString();

            // The body always has id and language. Advertising fields and games are added only for
            // games that are not child-directed; a push token and country are added when present.
            // The 6 is only an initial capacity.
            HashMap<String, Object> POSTMap = new HashMap<String, Object>(6);
            POSTMap.put("id", NoodleNewsBaseClient.this.user.uuid);
            // childDirected comes from the game-details response, which is why this task starts
            // only after parseGameDetails.
            if(!NoodleNewsBaseClient.this.gameConfig.childDirected) {
                NoodleNewsBaseClient.this.user.advertisingInfo = getAdvertisingInfo();
                // An empty advertising id leaves out both advertising fields but still sends
                // games.
                if(!NoodleNewsBaseClient.this.user.advertisingInfo.getId().isEmpty()) {
                    POSTMap.put("advertising_id", NoodleNewsBaseClient.this.user.advertisingInfo.getId());
                    POSTMap.put("advertising_limit_tracking", NoodleNewsBaseClient.this.user.advertisingInfo.isLimitAdTrackingEnabled());
                }
                POSTMap.put("games", NoodleNewsBaseClient.this.user.games);
            }
            if(NoodleNewsBaseClient.this.user.gcmToken != null) {
                POSTMap.put("push_token", NoodleNewsBaseClient.this.user.gcmToken);
            }
            POSTMap.put("language", Locale.getDefault().getLanguage());
            String country = Locale.getDefault().getCountry();
            if (country != null) {
                POSTMap.put("country", country);
            }

            JSONObject jsonPOSTRequestObject = new JSONObject(POSTMap);
            Timber.d("Sending START SESSION request (" + url + ")");
            Timber.d(jsonPOSTRequestObject.toString());

            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            jsonPOSTRequestObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Timber.d("GOT SERVER START SESSION RESPONSE");
                                    Timber.d(response.toString());
                                    // Campaigns, ids and support responses are parsed in turn,
                                    // then the user is reloaded. Only parseSupportResponses lets
                                    // an exception out, which reports false instead of true.
                                    try {
                                        parseCampaigns(response);
                                        parseUserIDs(response);
                                        parseSupportResponses(response);
                                        updateInstalledGames();

                                        sessionResponseParsed(true);
                                    } catch (Exception e) {
                                        Timber.d("Error parsing START SESSION response: " + e.getMessage());
                                        sessionResponseParsed(false);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Timber.d("START SESSION response error: " + error.getMessage());
                                    // networkResponse is null when no HTTP response arrived, such
                                    // as on a timeout or lost connection, so only then are status
                                    // and headers skipped.
                                    if (error.networkResponse != null) {
                                        Timber.d("START SESSION network response code: " + error.networkResponse.statusCode);
                                        Timber.d("START SESSION network response headers: \n" + error.networkResponse.headers.toString());
                                    }
                                    parseSessionError(error);
                                }
                            });

            request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(request);

            // Nothing is returned; the Volley listeners handle the result.
            return null;
        }
    }

}
