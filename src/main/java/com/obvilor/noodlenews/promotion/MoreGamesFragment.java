/*
 * Dialog fragment that shows a web page of other games, with the support identifier and the app
 * version displayed below it. Its platform, bundle_id and more_games_url arguments arrive through
 * setArguments and are saved and restored under the same keys. onCreateView builds the request URL
 * from configuration, bundle id, platform and client version, and loads it in a JavaScript-enabled
 * WebView. The WebView's client hands each clicked link to an external app and toggles a progress
 * bar. onDestroy tears down the WebView and tells the client, through the InternalKey-gated
 * internal API, that the dialog has closed.
 */
package com.obvilor.noodlenews.promotion;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.NoodleNewsConfiguration;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment {
    public static final String TAG = "[NN]MoreGamesFragment";

    /**
     * Token for NoodleNewsClient.internal; its private constructor means only code inside this
     * class can create one.
     */
    public static class InternalKey {
        private InternalKey() {}
    }
    protected static InternalKey key = new InternalKey();

    private ProgressBar _progressBar = null;

    private String uri;
    private String platform;
    private String bundleId;
    private WebView _webView = null;

    /**
     * Used for both the arguments and the saved state; the keys match those written in
     * onSaveInstanceState.
     */
    protected void parseBundle(Bundle bundle) {
        this.uri = bundle.getString("more_games_url");
        this.platform = bundle.getString("platform");
        this.bundleId = bundle.getString("bundle_id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("more_games_url", this.uri);
        outState.putString("platform", this.platform);
        outState.putString("bundle_id", this.bundleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle bundle) {
        parseBundle(bundle);
        super.setArguments(bundle);
    }

    /**
     * Returns "" when the package lookup fails. versionName itself can be null, and that case
     * hides the version text.
     */
    private String getAppVersion(Context context){
        String appVersion;
        try {
            PackageInfo _info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = _info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }
        return appVersion;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    private int getAppVersionCode(Context context){
        int versionCode;
        try {
            PackageInfo _info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = _info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = -1;
        }
        return versionCode;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            parseBundle(savedInstanceState);
        }

        android.view.View layout = inflater.inflate(R.layout.news_more_games, null);

        _webView = (WebView) layout.findViewById(R.id.web_view);
        _webView.setWebViewClient(new MoreGamesWebViewClient());

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        _progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        // Shown until onPageFinished hides it.
        _progressBar.setVisibility(android.view.View.VISIBLE);

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                MoreGamesFragment.this.getDialog().dismiss();
            }
        });

        TextView supportId = (TextView) layout.findViewById(R.id.more_games_support_id);
        String supportIdentifier = NoodleNewsClient.getSupportIdentifier();
        // The support line is hidden when the identifier is null or empty.
        if (supportIdentifier != null && !supportIdentifier.isEmpty()) {
            supportId.setText(supportIdentifier);
        } else {
            supportId.setVisibility(android.view.View.GONE);
        }

        TextView appVersion = (TextView) layout.findViewById(R.id.more_games_app_version);
        String version = getAppVersion(getActivity());
        int versionCode = getAppVersionCode(getActivity());
        // Shows versionName followed by the code in parentheses. A failed lookup gives "" and -1,
        // so the text reads "(-1)" instead of being hidden.
        if (version != null) {
            appVersion.setText(version + "(" + versionCode + ")");
        } else {
            appVersion.setVisibility(android.view.View.GONE);
        }

        Uri.Builder builder = new Uri.Builder();
        // The scheme and authority come from configuration, the path is more_games/, and the query
        // carries bundle_id, platform, the client version and amzn=1.
        builder .scheme(NoodleNewsConfiguration.NEWS_URL_SCHEME)
                .encodedAuthority(NoodleNewsConfiguration.NEWS_SERVER)
                .appendEncodedPath("more_games/")
                .appendQueryParameter("bundle_id", this.bundleId)
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION)
                .appendQueryParameter("amzn", String.valueOf(1));
        String url = builder.build().toString();

        Timber.d("MORE GAMES WEBVIEW LOADING - " + url);
        _webView.loadUrl(url);

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.NoodleNewsDialog);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and its reference cleared, so a later callback cannot reuse it.
        // The client is notified only when internal returns non-null.
        super.onDestroy();
        if (_webView != null) {
            _webView.clearCache(true);
            _webView.destroyDrawingCache();
            _webView.destroy();
            _webView = null;
        }
        NoodleNewsClient.NoodleNewsClientInternal client = NoodleNewsClient.internal(key);
        if (client != null) {
            client.moreGamesDismissed();
        }
    }

    private class MoreGamesWebViewClient extends WebViewClient {

        // Opens every link externally, falling back to the store or games page
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any exception from starting the activity, such as having no handler, triggers the
            // fallback. Returning true stops the WebView from loading the link itself.
            try {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                );
            } catch (Exception e) {
                try {
                    // Store-style links fall back to the store's developer page, and all other
                    // links to the games page. If the fallback also fails, false is returned and
                    // the WebView loads the URL in place.
                    if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Developer"))
                        );
                    }
                    else {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.games-studio.example/games/"))
                        );
                    }
                } catch (Exception f) {
                    return false;
                }
            }
            return true;
        }

        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress bar once the page has loaded.
            _progressBar.setVisibility(android.view.View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // bringToFront keeps the progress bar drawn above the WebView while each page loads.
            _progressBar.setVisibility(android.view.View.VISIBLE);
            _progressBar.bringToFront();
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Uses the fragment's activity as the toast context.
         */
        public void loadingFailed() {
            Toast.makeText(MoreGamesFragment.this.getActivity(),
                "Other games cannot currently be viewed.  Please try again later.", Toast.LENGTH_SHORT).show();
        }

        /**
         * Older and newer error callbacks both show the same toast, the newer one only for the
         * page itself and not for its images or scripts.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadingFailed();
        }

        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            if (req.isForMainFrame())
                loadingFailed();
        }
    }
}
