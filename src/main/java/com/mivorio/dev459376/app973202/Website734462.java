/*
 * Hosts a WebView that shows a bundled asset page, a restored state or a configured start URL, and
 * lets its links start other apps. PageClient checks each navigation by URI scheme and either
 * consumes it by starting an intent or lets the WebView load it. It also keeps currentUrl and
 * lastUrl so failed or blank pages can be retried. It sets the loading flag that drives the
 * refresh menu item. ChromeClient grants storage quota and handles geolocation prompts through
 * runtime permissions, keeping the pending callback and origin on the activity until a dialog or
 * onRequestPermissionsResult answers them. onPause and onResume switch the WebView, cookie sync
 * and the resumed flag that decides whether the error dialog may appear.
 */
package com.mivorio.dev459376.app973202;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

import java.lang.reflect.InvocationTargetException;

public class Website734462 extends com.mivorio.dev459376.app973202.MivorioActivity {
	/**
	 * Assigned in onCreate and set to null after the renderer dies, which is why the other methods
	 * check it for null before use.
	 */
	WebView webView;

    /**
     * Holds the last URL whose load started, other than about:blank; the error handler, its Retry
     * button and the refresh item all read it.
     */
    private String currentUrl;

    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * true.
     */
    private boolean resumed = false;
	
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;
	
	/**
	 * A value of -1 means no code has been assigned yet; onCreate then fetches one.
	 */
	int activityCode = -1;

	private int pendingCode = -1;
	
	/**
	 * Left at its initial false, sms and smsto links go through openIntentForUri and the catch-all
	 * external branch in handleUrlOverride is skipped.
	 */
	private boolean externalLinks = false;
	
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can still
	 * expand the refresh item.
	 */
	private boolean loading = false;

	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it; if the method is missing
     * or the call fails, the exception is swallowed and the call does nothing.
     */
    private void callWebViewMethod(String methodName) {
		// invoke the WebView lifecycle method by name, ignoring it if unavailable
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
	}

	/**
	 * Routes navigations, reacts to load errors and renderer loss, and keeps the loading state and
	 * refresh item in step with page starts and finishes.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Records the last URL routed through handleUrlOverride or the intent helpers, so a later
		 * navigation to about:blank can re-dispatch it.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL equals currentUrl, so failed sub-resources such as images
		 * raise no dialog. The dialog is skipped when the activity is paused or finishing.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				// Replaces the error page with a blank one; onPageStarted ignores about:blank, so
				// currentUrl still names the failed page for Retry.
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website734462.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Reloads the page that failed, because the blank page never
								// overwrote currentUrl.
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * This request-based overload takes the URL from the request and passes it to the same
		 * handler as the older overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Destroys and drops the dead WebView. Returning true tells the system the app has handled
		 * the loss, so the app process is not killed.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The renderer for this WebView has crashed or has otherwise 
			// been killed by the system!
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Records lastUrl before launching. Any exception shows the toast, unless errorMessage is
		 * 0, and returns false. The callers in handleUrlOverride ignore this result and return
		 * true either way.
		 */
		private boolean startIntent(String intentAction, Uri uri, int errorMessage) {
			// intentAction specifies the type of intent: ACTION_DIAL will open the dialler, ACTION_VIEW will
			// try to open the best application to handle the given uri.
			
			// uri is a parsed URI (uses Android class)
			
			// errorMessage is a resource ID for a toast message to show if the intent fails. 0 = no message
			this.lastUrl = uri.toString(); // remember the last url
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessage != 0) {
					android.widget.Toast.makeText(getApplicationContext(), errorMessage, android.widget.Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Builds the intent through IntentHelper from the URI and the original scheme. Any failure
		 * shows the fixed no-app toast and returns false.
		 */
		private boolean openIntentForUri(Uri uri, String scheme) {
			// Opens the uri with an app intent.
			// scheme is the uri scheme of the original link.
			
			this.lastUrl = uri.toString(); // remember the last url
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns true when the app consumed the URL and false when the WebView should load it.
		 * The checks run in this order: app link, tel, sms/smsto (only when externalLinks is
		 * false), mailto, geo, market, vnd.youtube, the externalLinks catch-all, the asset
		 * directory, about:blank, then the default.
		 */
		private boolean handleUrlOverride(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			
			String urlString = uri.toString();
			
			// first, we handle any built in URL schemes
			if (UrlHelper.isAppLink(uri)) {
				// A failed app link still counts as consumed, so the WebView never tries to load
				// it.
				if (!IntentHelper.openAppLink(Website734462.this, uri)) {
					android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), android.widget.Toast.LENGTH_SHORT).show();
				} 
				this.lastUrl = uri.toString(); // remember the last url
				return true;
			} else if ("tel".equals(scheme)) {
				// dial command
				startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlHelper.getNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// sms composer
				openIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// email composer
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// maps reference
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// market reference
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// youtube
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				// we are opening *all* links in intents only
				Uri marketUri = null;
				String externalUrl = null;
				try {
					if (UrlHelper.isWebUrl(uri)) {
						// load in the WebView
						this.lastUrl = urlString; // remember the last url
						return false;
					} else {
						marketUri = IntentFactory.toWebUri(uri);
						externalUrl = marketUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), externalUrl);
						} catch (ActivityNotFoundException e) {
							android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = externalUrl; // remember the last url
						return true;
					}
				} catch (Exception e) {
					if (UrlHelper.isWebUrl(uri)) {
						android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatDisplayName(UrlHelper.getDisplayName(uri))), android.widget.Toast.LENGTH_SHORT).show();
					} else if (marketUri != null) {
						android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(marketUri)), android.widget.Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl; // remember the last url
						return true;
					} else {
						android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayName(uri)), android.widget.Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = urlString; // remember the last url
					return true;
				}
			}

			// if we didn't capture the event above, we check some internal URLs
			if ("file:///android_asset/webkit/".equals(urlString)) 
				return false;
			
			// we should now try to handle the odd-ball about:blank error, if possible
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// retry the last url, re-dispatching it if it was a special scheme
				Uri desiredUri = Uri.parse(lastUrl);
				boolean launchInternalLink = false;
				if (desiredUri != null) {
					String desiredScheme = desiredUri.getScheme();
					if ("mivorio".equals(desiredScheme) ||
						"tel".equals(desiredScheme) ||
						"mailto".equals(desiredScheme) ||
						"geo".equals(desiredScheme) ||
						"market".equals(desiredScheme) ||
						"vnd.youtube".equals(desiredScheme) ||
						"sms".equals(desiredScheme) ||
						"smsto".equals(desiredScheme))
						launchInternalLink = true;
				}
				// The result of the recursive call is ignored; the blank navigation itself is
				// always consumed.
				if (launchInternalLink)
					handleUrlOverride(view, desiredUri);
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// remember url and let the WebView load it
				this.lastUrl = urlString;
				return false;
			}
		}
		
		/**
		 * This request-based overload takes the URI from the request and shares the routing in
		 * handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed without navigating, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = null;
			
			uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// clear loading flag
			loading = false;
			// Collapsing the refresh item ends the expanded state set by updateRefreshIcon when
			// the load started.
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Sync cookies
			CookieSyncManager.getInstance().sync();

			// we use about:blank after an intent (or similar) is fired
			if (url.equals("about:blank")) {
				// Clearing history after a blank page finishes stops the back key from stepping
				// through pages that came before it.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl pointing at the real page for Retry and
			// Refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url; // this will hold the last page loaded
			}

			// set loading flag
			loading = true;
			updateRefreshIcon();
		}

	}
	
	/**
	 * Handles storage quota requests and geolocation prompts from page content.
	 */
	final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the page's estimate, whatever the current quota is; an
			// estimate of 5,000,000 bytes gives 10,000,000.
			long newQuota = 2 * estimatedDatabaseSize;
			quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	        if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website734462.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website734462.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					// The third argument is false, so the grant is not remembered and later
					// requests prompt again.
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored first because the answer arrives later,
					// in the dialog listeners or in onRequestPermissionsResult.
					pendingCallback = callback;
					pendingOrigin = origin;
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website734462.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website734462.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK requests both location permissions with request code 1, which
								// onRequestPermissionsResult checks for. Cancel denies the page.
								// Any other button does nothing.
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Website734462.this,
												locationPermissions,
												1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
									default:
										// cancelled, nothing to do
								}
							}
						};
						// Dismissing the dialog by back or outside touch also denies, so the page
						// gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website734462.this);
						dialogBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener).create().show();
					} else {
						// we need to request the permission
						ActivityCompat.requestPermissions(Website734462.this,
								locationPermissions,
								1);
					}
				}
			} else {
				// geolocation disabled, deny the request
				callback.invoke(origin, false, false);
			}
		}
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityCode == -1)
        	activityCode = ActivityCodeProvider.getActivityCode(this);
        
		setToolbarTitle(R.string.Website734462_activity_title);

		// The cookie sync instance must exist before onResume, onPause and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);		
        
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			WebSettings webEngine = webView.getSettings();
			webEngine.setGeolocationEnabled(true);
		}
		
		// The clients are attached before any loadUrl below, so the first navigation already goes
		// through PageClient.
		webView.setWebViewClient(new PageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name under the app's data folder.
		webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later add mixed-content compatibility and accept third-party cookies for
		// this WebView.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in pinch zoom stays active while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first tries a view intent typed with the MIME type, then
		// IntentHelper.openUrl, and finally shows a toast if no app accepts either.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype); 
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        // Chooses what to load: an intent extra naming an asset page takes priority, then saved
        // state, then the start URL in the string resource.
        String pageToLoad = "";
        
		{
	        Intent incomingIntent = getIntent();
	        if (incomingIntent != null) {
	        	pageToLoad = incomingIntent.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE");
	        }
		}
		if (pageToLoad != null && !pageToLoad.equals("")) {
			String url = "file:///android_asset/Website734462" + pageToLoad;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Saved state is used only when no page extra was passed, so an explicit page wins
			// over a restored session.
			webView.restoreState(savedInstanceState);
		} else {
	    	webView.loadUrl(getString(R.string.Website734462_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Placement.contentAd;
		AdLoader.load();
    }

    /** Called when the activity is started. */
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /** Called before leaving the activity. */
    @Override
    public void onPause() {
        super.onPause();
		// Pausing also stops cookie sync and clears resumed, so load errors raised in the
		// background show no dialog.
		callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /** Called after pausing the activity. */
    @Override
    public void onResume() {
        super.onResume();
		// Resuming restarts cookie sync and sets resumed, so error dialogs can appear again.
		callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /** Called when stopping the activity. */
    @Override
    public void onStop() {
        super.onStop();
    }

    /** Called before removing the activity. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView can already be null here if the renderer died earlier.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is what onCreate passes to restoreState when the activity is recreated.
		if (webView != null)
			webView.saveState(outState);
    }

    /**
     * Expands the refresh action view while a page loads; it does nothing until the menu has been
     * created.
     */
    protected final void updateRefreshIcon() {
    	if (refreshItem != null)
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is built, so its expanded state is restored
		// here.
		if (loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Prefers currentUrl, so after an error has replaced the page with
					// about:blank, Refresh retries the failed page instead of reloading the blank
					// one.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first and leaves the activity only when the history
        // is empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	
		return getString(R.string.Website734462_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
	
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.Placement.contentAd;
		AdLoader.load();
	}

	
	/**
	 * These are the two permissions requested with code 1, both in the dialog path and in the
	 * direct request path.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	private GeolocationPermissions.Callback pendingCallback = null;
	
	private String pendingOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Results with another code, or with no pending geolocation prompt, are passed to the
		// superclass.
		if (requestCode != 1
				|| pendingCallback == null
				|| pendingOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// Grants only when the array is non-empty and every entry is granted; an empty array
			// from a cancelled request denies. For example, [GRANTED, DENIED] gives false.
			boolean isGranted = (grantResults.length > 0);
			if (isGranted) {
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						isGranted = false;
						break;
					}
				}
			}
			pendingCallback.invoke(pendingOrigin, isGranted, false);
			// Clearing the pending pair keeps a later result with code 1 from answering a prompt
			// that was already answered.
			pendingCallback = null;
			pendingOrigin = null;
		}
	}

	
    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
		// Uses the shared static checker with the key "material" to decide whether the parent
		// screen can be reached.
		return parentChecker.isReachable(this, "material");
    }
    
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

}
