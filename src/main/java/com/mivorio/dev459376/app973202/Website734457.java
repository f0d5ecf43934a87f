/*
 * Hosts a WebView screen whose first page is a bundled asset page named by an intent extra, a
 * saved state, or a URL from string resources. Every navigation passes through
 * WebViewClientHandler.handleUrl, which sends phone, SMS, mail, map, market and app links to other
 * apps through intents and leaves ordinary pages to the WebView. A load error on the current page
 * swaps in a blank page and offers a retry dialog. ChromeClientHandler answers geolocation prompts
 * and keeps the pending callback in fields until onRequestPermissionsResult settles it. Lifecycle
 * methods pause, resume, save and destroy the WebView and its cookie syncing.
 */
package com.mivorio.dev459376.app973202;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Website734457 extends MivorioActivity {

    /**
     * Set to null by onRenderProcessGone, which is why later uses check it for null first.
     */
    WebView webView;
    /**
     * -1 means not yet assigned, and onCreate fills it from ActivityCodeProvider only in that
     * case.
     */
    int activityCode = -1;
    /**
     * URL of the last page that started loading, with about:blank excluded. Refresh and Retry
     * reload it, and handleError compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null. Its action view is
     * expanded while a page loads and collapsed when loading finishes.
     */
    MenuItem refreshMenuItem;
    private int navigationIndex = -1;
    /**
     * While false, sms and smsto links go through startUriIntent, and the branch that opens
     * non-web links outside the WebView is skipped.
     */
    private boolean useNativeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the WebView settings and every geolocation
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True only between onResume and onPause; handleError shows its dialog only while this is
     * true.
     */
    private boolean resumed;

    /**
     * Holds a pending geolocation prompt while the rationale dialog or the system permission
     * request is open; both fields are cleared once the result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request among
     * other permission results.
     */
    private final static int LOCATION_REQ_CODE = 1;
    /**
     * Fine and coarse location are requested together, and a result counts as granted only when
     * every entry is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Single shared instance used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. Reflection
     * failures are swallowed, so a missing method does nothing, and the call is also skipped once
     * webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;

        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Decides which navigations stay in the WebView, and records each URL it sees in lastUrl so
     * that a later about:blank navigation can replay or reload it.
     */
    final class WebViewClientHandler extends WebViewClient {
        /**
         * Starts empty. Each branch of handleUrl that acts on a link records that link here.
         */
        String lastUrl = "";

        /**
         * Acts only when the failure is for pageUrl, so failed subresources are ignored. The page
         * is replaced with about:blank, and onPageFinished then clears the history. The dialog is
         * shown only while the activity is resumed and not finishing, so no window is attached to
         * an activity that is in the background or closing.
         */
        private void handleError(WebView view, String failingUrl) {
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734457.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (pageUrl != null) {
                                        // pageUrl is read when the button is clicked. It still
                                        // holds the failed page because onPageStarted does not
                                        // record about:blank.
                                        view.loadUrl(pageUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        /**
         * This overload can also report failed subresources, so the URL check in handleError
         * matters here.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failingUrl = request.getUrl().toString();
            handleError(view, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(view, failingUrl);
        }

        /**
         * Records the URI before trying, so an about:blank navigation can replay it. Returns true
         * if the activity started; after any exception it shows a toast and returns false.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast msg = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                msg.show();
            }
            return false;
        }

        /**
         * Works like startUriIntent but builds a plain intent from the given action. An
         * errorMessageId of 0 suppresses the toast.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast msg = Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT);
                    msg.show();
                }
            }
            return false;
        }

        /**
         * Returns true when the link has been dealt with here and the WebView must not load it,
         * and false to let the WebView load it. The checks run in order: app links, the fixed
         * schemes, the useNativeHandling branch, the asset root, about:blank, and then ordinary
         * URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UrlHelper.isAppLink(uri)) {
                // The link counts as handled even when it fails to open; the user only gets a
                // toast naming the app.
                if (!IntentHelper.openAppLink(Website734457.this, uri)) {
                    String appName = UrlHelper.getDisplayName(uri);
                    CharSequence text = getString(R.string.failed_to_open_url, appName);
                    Toast msg = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                    msg.show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is pulled out of the URI and rebuilt by IntentFactory. ACTION_DIAL
                // opens the dialer with the number filled in and does not place the call.
                String number = UrlHelper.getNumber(uri);
                Uri specialUrl = IntentFactory.buildUri(number, 5432);
                startActivityForUri(Intent.ACTION_DIAL, specialUrl, R.string.dialer_not_available);
                return true;
            } else if (!useNativeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                startUriIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // In this and the following scheme branches the helper's result is ignored. They
                // always return true, so the WebView never loads these schemes even when no app
                // can open them.
                Uri emailUri = IntentFactory.buildUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.buildUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri mapUri = IntentFactory.buildUri(uri, 5432);
                startActivityForUri(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                startActivityForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useNativeHandling) {
                // Try to open the link outside of the WebView
                Uri convertedUri = null;
                String webStarterUri = null;
                boolean converted = false;
                // Web URLs return false here, which lets the WebView load them. Other URIs are
                // converted with IntentFactory.toWebUri, and an exception during conversion just
                // leaves converted false.
                try {
                    if (UrlHelper.isWebUrl(uri)) {
                        // Handled by web
                        lastUrl = uriString;
                        return false;
                    }
                    convertedUri = IntentFactory.toWebUri(uri);
                    webStarterUri = convertedUri.toString();
                    converted = true;
                } catch (Exception ex) {
                }
                if (converted) {
                    // A missing handler only produces a toast and still returns true. Any other
                    // exception falls through to the failure toasts below.
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), webStarterUri);
                        } catch (ActivityNotFoundException ex) {
                            Toast msg = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                            msg.show();
                        }
                        lastUrl = webStarterUri;
                        return true;
                    } catch (Exception ex) {
                    }
                }

                String formatArg;

                if (UrlHelper.isWebUrl(uri)) {
                    formatArg = UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri));
                } else if (convertedUri != null) {
                    String convertedText = getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(convertedUri));
                    Toast convertedMsg = Toast.makeText(getApplicationContext(), convertedText, Toast.LENGTH_SHORT);
                    convertedMsg.show();
                    lastUrl = webStarterUri;
                    return true;
                } else {
                    formatArg = UrlHelper.getDisplayName(uri);
                }

                String text = getString(R.string.failed_to_open_url, formatArg);
                Toast msg = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                msg.show();

                lastUrl = uriString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri tappedLink = Uri.parse(lastUrl);
                boolean tappedLinkSupported = false;
                if (tappedLink != null) {
                    String tappedScheme = tappedLink.getScheme();
                    tappedLinkSupported =
                            "mivorio".equals(tappedScheme) ||
                            "tel".equals(tappedScheme) ||
                            "mailto".equals(tappedScheme) ||
                            "geo".equals(tappedScheme) ||
                            "market".equals(tappedScheme) ||
                            "vnd.youtube".equals(tappedScheme) ||
                            "sms".equals(tappedScheme) ||
                            "smsto".equals(tappedScheme);
                }
                if (tappedLinkSupported) {
                    // Repeat handleUrl with last tapped url
                    handleUrl(view, tappedLink);
                } else {
                    // Reload the last requested url
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and left to the WebView.
            lastUrl = uriString;
            return false;
        }

        /**
         * A null or empty URL is swallowed by returning true, so nothing loads.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        /**
         * Overload for newer platforms; the request already carries a parsed Uri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading indicator and syncs cookies to storage. After about:blank the history
         * is cleared, so in onKeyDown canGoBack is false and Back leaves the activity instead of
         * returning to the failed page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so pageUrl keeps the real page that Retry and refresh
            // reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true tells the system the app has dealt with the lost renderer. The dead
         * WebView is destroyed and set to null, and the null checks elsewhere then skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    final class ChromeClientHandler extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(Website734457.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website734457.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Website734457.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website734457.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The answer comes back through onRequestPermissionsResult,
                                    // which completes the stored callback.
                                    ActivityCompat.requestPermissions(Website734457.this, LOCATION_PERMISSIONS, LOCATION_REQ_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining the rationale denies the prompt straight away
                                    // without asking the system.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog without a button counts as a denial.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Website734457.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Website734457.this, LOCATION_PERMISSIONS, LOCATION_REQ_CODE);
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for example, an estimate of 5 MB leads to a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Expands the refresh item's action view to show that a page is loading; onPageFinished
     * collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website734457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityCode == -1) {
            activityCode = ActivityCodeProvider.getActivityCode(this);
        }

        setToolbarTitle(R.string.Website734457_activity_title);

        // Setup webview
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientHandler());
        if (geolocationEnabled)  webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClientHandler());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all the zoom and viewport settings. The on-screen zoom buttons stay
        // hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // First tries an app that can view the URL with its MIME type, then falls back to
            // IntentHelper.openUrl, and shows a toast only if both fail.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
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
        if (navigationPage != null && !navigationPage.equals("")) {
            String urlStart = "file:///android_asset/Website734457";
            // A local variable that hides the field; the field is set later by onPageStarted.
            String pageUrl = urlStart +  navigationPage;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            // Restore the state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website734457_webview_content));
        }

        // Load the ad into the content section
        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a load has begun, when updateRefreshItem had no item to
        // act on, so the loading state is applied here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading pageUrl instead of calling reload matters after an error: the
                    // WebView is then showing about:blank, and this goes back to the page that
                    // failed.
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad into the content section
        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    @Override
    public void onPause() {
        // Pauses the WebView and cookie syncing, and clears resumed so no error dialog appears in
        // the background.
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants only if the result array is non-empty and every entry is granted. For example,
        // fine denied and coarse granted gives false, and an empty array from an interrupted
        // request also gives false. The pending fields are then cleared.
        if (requestCode == LOCATION_REQ_CODE && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved history is restored in onCreate only when no navigation extra is present.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped after a renderer loss, when webView has already been destroyed and set to null.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and is consumed while there is an earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Class names come from a string array resource.
        String classNames[] = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }
}
