/*
 * Hosts one WebView screen that first loads a bundled asset page named in the launching intent,
 * otherwise a restored back/forward session, otherwise a start URL from resources. A nested
 * WebViewClient tracks the page that started loading and the last link it handled. It sends tel,
 * sms, mailto, geo, market and vnd.youtube links to other apps through intents, and swaps a failed
 * page for a blank one plus a retry dialog. A nested WebChromeClient grants storage quota and
 * handles geolocation prompts, keeping the WebView callback in shared fields until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, set the resumed flag the error dialog checks, and save WebView state for the next
 * onCreate.
 */
package com.mivorio.dev459376.app973202;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website734459 extends MivorioActivity {

  /**
   * Assigned in onCreate and set to null by onRenderProcessGone after it is destroyed, so later
   * uses check for null first.
   */
  WebView webView;
  /**
   * Assigned only in onCreateOptionsMenu, so pages can start loading before it exists; every
   * expand or collapse checks it for null.
   */
  MenuItem refreshItem;

  /**
   * -1 means not yet assigned; onCreate fills it from ActivityCodeProvider only in that case.
   */
  int activityCode = -1;

  /**
   * True between onResume and onPause; showErrorPage shows no dialog while it is false.
   */
  private boolean resumed;

  /**
   * URL of the most recently started page other than about:blank; errors are matched against it,
   * and Retry and the refresh item reload it.
   */
  private String currentUrl;

  private int savedCode = -1;

  /**
   * When true, sms and smsto links skip launchUri, and every link not caught earlier in handleUri
   * goes through its external-open branch, where only web URLs stay in the WebView.
   */
  private boolean useExternalHandler = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to expand a
   * refresh item created while a load is already running.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and whether a location prompt can ever
   * be granted.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings applied in
   * onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it, so
   * onPause and onResume keep working where that method is absent. Lookup and invocation failures
   * are swallowed, and nothing happens once the WebView has been destroyed.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        // method not available on this WebView, ignore
      }
    }
  }

  /**
   * Its callbacks share lastUrl, the latest link it handled, whether opened externally or loaded
   * in place. An about:blank redirect returns to that link.
   */
  final class PageViewClient extends WebViewClient {
    /**
     * Empty until the first link passes through shouldOverrideUrlLoading or launchIntent.
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {}

    @Override
    public void onPageFinished(WebView view, final String url) {
      // Cleared before collapsing the icon, so a menu created afterwards does not expand it again.
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies after every finished load, using the CookieSyncManager instance created in
      // onCreate.
      CookieSyncManager.getInstance().sync();
      // about:blank is what showErrorPage loads in place of a failed page. Clearing history then
      // makes canGoBack false, so back leaves the activity instead of stepping into the failed
      // page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The blank placeholder is excluded so Retry and refresh still point at the real page that
      // failed.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      // The expanded refresh action view serves as the loading indicator until onPageFinished
      // collapses it.
      updateRefreshIcon();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older error callback; both overloads go to showErrorPage with the failing URL.
      showErrorPage(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
      errorResponse.getErrorCode();
      // This overload can report failures of any resource on the page. showErrorPage acts only
      // when the URL equals currentUrl, so a failed image or script does not blank the page.
      showErrorPage(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells the system the crash was handled. The destroyed view is dropped, and
      // the back key, refresh item and lifecycle calls find null and do nothing.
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
      // Both overloads defer to handleUri; true means the link was consumed, false lets the
      // WebView load it.
      return handleUri(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl records it.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      return handleUri(view, Uri.parse(url));
    }

    private void showErrorPage(WebView view, String failingUrl) {
      // Only a failure of the page currently shown is handled. The blank page replaces it, and
      // onPageStarted does not copy about:blank into currentUrl.
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");

        // The dialog needs a resumed, non-finishing activity; the blank page still loads either
        // way.
        if ((!resumed) || (isFinishing())) {
          // we won't be able to display the alert
          return;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734459.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Reads currentUrl when the button is pressed, not when the dialog was built.
            if (currentUrl != null) {
              view.loadUrl(currentUrl);
            }
          }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        });

        builder.create().show();
      }
    }

    /**
     * Checks in order: app links, tel, sms and smsto unless useExternalHandler is set, mailto,
     * geo, market and vnd.youtube, then the external-handler branch, then the asset and
     * about:blank special cases, and finally an ordinary load. Returning true keeps the WebView
     * from navigating.
     */
    private boolean handleUri(WebView view, Uri uri) {
      final String scheme = uri.getScheme();
      final String url = uri.toString();

      // App links are tested before any scheme. A failed open shows a toast but still returns
      // true, so the current page stays.
      if (UrlHelper.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Website734459.this, uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();

        return true;
      }

      // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
      if ("tel".equals(scheme)) {
        launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432),
            R.string.dialer_not_available);
        return true;
      }

      if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // open sms links in a messaging app
        launchUri(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }

      // These schemes go out as ACTION_VIEW intents. launchIntent shows the given toast when no
      // app accepts one, and true is returned either way so the WebView never tries to render the
      // scheme.
      if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      }

      // Give the app a chance to handle vnd urls if it wants
      if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      if (useExternalHandler) {
        Uri targetUri = null;
        String targetUrl = null;

        try {
          // internal urls stay in the WebView, everything else is opened externally
          if (UrlHelper.isWebUrl(uri)) {
            lastUrl = url;
            return false;
          }

          // Any other link is converted to a web URI and handed to IntentHelper.openUrl. A missing
          // app gives a toast, but the link is still consumed.
          targetUri = IntentFactory.toWebUri(uri);
          targetUrl = targetUri.toString();

          try {
            IntentHelper.openUrl(view.getContext(), targetUrl);
          } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                .show();
          }

          lastUrl = targetUrl;

          return true;
        } catch (Exception e) {
          if (UrlHelper.isWebUrl(uri)) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url,
                    UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))),
                Toast.LENGTH_SHORT).show();

            lastUrl = url;

            return true;
          } else if (targetUri != null) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(targetUri)),
                Toast.LENGTH_SHORT).show();

            lastUrl = targetUrl;

            return true;
          } else {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)),
                Toast.LENGTH_SHORT).show();

            lastUrl = url;

            return true;
          }
        }
      }

      // it should be a normal URL (web page)

      // ignore this here, as it appears to be failed javascript stuff trying to
      // load
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // looks like about:blank is common in redirects, so we will skip over it
      if ("about:blank".equalsIgnoreCase(url)) {
        // If the last handled link used one of the listed schemes, handleUri dispatches it again,
        // which can launch the external app a second time. Otherwise the WebView reloads lastUrl.
        boolean isCustomScheme = false;
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          String s = lastUri.getScheme();
          isCustomScheme = "mivorio".equals(s) || "tel".equals(s) || "mailto".equals(s) ||
              "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s)
              || "smsto".equals(s);
        }

        // move back to the last page (prevents followup loads)
        if (isCustomScheme) {
          handleUri(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }

        // return, prevents follow-up loads
        return true;
      }

      // Ordinary page: recorded so a later about:blank redirect can return to it.
      lastUrl = url;
      return false;
    }

    /**
     * lastUrl is updated before the launch, so a failed launch still changes it. Any exception is
     * caught and false returned; a noActivityMessage of 0 means no toast.
     */
    private boolean launchIntent(String action, final Uri uri, int noActivityMessage) {
      lastUrl = uri.toString();

      try {
        // Send out the intent
        final Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        if (noActivityMessage != 0) {
          Toast.makeText(getApplicationContext(), noActivityMessage, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * Same flow as launchIntent, but IntentHelper builds the intent from the URI and scheme, and
     * every failure shows the same generic toast.
     */
    private boolean launchUri(final Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        // Send out the intent
        final Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
            .show();
      }

      return false;
    }
  }

  /**
   * These hold one geolocation request between the prompt and the permission result; a new prompt
   * overwrites an unanswered one. onRequestPermissionsResult clears both after answering.
   */
  private GeolocationPermissions.Callback pendingCallback = null;
  private String pendingOrigin = null;

  final class PageChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(
        String url,
        String databaseIdentifier,
        long currentQuota,
        long estimatedSize,
        long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {

      // grant twice the estimated size
      long maxQuota = estimatedSize * 2;
      // Example: an estimate of 5 MB asks for a 10 MB quota; currentQuota and totalUsedQuota are
      // not consulted.
      quotaUpdater.updateQuota(maxQuota);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Website734459.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Website734459.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // tell geoloc that location is allowed
          callback.invoke(origin, true, false);
        } else {
          // Stored before any dialog or request, so the dialog listeners and
          // onRequestPermissionsResult can answer the WebView later.
          pendingCallback = callback;
          pendingOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Website734459.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Website734459.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request code 1 matches the case in onRequestPermissionsResult that resolves
                    // the pending callback.
                    ActivityCompat.requestPermissions(Website734459.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // We didn't get permission, deny!
                    pendingCallback.invoke(pendingOrigin, false, false);
                    break;
                }
              }
            };

            // Dismissing the dialog without a button counts as a denial, so the page is not left
            // waiting.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingCallback.invoke(pendingOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734459.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
          } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(Website734459.this, LOCATION_PERMISSIONS, 1);

            // callback.invoke will be called in the onRequestPermissionResult() handler
          }
        }
      } else {
        // tell geoloc that location is not allowed
        callback.invoke(origin, false, false);
      }

    }
  }


  /**
   * Both permissions are requested together; onRequestPermissionsResult grants location only if
   * every returned result is granted.
   */
  private static String[] LOCATION_PERMISSIONS = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /*
   * Helper functions
   */

  protected final void updateRefreshIcon() {
    // Called from onPageStarted and again from onCreateOptionsMenu when a load began before the
    // menu existed.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website734459_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  /**
   * Static, so one checker serves every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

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
    // The string "material" is passed through to the checker unchanged.
    return parentChecker.isReachable(this, "material");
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
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (activityCode == -1) {
      activityCode = ActivityCodeProvider.getActivityCode(this);
    }

    setToolbarTitle(R.string.Website734459_activity_title);

    // Must run before onResume, onPause and onPageFinished call CookieSyncManager.getInstance().
    android.webkit.CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new PageChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    PageViewClient pageView = new PageViewClient();
    webView.setWebViewClient(pageView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Builds the app's private database directory path from the package name.
    final String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);

    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookies are set only on Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // allow mixed https/http content in compatibility mode
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // accept third-party cookies
      CookieManager cManager = CookieManager.getInstance();
      cManager.setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    webView.setDownloadListener(new DownloadListener() {

      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {

        // A download is offered to any app matching its URL and MIME type. If none exists,
        // IntentHelper.openUrl is tried, and if that also fails a toast is shown.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException anfe) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // Precedence: a navigation page extra, then saved state, then the start page from resources.
    String navigationPage = "";
    final Intent activityIntent = getIntent();
    if (activityIntent != null) {
      navigationPage = activityIntent.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
    }

    if ((null != navigationPage) && (!navigationPage.equals(""))) {
      String url = "file:///android_asset/Website734459" + navigationPage;
      webView.loadUrl(url);
    } else {
      if (savedInstanceState != null) {
        // restores the previous session from the saved state
        webView.restoreState(savedInstanceState);
      } else {
        // no saved state or nav page argument, load the start page
        webView.loadUrl(getString(R.string.Website734459_webview_content));
      }
    }

    findViewById(R.id.contentAdLayout);
    int adType = AdConfig.Placement.contentAd;
    AdLoader.load();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.webview_options_menu, menu);

    // The menu may be created after the first onPageStarted, so a running load is shown on the new
    // item.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Repeats the content ad load that onCreate performs, this time for a delayed ad load.
    findViewById(R.id.contentAdLayout);
    int adType = AdConfig.Placement.contentAd;
    AdLoader.load();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Skipped when onRenderProcessGone has already destroyed the view.
    if (webView != null) {
      webView.destroy();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first and reaches the activity only when no earlier page
    // remains.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      // goBack() will take us back to the last viewed page
      webView.goBack();
      return true;
    } else {
      // back button wasn't registered, or the webview has nothing more to submit
      // treat as normal
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // reload the last started page, if any
          if (currentUrl != null) {
            // Loading currentUrl instead of reload() means that after an error, while about:blank
            // is showing, refresh goes back to the failed page.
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

    // Pauses the WebView and stops cookie syncing together; onResume restarts both in the same
    // order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();

    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (pendingCallback != null && pendingOrigin != null) {
          // An empty result array, as from a cancelled request, counts as denied. Example:
          // [GRANTED, DENIED] ANDs down to false.
          boolean allGranted = grantResults.length > 0;
          for (int grantResult : grantResults) {
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
          }

          pendingCallback.invoke(pendingOrigin, allGranted, false);
          // Cleared so a later request-code-1 result with nothing pending goes to super.
          pendingCallback = null;
          pendingOrigin = null;
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Resumes the WebView and restarts cookie syncing before the resumed flag allows error dialogs
    // again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();

    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The saved back/forward list is what onCreate restores when no navigation page extra is
    // given.
    super.onSaveInstanceState(outState);
    // store the WebView's back/forward list into the outState bundle so the
    // WebView state can be restored in onCreate
    if (null != webView)
      webView.saveState(outState);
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
    // The layout must contain webView1, which onCreate casts to WebView, and contentAdLayout.
    setContentView(R.layout.webview_main);
  }
}
