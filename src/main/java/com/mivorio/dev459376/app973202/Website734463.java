/*
 * Shows web content in a WebView and sends links with other schemes to other apps. onCreate loads
 * one of three things: a bundled asset page named by an intent extra, the saved WebView state, or
 * a default URL from a string resource. It also sets up the WebView and attaches PageWebViewClient
 * and ChromeWebViewClient. PageWebViewClient decides for each URL whether the WebView loads it or
 * an intent is started, and it tracks the last handled URL in lastUrl and the page being shown in
 * currentUrl. When geolocation is enabled, a page's location prompt is held in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev459376.app973202;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website734463 extends MivorioActivity {
    /**
     * Request code that links the location permission request made in ChromeWebViewClient to its
     * case in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Fine and coarse location are requested together, and onRequestPermissionsResult allows the
     * page only if every returned result is granted.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set in onCreate and set to null after being destroyed in onRenderProcessGone, which is why
     * most later uses check it for null.
     */
    WebView webView;
    /**
     * Taken from the menu in onCreateOptionsMenu and null until the menu is built, so
     * refreshMenuIcon and onPageFinished check it first.
     */
    MenuItem refreshItem;
    int activityCode = -1;
    /**
     * URL of the last page that started loading, other than about:blank. The refresh item and the
     * retry dialog reload it, and showRetryDialog compares each failing URL with it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, and showRetryDialog shows its dialog only while it is
     * set.
     */
    private boolean resumed;
    private int pendingCode = -1;
    /**
     * When true, sms and smsto links skip their own branch, and any URI not matched by an earlier
     * scheme branch goes through the external-opening path in handleUrl, where web URLs still load
     * in the WebView.
     */
    private boolean externalSchemesOnly = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and in ChromeWebViewClient, where false
     * denies each prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Only onCreate reads this, applying it to the zoom and wide viewport settings of the WebView.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending geolocation answer for geoOrigin, held while permissions are requested and
     * cleared once onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, if it exists.
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // Looked up by reflection, so if WebView has no such method the call does nothing,
                // through the caught NoSuchMethodException.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the code as not yet looked up, so the lookup runs at most once.
        if (activityCode == -1) {
            activityCode = ActivityCodeProvider.getActivityCode(this);
        }
        setToolbarTitle(R.string.Website734463_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());
        // This only turns geolocation on; the prompts it allows are answered by
        // ChromeWebViewClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts the WebView database storage in the app's private databases folder, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings are applied only from Lollipop on, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works without on-screen zoom buttons, and pages open
        // zoomed out to fit their wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not save downloads itself; each one is handed to another app that can
        // view the URL with its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // If no app handles that exact type, the bare URL is opened through
                    // IntentHelper, and a toast appears only if that also fails.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
        }
        // A non-empty extra takes priority over saved state, so a recreated activity opened with
        // the extra reloads that asset instead of restoring history; otherwise saved state is
        // restored, or the default URL string is loaded.
        if (navigationPage != null && !navigationPage.equals("")) {
            String uri = "file:///android_asset/Website734463" + navigationPage;
            webView.loadUrl(uri);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website734463_webview_content));
            }
        }
        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the refresh item is expanded now,
        // matching what onPageStarted would have done.
        if (pageLoading) {
            refreshMenuIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the content ad load done at the end of onCreate, for the base class's delayed-load
     * hook.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    /**
     * The null check covers the case where onRenderProcessGone has already destroyed the WebView.
     */
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and falls through to the activity only when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading by URL means that after an error swapped in about:blank, refresh
                    // goes back to the failed page instead of reloading the blank one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView and cookie syncing, and clears resumed so no retry dialog is shown while
     * the activity is in the background.
     */
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (geoCallback != null) {
                    if (geoOrigin != null) {
                        boolean allow = false;
                        // An empty results array, as when the request is interrupted, counts as a
                        // denial; otherwise a single denied permission is enough to deny the
                        // origin.
                        if (grantResults.length > 0) {
                            allow = true;
                            for (int result : grantResults) {
                                if (result != PackageManager.PERMISSION_GRANTED) {
                                    allow = false;
                                    break;
                                }
                            }
                        }
                        // The final false means the answer is not kept for later prompts from the
                        // same origin.
                        geoCallback.invoke(geoOrigin, allow, false);
                        // With both cleared, a later result for this request code with no prompt
                        // pending falls through to the base class.
                        geoCallback = null;
                        geoOrigin = null;
                        break;
                    }
                }
                // No pending location prompt: let the base class handle it
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website734463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    /**
     * Resumes the WebView and cookie syncing, and sets resumed so the retry dialog can be shown
     * again.
     */
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved with the activity's. onCreate restores it when no navigation
        // extra is given.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
     * again; it does nothing before the menu exists.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app gets it, and tracks
     * page start, finish and errors for the refresh item and the retry dialog.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed off; the about:blank branch of handleUrl uses
         * it to return to, or repeat, that navigation.
         */
        String lastUrl = "";

        /**
         * Returns true when the navigation was dealt with here, through another app, a toast or a
         * load it issued itself, and false to let the WebView load the URI. Cases are tried in
         * order: app links, tel, sms or smsto, mailto, geo, market, vnd.youtube, the external-only
         * path, and then ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            String url = null;
            // App links are consumed whether or not they open; a failure only shows a toast naming
            // the target.
            if (UrlHelper.isAppLink(uri)) {
                if (IntentHelper.openAppLink(Website734463.this, uri)) {
                    // noop
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone links open the dialer with the number taken from the URI, rather than placing
            // a call.
            if ("tel".equals(scheme)) {
                Uri appUri = IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432);
                startIntent(Intent.ACTION_DIAL, appUri, R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri appUri = IntentFactory.buildUri(
                        uri, 5432);
                launchIntentForUri(appUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.buildUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesOnly) {
                Uri externalUri = null;
                openExternally:
                {
                    try {
                        if (UrlHelper.isWebUrl(uri)) {
                            lastUrl = uriString;
                            return false;
                        }
                        externalUri = IntentFactory.toWebUri(uri);
                        url = externalUri.toString();
                    } catch (Exception ignored) {
                        // Breaking out of the labeled block skips the open attempt and leaves
                        // externalUri null if the conversion threw, so the later toast names the
                        // original URI.
                        break openExternally;
                    }
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            // Show a toast if no app can handle the URI
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                        return true;
                    } catch (Exception ignored) { }
                }

                // Each fallback case shows a toast naming the best known form of the URI, and
                // every path returns true, so the WebView never loads it.
                if (UrlHelper.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;
                return true;
            } else {
                // This exact asset URL is left for the WebView to load and does not replace
                // lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }
                // A navigation to about:blank is treated as a return to lastUrl: if lastUrl has
                // one of the listed schemes, handleUrl runs on it again; otherwise the WebView
                // loads lastUrl.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean shouldLaunchOtherIntent = false;
                    if (lastUri != null) {
                        String uriScheme = lastUri.getScheme();
                        shouldLaunchOtherIntent = "mivorio".equals(uriScheme) ||
                                "tel".equals(uriScheme) ||
                                "mailto".equals(uriScheme) ||
                                "geo".equals(uriScheme) ||
                                "market".equals(uriScheme) ||
                                "vnd.youtube".equals(uriScheme) ||
                                "sms".equals(uriScheme) ||
                                "smsto".equals(uriScheme);
                    }
                    if (shouldLaunchOtherIntent) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                lastUrl = uriString;
                return false;
            }

        }

        /**
         * Records the URI before trying, so even a failed launch becomes lastUrl. Any exception
         * from building or starting the intent shows a toast and returns false, and handleUrl
         * ignores that value.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchIntentForUri, but with a plain intent of the given action; an errorId
         * of 0 skips the toast.
         */
        private boolean startIntent(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Acts only when the failure is for the page being shown, so errors for other URLs are
         * ignored. The failed page is replaced by about:blank, and the dialog is shown only while
         * the activity is resumed and not finishing.
         */
        private void showRetryDialog(final WebView view, String failedUrl) {
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                // Replace the failed page with a blank one.
                view.loadUrl("about:blank");

                if (resumed) {
                    if (!isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734463.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // currentUrl still holds the failed URL because onPageStarted
                                // skips about:blank, so Retry reloads the page that failed.
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page so they are kept if the process ends.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page means Back no longer steps back through the
            // WebView history from it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is the error placeholder, so skipping it keeps currentUrl on the real
            // page for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String error, String failingUrl) {
            // The older and newer error callbacks both pass the failing URL to showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is stored as lastUrl and consumed without being loaded.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            lastUrl = url;
            return true;
        }
    }

    /**
     * Handles page requests for more database space and for the device location.
     */
    final class ChromeWebViewClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page runs out of database space, the quota is set to twice the estimate;
            // for example, an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both location permissions are already granted, the origin is allowed at
                // once without keeping the decision.
                if (ContextCompat.checkSelfPermission(Website734463.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website734463.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Location permissions not already granted
                    // Show the rationale dialog if required
                    geoCallback = callback;
                    // Stored so that onRequestPermissionsResult, or the dialog's Cancel and cancel
                    // paths, can answer the prompt later.
                    geoOrigin = origin;
                    // A rationale dialog is shown when the system reports that one should be
                    // shown; OK then requests the permissions, while Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website734463.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website734463.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener dialogListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {

                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website734463.this,
                                                        locationPermissions,
                                                        LOCATION_REQUEST_CODE);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;

                                            default:
                                                break;

                                        }
                                    }
                                };
                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734463.this);
                        builder.setMessage(getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request the permissions directly.
                        ActivityCompat.requestPermissions(Website734463.this,
                                locationPermissions,
                                LOCATION_REQUEST_CODE);
                    }
                }
            } else {
                // With geolocation disabled, each prompt is denied and the denial is not kept.
                callback.invoke(origin, false, false);
            }
        }
    }
}
