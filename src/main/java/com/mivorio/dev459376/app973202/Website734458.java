/*
 * Hosts one WebView screen that loads a start page taken from an intent extra, a saved state or a
 * string resource, and decides for each link whether it opens in the WebView or in another app.
 * The inner chrome client answers database quota and geolocation prompts. A geolocation callback
 * that needs a runtime permission is held in the activity fields until onRequestPermissionsResult
 * answers it. The inner view client keeps currentUrl and lastUrl, drives the refresh item's
 * loading indicator through pageLoading, and when the current page fails it swaps in about:blank
 * and offers a retry dialog. Lifecycle methods forward pause and resume to the WebView, start and
 * stop cookie syncing, and set resumed, which decides whether that dialog may appear.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Website734458 extends MivorioActivity {
    /**
     * -1 means not yet assigned; onCreate fetches a code only in that case, so a code set earlier
     * is kept.
     */
    int activityCode = -1;
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu is built and every use checks
     * it first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Last page URL reported by onPageStarted other than about:blank; refresh and retry reload it,
     * and handleLoadError acts only on failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private int pendingIndex = -1;
    /**
     * When true, handleUrlLoad skips the sms branch and hands every non-web link to another app.
     */
    private boolean externalLinksOnly = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting stays off and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate at the same time.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, held while the permission dialog or system request is open and
     * cleared once the permission result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // webView is null after onRenderProcessGone, and the call is skipped then.
        if (webView != null) {
            try {
                // getMethod finds only public methods, so a name the platform's WebView lacks
                // throws NoSuchMethodException and the call does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // The expanded action view of the refresh item acts as the loading indicator;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website734458_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityCode == -1)
            activityCode = ActivityCodeProvider.getActivityCode(this);
        setToolbarTitle(R.string.Website734458_activity_title);
        // The instance must exist before CookieSyncManager.getInstance is used in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered as an ACTION_VIEW intent with the reported MIME type; if no app
        // matches, IntentHelper.openUrl is tried, and a toast appears if that fails too.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String url = "";
        Intent i = getIntent();
        if (i != null) url = i.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
        if ((url != null) && (!url.equals(""))) {
            url = "file:///android_asset/Website734458".concat(url);
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website734458_webview_content));
        }
        // The same ad loading steps run again in onDelayedAdLoad.
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed gets its indicator now.
        if (pageLoading) showLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.Placement.contentAd;
        AdLoader.load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only when there is no page to go back to does
        // the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is used instead of reload because after an error the view shows
                // about:blank; reload runs only while no page has started yet.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            // An empty result array, as when the request is interrupted, starts as denied, and any
            // single denial denies the origin; for example GRANTED then DENIED gives false.
            boolean allow = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
            // The last argument false means the decision is not retained for later requests from
            // this origin.
            geoCallback.invoke(geoOrigin, allow, false);
            // Cleared so a later permission result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is restored in onCreate only when the intent carries no page
        // extra.
        if (webView != null) webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already granted, the origin is allowed at once and nothing
                // is stored.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website734458.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Website734458.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored so the dialog listeners and onRequestPermissionsResult can answer this
                // prompt later.
                geoCallback = callback;
                geoOrigin = origin;
                // If the system asks for a rationale for either permission, the explanation dialog
                // is shown first; otherwise the system request starts at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website734458.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website734458.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts the system request and Cancel denies the origin.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website734458.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button counts as a denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website734458.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Website734458.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is turned off for this screen, so every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL handed to another app or allowed to load; a later navigation to about:blank
         * re-dispatches it.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the current page acts; failures of other URLs are ignored.
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                view.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, when the window may no longer
                // accept it.
                if ((resumed) && (!isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734458.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // currentUrl still holds the failed URL, because onPageStarted ignores
                            // about:blank.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean openIntentForUri(Uri uri, String intentString) {
            // lastUrl is recorded before the attempt, so it changes even when no app can open the
            // URI.
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, intentString);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it may. The
         * checks run in a fixed order: app links, tel, sms and smsto, mailto, geo, market,
         * vnd.youtube, the external-only branch, then the blank-page cases. For example, "tel:123"
         * opens the dialer and returns true.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website734458.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // In external-only mode, sms links skip this branch and reach the external-only branch
            // below.
            if ((!externalLinksOnly) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (externalLinksOnly) {
                // Links that should not stay in the WebView are handed to another app
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    // Web URLs still load in the WebView even in external-only mode.
                    if (UrlHelper.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toWebUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the most specific URI known when the failure happened: the
                    // web URL, the converted URI, or the original one.
                    if (UrlHelper.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }
            // This URL loads normally and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url)) return false;
            // A navigation to about:blank is replaced by lastUrl. If its scheme is one of the
            // listed schemes, it is routed through handleUrlLoad again; otherwise the WebView
            // loads it. The blank page itself is never loaded here.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean isIntentScheme = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isIntentScheme = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
                }
                if (isIntentScheme) handleUrlLoad(view, lastUri);
                else view.loadUrl(lastUrl);
                return true;
            }
            lastUrl = url;
            return false;
        }

        /**
         * An errorMessageId of 0 suppresses the toast; the result is false whenever starting the
         * activity throws.
         */
        private boolean startIntentActivity(String action, Uri data, int errorMessageId) {
            lastUrl = data.toString();
            try {
                Intent i = new Intent(action, data);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Website734458.this.pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page so they survive the process.
            CookieSyncManager.getInstance().sync();
            // Clearing history at the blank page keeps Back from returning to the page that
            // failed.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the failed URL for refresh and
            // retry.
            if (!url.equals("about:blank")) currentUrl = url;
            Website734458.this.pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks send the failing URL to handleLoadError, which acts only when
            // it matches currentUrl.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports that the renderer loss was handled; webView is then nulled,
            // so the null checks elsewhere skip the destroyed view.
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

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload with a request; both overloads share
            // handleUrlLoad.
            return handleUrlLoad(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and still recorded as lastUrl.
            if ((url != null) && (!url.equals(""))) {
                return handleUrlLoad(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
