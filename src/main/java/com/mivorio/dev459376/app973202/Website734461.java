/*
 * Hosts a WebView that shows either a page bundled in the app's assets or a configured start URL,
 * with JavaScript, DOM storage, database storage, zoom and cookies turned on. onCreate sets up the
 * view and installs ChromeClient, which answers geolocation prompts and database quota requests,
 * and PageClient, which routes links, tracks page loading and handles load errors.
 * PageClient.handleUrl sends tel, sms, mailto, geo, market and vnd.youtube links, plus links that
 * UrlHelper.isAppLink accepts, to other apps, and records them in lastUrl so that a later
 * about:blank navigation can return to them. The activity and its inner clients share currentUrl,
 * loadingPage, refreshItem, resumed, geoCallback and geoOrigin. The lifecycle callbacks pass pause
 * and resume to the WebView and start or stop cookie syncing, and onCreate must run first because
 * it creates the CookieSyncManager.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website734461 extends MivorioActivity {
    /**
     * A value of -1 means no code has been assigned yet, and onCreate fetches one from
     * ActivityCodeProvider only in that case.
     */
    int activityCode = -1;
    private int pendingId = -1;
    WebView webView;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and fall into the
     * internal-links branch, which loads web URLs in place and converts any other link through
     * IntentFactory.toWebUri.
     */
    private boolean internalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be created after a load has already begun.
     */
    private boolean loadingPage = false;
    /**
     * While false, the WebView geolocation setting is left off and ChromeClient denies every
     * geolocation prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings in onCreate, covering pinch zoom, zoom support, overview mode
     * and wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Holds a geolocation prompt that is waiting for a runtime permission answer under request
     * code 1; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult treats the
     * request as granted only if every entry is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The last non-blank URL that began loading; the refresh action, the error check and the Retry
     * button all use it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Website734461_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Website"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityCode == -1) {
            activityCode = ActivityCodeProvider.getActivityCode(this);
        }

        setToolbarTitle(R.string.Website734461_activity_title);
        // Must run before CookieSyncManager.getInstance is used in onResume, onPause and
        // onPageFinished, because getInstance throws IllegalStateException if no instance has been
        // created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl call, so the very first navigation already
        // passes through PageClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database support
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "com.example" gives
        // "/data/data/com.example/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable DOM storage support
        webView.getSettings().setDomStorageEnabled(true);

        // These setters exist only from API 21. Mixed content is loaded in compatibility mode, and
        // third-party cookies are accepted for this view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Configure web view
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // overview mode together with the wide viewport opens pages zoomed out to fit the screen
        // width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView never downloads anything itself. The URL and MIME type go to any app that
        // handles ACTION_VIEW, then to IntentHelper.openUrl, and a toast is shown only if both
        // throw ActivityNotFoundException.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Create Android Intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                // Execute Intent
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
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
        // Check the launching intent for a navigation page
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
        }

        // Load navigation page from assets
        if (navigationPage != null && !navigationPage.equals("")) {
            String navigationPageURL = "file:///android_asset/Website734461" + navigationPage;
            webView.loadUrl(navigationPageURL);
        } else {
            // Saved state is restored only when no navigation page was given, so an explicit page
            // always replaces the restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
	            webView.loadUrl(getString(R.string.Website734461_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.Placement.contentAd;
        AdLoader.load();

    }

    /**
     * Runs the base class's delayed-ad hook, then repeats the same ad load that ends onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    /**
     * Reached only when onKeyDown did not consume the back key, which means the WebView had no
     * history to go back to.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable comes from the shared static ParentChecker, checked
        // against the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Cached so PageClient can start and stop the refresh animation from its page callbacks.
        refreshItem = menu.findItem(R.id.refresh);
        // If the page loading has already started, animate the refresh icon.
        if (loadingPage) {
            animateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view as a loading indicator, and onPageFinished collapses
     * it again. Calling it before the menu exists does nothing.
     */
    protected final void animateRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.refresh:
                    // webView becomes null after onRenderProcessGone, so refresh then does nothing
                    // but still consumes the menu event.
                    if (webView != null) {
                        // Loading currentUrl instead of calling reload() means that, after a
                        // failed load was swapped for about:blank, refresh goes back to the page
                        // that failed; reload() is used only if no page has started yet.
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

    @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (webView != null) {
                // Writes the back/forward list into the same bundle that onCreate passes to
                // restoreState.
                webView.saveState(outState);
            }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView method is looked up by name through reflection, so if it is missing or
        // fails, the step is skipped without error.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onRenderProcessGone has already destroyed the view.
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Calls a public method of WebView that takes no arguments, by name. A missing method, an
     * access error or an exception thrown by the method is swallowed, and nothing happens when
     * webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
                // ignored
            } catch (IllegalAccessException ex) {
                // ignored
            } catch (InvocationTargetException ex) {
                // ignored
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // go back when back key is pressed
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches both requestPermissions calls in ChromeClient, and the result is
        // handled here only while a geolocation prompt is still waiting.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionGranted = false;
            // An empty result array, as when the request is interrupted, counts as denied. For
            // example, [GRANTED, DENIED] gives false, because the loop stops at the first entry
            // that is not granted.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int i : grantResults) {
                    // if a permission isn't granted, geolocation is not possible.
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // The third argument is false, so the WebView does not remember the decision and will
            // prompt again for this origin.
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers WebView storage-quota and geolocation requests on behalf of the hosting activity.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated need, so an estimate of 5 MB becomes a quota of 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Flow: if geolocation is disabled, deny. If both permissions are already granted,
            // allow. Otherwise store the callback and either show a rationale dialog first or
            // request the permissions directly.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website734461.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website734461.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so that onRequestPermissionsResult or
                    // the dialog listeners can answer the prompt later.
                    Website734461.this.geoCallback = callback;
                    Website734461.this.geoOrigin = origin;
                    // The rationale dialog appears only when the system says one should be shown
                    // for at least one of the two permissions; OK then issues the same request as
                    // the direct path.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website734461.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website734461.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website734461.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Choosing Cancel answers the stored prompt with a denial
                                        // and requests no permissions.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing a button is treated the
                                // same as Cancel.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website734461.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website734461.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Routes each navigation either into the WebView or out to another app, and tracks load state
     * and load errors for the activity.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last link that was handled or loaded. An about:blank navigation uses it to return
         * there instead of showing an empty page.
         */
        String lastUrl = "";

        /**
         * Returns true when the link was consumed here and the WebView must not load it, and false
         * to let the WebView load it. The branches are checked in order, so app links come before
         * every scheme check, and tel is sent out even when internalLinks is true.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean returnValue;

            if (UrlHelper.isAppLink(uri)) {
                // Let the app handle this link
                if (!IntentHelper.openAppLink(Website734461.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                returnValue = true;
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Open dialer
                Uri telUri = IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                returnValue = true;
            } else if (!internalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open sms app
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchExternalIntent(smsUri, scheme);
                returnValue = true;
            } else if ("mailto".equals(scheme)) {
                // Open mailer
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                returnValue = true;
            } else if ("geo".equals(scheme)) {
                // Open map location
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                returnValue = true;
            } else if ("market".equals(scheme)) {
                // Open market link
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                returnValue = true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Open Youtube link
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                returnValue = true;
            } else if (internalLinks) {
                Uri activityUri = null;
                String intentUri = null;

                try {
                    if (UrlHelper.isWebUrl(uri)) {
                        lastUrl = url;
                        returnValue = false;
                    } else {
                        // Process transformed internal URL
                        activityUri = IntentFactory.toWebUri(uri);
                        intentUri = activityUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), intentUri);
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        returnValue = true;
                        lastUrl = intentUri;
                    }

                } catch (Exception exception) {
                    // Show an error when the link cannot be opened
                    if (UrlHelper.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (activityUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(activityUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    returnValue = true;
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                returnValue = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Return to the last link instead of showing a blank page
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlHandled = lastUri != null &&
                        ("mivorio".equals(lastUri.getScheme()) ||
                                "tel".equals(lastUri.getScheme()) ||
                                "mailto".equals(lastUri.getScheme()) ||
                                "geo".equals(lastUri.getScheme()) ||
                                "market".equals(lastUri.getScheme()) ||
                                "vnd.youtube".equals(lastUri.getScheme()) ||
                                "sms".equals(lastUri.getScheme()) ||
                                "smsto".equals(lastUri.getScheme()));
                if (lastUrlHandled) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                returnValue = true;
            } else {
                // Process general link
                lastUrl = url;
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * lastUrl is updated before the launch is tried, so even a failed launch is remembered for
         * the about:blank path. Any exception produces a toast and a false result.
         */
        private boolean launchExternalIntent(Uri intentUri, String intentProtocol) {
            boolean returnValue;
            lastUrl = intentUri.toString();
            try {

                // Create Android Intent
                Intent intent = IntentHelper.createIntent(intentUri, intentProtocol);

                // Execute Intent
                startActivity(intent);

                returnValue = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * Starts a plain intent for the given action and URI and records it in lastUrl. On any
         * exception it shows the given message, unless the message id is 0, and returns false.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            boolean returnValue;
            lastUrl = uri.toString();
            try {

                // Create Android Intent
                Intent intent = new Intent(action, uri);

                // Execute Intent
                startActivity(intent);

                returnValue = true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * Used on newer platforms, where the request carries a parsed Uri, which goes straight to
         * handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and is still stored in
            // lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, stops the refresh animation and syncs cookies to storage.
            loadingPage = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the history after about:blank means the back key in onKeyDown cannot step
            // back into the failed page or the blank page that replaced it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            animateRefreshIcon();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Destroys and drops the view when its renderer dies. Returning true tells the system the
         * app has dealt with it, and every later use of webView checks for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Don't allow the app to crash due to webview crash
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both error overloads pass the failing address to handleLoadError, so both platform paths
         * share one error handler.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            String failingUrl = webResourceRequest.getUrl().toString();
            handleLoadError(webView, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so a subresource such as an image
         * failing at another address is ignored. The page is swapped for about:blank, which leaves
         * currentUrl untouched, and the dialog is shown only while the activity is in the
         * foreground and not finishing.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website734461.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, because the blank page never
                            // replaced currentUrl.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

}
