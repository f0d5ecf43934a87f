/*
 * Hosts a WebView that shows a bundled asset page, a page restored from saved state, or a page
 * named by a string resource, and sends non-web links to other apps. onCreate configures the
 * WebView and attaches ChromeClient and WebClient. WebClient decides for each URL whether the
 * WebView loads it or an intent is fired, and it updates the shared currentUrl and loading fields
 * that the refresh menu item and the error dialog read. ChromeClient answers geolocation prompts,
 * parking the WebView callback and origin in fields until onRequestPermissionsResult delivers the
 * runtime permission answer. Lifecycle callbacks pause and resume the WebView and cookie syncing,
 * and save or restore its history.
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

public class Website734460 extends MivorioActivity {
	/**
	 * A single static instance is shared by every instance of this activity and is only consulted
	 * by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches before answering the pending geolocation callback.
	 */
	private static String[] locationPermissions;
	WebView webView;
	/**
	 * -1 means no code has been assigned yet, so onCreate fetches one only on the first creation.
	 */
	int activityCode;
	MenuItem refreshItem;
	/**
	 * URL of the last page that started loading, skipping about:blank. Refresh reloads it, and the
	 * error dialog uses it to tell a failed main page from a failed sub-resource.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. The error dialog is only shown while this is set, so no
	 * dialog is built for a paused activity.
	 */
	private boolean resumed;
	private int lastState;
	private boolean externalLinks;
	/**
	 * Set when a page starts and cleared when it finishes. onCreateOptionsMenu reads it because
	 * the menu may be built after a load has already begun.
	 */
	private boolean loading;
	private boolean geolocationEnabled;
	private boolean zoomEnabled;
	/**
	 * Holds the WebView geolocation callback and its origin while a runtime permission request is
	 * in flight. Both are cleared once the result has been delivered.
	 */
	private GeolocationPermissions.Callback geoCallback;
	private String geoOrigin;

	public Website734460() {
      this.activityCode = -1;
      this.lastState = -1;
      this.externalLinks = false;
      this.loading = false;
      this.geolocationEnabled = false;
      this.zoomEnabled = true;
      this.geoCallback = null;
      this.geoOrigin = null;
   }

	static {
      locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
      activityHelper = new MivorioActivity.ParentChecker();
   }

	// Invokes a no-argument WebView method by name, ignoring it when unavailable
	private void callWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException methodNotFound) {
			} catch (IllegalAccessException methodNotFound) {
			} catch (InvocationTargetException methodNotFound) {
			}
		}

	}

	protected final void refreshMenuIcon() {
		// Expanding the action view marks the refresh item as busy. onPageFinished collapses it
		// again.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}

	}

   	@Override
   	protected String getActivityTitleForAnalytics() {
   		return this.getString(R.string.Website734460_activity_title);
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
   		return this.getResources().getStringArray(R.array.activity_000_classes);
   	}

   	@Override
   	protected boolean isDetailActivity() {
   		return false;
   	}

   	@Override
   	protected boolean isParentReachable() {
   		return activityHelper.isReachable(this, "material");
   	}

   	@Override
   	protected boolean isToolbarEnabled() {
   		return true;
   	}

   	public void onBackPressed() {
   		super.onBackPressed();
   	}

   	public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.activityCode == -1) {
         this.activityCode = ActivityCodeProvider.getActivityCode(this);
      }

      this.setToolbarTitle(R.string.Website734460_activity_title);

      // The sync manager must exist before onResume calls CookieSyncManager.getInstance, so it is
      // created here and not later.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ChromeClient());

   	  if(this.geolocationEnabled) {
   	    this.webView.getSettings().setGeolocationEnabled(true);
   	  }

      this.webView.setWebViewClient(new WebClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The database path is built from the package name, e.g. "/data/data/" + package +
      // "/databases/".
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // On API 21 and later, mixed HTTP/HTTPS content is allowed in compatibility mode, and
         // third-party cookies are accepted for this WebView.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // When zoom is on, built-in pinch zoom is enabled, but the on-screen zoom buttons stay
      // hidden because setDisplayZoomControls is false.
      this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(zoomEnabled);
      this.webView.setDownloadListener(new DownloadListener() {
         // First tries an ACTION_VIEW intent that carries the URL and its MIME type. If no app
         // accepts that, it falls back to opening the plain URL, and it shows a toast only when
         // both attempts fail.
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            try {
               Website734460.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               try {
                  IntentHelper.openUrl(webView.getContext(), url);
               } catch (ActivityNotFoundException e2) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
            }

         }
      });
      // getStringExtra can return null, so the check below tests for both null and empty.
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("")) {
         navigationPage = "file:///android_asset/Website734460" + navigationPage;
         this.webView.loadUrl(navigationPage);
      } else if(savedInstanceState != null) {
         // The saved back/forward list comes from onSaveInstanceState. It is only used when no
         // explicit page was requested.
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Website734460_webview_content));
      }

      this.findViewById(R.id.contentAdLayout);
      int adType = AdConfig.Placement.contentAd;
      AdLoader.load();

   }

   	public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      this.refreshItem = menu.findItem(R.id.refresh);
      // If a load began before the menu existed, the busy state is applied now that the refresh
      // item is available.
      if(this.loading) {
    	 this.refreshMenuIcon();
      }

      return super.onCreateOptionsMenu(menu);
   	}

   	public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      this.findViewById(R.id.contentAdLayout);
      int adType = AdConfig.Placement.contentAd;
      AdLoader.load();

   	}

   	public void onDestroy() {
      super.onDestroy();
      if (this.webView != null) {
         // The WebView may already be null after onRenderProcessGone, hence the check.
         this.webView.destroy();
      }
   	}

   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean consumed = false;
   		// Back first walks the WebView history. Only when there is no page to go back to does the
   		// key reach the base activity.
   		if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
   			this.webView.goBack();
   			consumed = true;
      }

   		if(!consumed) {
   			consumed = super.onKeyDown(keyCode, event);
      }

   	    return consumed;
   	}

   	public boolean onOptionsItemSelected(MenuItem item) {
   		if(item.getItemId() == R.id.refresh) {
   			if(this.webView != null) {
   				// Reloads currentUrl rather than calling reload() because, after a load error, the
   				// WebView shows about:blank and reload() would only reload that blank page.
   				// reload() is used only when no page has started yet.
   				if(this.currentUrl != null) {
   					this.webView.loadUrl(this.currentUrl);
            } else {
   					this.webView.reload();
            }
         }

   			return true;
      } else {
   			return super.onOptionsItemSelected(item);
      }
   	}

   	public void onPause() {
   		super.onPause();
   		// Pauses the WebView through reflection, so a missing method does nothing. Cookie syncing
   		// stops until onResume starts it again.
   		this.callWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;

   	}

   	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handles only request code 1 and only while a geolocation callback is pending. Every other
      // result goes to the base class.
      if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
         boolean allGranted = true;
         // Access is granted only if every entry is PERMISSION_GRANTED. For example, [GRANTED,
         // DENIED] gives false, and an empty array (a cancelled request) also counts as denied.
         if(grantResults.length > 0) {
            int index = 0;

            while(true) {
               if(index >= grantResults.length) {
                  allGranted = true;
                  break;
               }

               int result = grantResults[index];
               if(result != PackageManager.PERMISSION_GRANTED) {
                  allGranted = false;
                  break;
               }

               ++index;
            }
         } else {
            allGranted = false;
         }

         // The final false asks the WebView not to remember the decision, so the next prompt asks
         // again. The fields are cleared afterwards so a later result cannot reuse this callback.
         this.geoCallback.invoke(this.geoOrigin, allGranted, false);
         this.geoCallback = null;
         this.geoOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   	}

   	public void onResume() {
   		super.onResume();
   		this.callWebViewMethod("onResume");
   		CookieSyncManager.getInstance().startSync();
   		this.resumed = true;
   	}

   	public void onSaveInstanceState(Bundle so) {
      super.onSaveInstanceState(so);
      if(this.webView != null) {
         // Writes the WebView history into the same bundle that onCreate later passes to
         // restoreState.
         this.webView.saveState(so);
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
   		this.setContentView(R.layout.webview_main);
   	}

   /**
    * Handles storage-quota and geolocation requests coming from page scripts.
    */
   final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      public final void onExceededDatabaseQuota(String databaseIdentifier, String url, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the size the page estimates it needs. For example, an estimate of 5 MB
         // yields a 10 MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // When geolocation is off, the origin is denied at once. When both location permissions
         // are already held, it is allowed at once. Otherwise the answer waits for the runtime
         // permission flow.
         if(Website734460.this.geolocationEnabled) {
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Website734460.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website734460.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
            } else {
               Website734460.this.geoCallback = callback;
               Website734460.this.geoOrigin = origin;
               // If the system says a rationale should be shown, a dialog explains why. OK starts
               // the permission request, and Cancel or dismissing the dialog denies the origin.
               if(ActivityCompat.shouldShowRequestPermissionRationale(Website734460.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website734460.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  String message = Website734460.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dlg, int btn) {
                        switch(btn) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           Website734460.this.geoCallback.invoke(Website734460.this.geoOrigin, false, false);
                           return;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Website734460.this, Website734460.locationPermissions, 1);
                           break;
                        default:
                           return;
                        }

                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        Website734460.this.geoCallback.invoke(Website734460.this.geoOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Website734460.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
               } else {
                  ActivityCompat.requestPermissions(Website734460.this, Website734460.locationPermissions, 1);
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   /**
    * Decides which URLs the WebView loads itself and which go to other apps. It also drives the
    * loading indicator and the connection-error dialog.
    */
   final class WebClient extends WebViewClient {
      /**
       * The last URL that was routed or allowed. When about:blank is requested, it is used to
       * repeat the previous navigation. It starts as an empty string.
       */
      private String lastUrl;

      private WebClient() {
         this.lastUrl = "";
      }

      private void showErrorDialog(final WebView view, String failingUrl) {
         // Only a failure of the main page (the URL in currentUrl) is acted on, so failing
         // sub-resources are ignored. Loading about:blank hides the WebView error page. Because
         // onPageStarted skips about:blank, currentUrl still holds the failed URL for Retry to
         // load.
         if(Website734460.this.currentUrl != null && Website734460.this.currentUrl.equals(failingUrl)) {
            view.loadUrl("about:blank");
            if(Website734460.this.resumed && !Website734460.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website734460.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     if(Website734460.this.currentUrl != null) {
                        view.loadUrl(Website734460.this.currentUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Records the URI as lastUrl before launching, so a later about:blank can replay it. Any
       * failure shows the generic no-app toast and returns false.
       */
      private boolean openExternalUri(Uri uri, String scheme) {
         boolean handled = false;
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            Website734460.this.startActivity(intent);
            handled = true;
         } catch (Exception e) {
            Toast.makeText(Website734460.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }

         return handled;
      }

      /**
       * Returns true when the WebView must not load the URI itself, either because it was handed
       * to another app or because it was handled here. It returns false to let the WebView load
       * it. App links and tel, mailto, geo, market and vnd.youtube schemes always become intents.
       * sms and smsto become intents only while externalLinks is off.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if(UrlHelper.isAppLink(uri)) {
            if(!IntentHelper.openAppLink(Website734460.this, uri)) {
               Toast.makeText(Website734460.this.getApplicationContext(), Website734460.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         } else if("tel".equals(scheme)) {
            this.startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if(!Website734460.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
         } else if("mailto".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if("geo".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if("market".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if("vnd.youtube".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else {
            boolean open;
            boolean handled;
            // When externalLinks is on, web URLs stay in the WebView and anything else is
            // converted to a web URI and opened in another app. Every outcome except a web URL
            // returns true, including a missing app or a failed conversion.
            if(Website734460.this.externalLinks) {
               open = false;
               Uri webUri = null;

               try {
                  if(UrlHelper.isWebUrl(uri)) {
                     this.lastUrl = url;
                     return false;
                  }

                  webUri = IntentFactory.toWebUri(uri);
                  url = webUri.toString();

                  try {
                     IntentHelper.openUrl(view.getContext(), url);
                     open = true;
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Website734460.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                     open = true;
                  }

                  this.lastUrl = url;
                  return open;
               } catch (Exception exc) {
                  // The toast names the original URI if it is a web URL, otherwise the converted
                  // web URI if one was built, otherwise the raw URI.
                  if(UrlHelper.isWebUrl(uri)) {
                     Toast.makeText(Website734460.this.getApplicationContext(), Website734460.this.getString(R.string.failed_to_open_url, UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                     this.lastUrl = url;
                  } else if(webUri != null) {
                     Toast.makeText(Website734460.this.getApplicationContext(), Website734460.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(webUri)), Toast.LENGTH_SHORT).show();
                     this.lastUrl = url;
                  } else {
                     Toast.makeText(Website734460.this.getApplicationContext(), Website734460.this.getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                     this.lastUrl = url;
                  }
               }

               return true;
            } else if("file:///android_asset/webkit/".equals(url)) {
               return false;
            } else if("about:blank".equalsIgnoreCase(url)) {
               Uri lastUri = Uri.parse(this.lastUrl);
               if(lastUri != null) {
                  String s = lastUri.getScheme();
                  handled = "mivorio".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s);
               } else {
                  handled = false;
               }

               if(handled) {
                  this.handleUrl(view, lastUri);
               } else {
                  view.loadUrl(this.lastUrl);
               }

               return true;
            } else {
               this.lastUrl = url;
               return false;
            }
         }
      }

      /**
       * Like openExternalUri, this records lastUrl first and returns whether an activity started.
       * An errorResource of 0 suppresses the toast on failure.
       */
      private boolean startIntent(String action, Uri uri, int errorResource) {
         boolean open = false;
         this.lastUrl = uri.toString();

         try {
            Intent i = new Intent(action, uri);
            Website734460.this.startActivity(i);
            open = true;
         } catch (Exception e) {
            if(errorResource != 0) {
               Toast.makeText(Website734460.this.getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
            }
         }

         return open;
      }

      public final void onLoadResource(WebView view, String url) {
      }

      public final void onPageFinished(WebView view, String url) {
         // Ends the busy state started in onPageStarted and pushes cookies to storage once the
         // page is done.
         Website734460.this.loading = false;
         if(Website734460.this.refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(Website734460.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();
         // After the blank page shown by showErrorDialog, clearing the history keeps the back key
         // from landing on that blank page.
         if(url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is skipped so currentUrl keeps the page that actually failed or was
         // requested, which Refresh and Retry depend on.
         if(!url.equals("about:blank")) {
            Website734460.this.currentUrl = url;
         }

         Website734460.this.loading = true;
         Website734460.this.refreshMenuIcon();
      }

      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         this.showErrorDialog(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         this.showErrorDialog(view, request.getUrl().toString());
      }

      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // Destroys and drops the WebView after its renderer dies. Returning true keeps the app
         // alive, and every later use of webView checks for null.
         if(Website734460.this.webView != null) {
            Website734460.this.webView.destroy();
            Website734460.this.webView = null;
         }

         return true;
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         Uri uri = request.getUrl();
         return this.handleUrl(view, uri);
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean handled = false;
         // A null or empty URL is reported as handled so the WebView never tries to load it.
         // Anything else is parsed and routed through handleUrl.
         if(url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            handled = this.handleUrl(view, uri);
         } else {
            this.lastUrl = url;
            handled = true;
         }

         return handled;
      }
   }
}
