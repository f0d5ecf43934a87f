/*
 * Parameterized Robolectric tests for the Website screens, each loaded by its simple class name
 * and run as a MivorioActivity. The screen name also forms the asset folder path and the title
 * string resource name. Each test builds a fresh activity through an ActivityController and finds
 * its WebView by the webView1 id. It then calls the WebViewClient, WebChromeClient or download
 * listener that the screen installed. Results are read through Robolectric shadows: loaded URLs,
 * started intents, toasts and dialogs.
 */
package com.mivorio.dev459376.app973202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The seven Website screens share their paths: each job is tested once over the seven classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteScreensTest {

    /**
     * The {0} display name labels each run with its screen. A new screen needs its name added
     * here, plus a matching asset folder and title string, as opensOnItsPage checks.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Website734457"}, {"Website734458"}, {"Website734459"}, {"Website734460"},
                {"Website734461"}, {"Website734462"}, {"Website734463"}});
    }

    /**
     * Simple class name of the screen under test; every run gets its own instance holding one
     * name.
     */
    private final String name;

    public WebsiteScreensTest(String name) {
        this.name = name;
    }

    /**
     * Class.forName loads the screen from this package by its simple name. The cast is unchecked,
     * so a name that is not a MivorioActivity is not caught here.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends MivorioActivity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends MivorioActivity> type =
                (Class<? extends MivorioActivity>) Class.forName("com.mivorio.dev459376.app973202." + name);
        return Robolectric.buildActivity(type, intent);
    }

    private MivorioActivity start() throws ClassNotFoundException {
        // setup runs create, start and resume, so the returned screen has already loaded its first
        // page.
        return controller(null).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * The shadow exposes the client the screen installed, so tests call its callbacks directly
     * instead of loading real pages.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static MenuItem refreshItem(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Idling the main looper runs any queued main-thread work before the refresh item is
        // looked up in the toolbar menu.
        ShadowLooper.idleMainLooper();
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensOnItsPage() throws Exception {
        MivorioActivity activity = start();
        // A fresh screen loads index.html from its own asset folder, and its toolbar title comes
        // from the string named after the screen plus _activity_title.
        assertEquals("file:///android_asset/" + name + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName())),
                toolbar.getTitle().toString());
        // Opening the asset proves the file is packaged; open throws if it is missing, and the
        // stream is closed at once.
        activity.getAssets().open(name + "/index.html").close();
    }

    @Test
    public void routedLinksLeaveTheWebViewForTheMatchingIntent() throws Exception {
        MivorioActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = client(activity);
        // Each row holds the link, the expected intent action and the expected data URI.
        String[][] cases = {
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Main", Intent.ACTION_VIEW, "geo:0,0?q=Main"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] c : cases) {
            // True means the client took the link and the WebView did not load it. Each started
            // intent is popped from the shadow's queue, so every row checks only its own intent.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            // The data is compared by parts: tel:+15550100, for example, must arrive with scheme
            // tel and scheme-specific part +15550100.
            assertEquals(Uri.parse(c[2]).getScheme(), started.getData().getScheme());
            assertEquals(Uri.parse(c[2]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
        // An app link opens the screen it names, on the page its path names.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website734458/index.html"));
        Intent appLink = shadowOf(activity).getNextStartedActivity();
        // The link's host picks the target class and its path becomes the NAVIGATION_PAGE extra.
        assertEquals(Website734458.class.getName(), appLink.getComponent().getClassName());
        assertEquals("/index.html", appLink.getStringExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE"));
        // A plain web link stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        // Null confirms that no intent was queued for the plain web link.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no app to take a link, the screen says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "mailto:a@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "geo:0,0");
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "market://details?id=x");
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // An sms link with no handler gets the generic message rather than one of its own.
        client.shouldOverrideUrlLoading(webView, "sms:123");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // An app link naming an unknown screen shows failed_to_open_url, formatted with that host.
        client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/index.html");
        assertEquals(activity.getString(R.string.failed_to_open_url, "NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageLoadBlanksTheViewAndRetryReloads() throws Exception {
        // The controller is kept so the screen can be paused later in the test.
        ActivityController<? extends MivorioActivity> controller = controller(null).setup();
        MivorioActivity activity = controller.get();
        WebView webView = webView(activity);
        WebViewClient client = client(activity);
        String page = "https://example.com/page";
        // onPageStarted comes first so the following error for the same URL counts as the page's
        // own failure.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        // The failed page is replaced by about:blank, and an alert dialog offers a retry through
        // its positive button.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before the reloaded URL is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // A failure of another URL is ignored, and no dialog opens while the screen is paused.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/image.png");
        // An error for a different URL, such as an image, leaves the last loaded URL unchanged.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        controller.pause();
        Dialog before = ShadowDialog.getLatestDialog();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // While paused, the page failure still blanks the view, but the latest dialog is the same
        // object as before, so none opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshReloadsThePageWithTheSpinnerWhileLoading() throws Exception {
        MivorioActivity activity = start();
        WebView webView = webView(activity);
        MenuItem refresh = refreshItem(activity);
        assertNotNull(refresh);
        String page = "https://example.com/page";
        client(activity).onPageStarted(webView, page, null);
        // The refresh item's action view is expanded while a page loads and collapses once that
        // page finishes.
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(webView, page);
        assertFalse(refresh.isActionViewExpanded());

        // The view first moves to about:blank, so refresh must load the last started page rather
        // than the current URL.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() throws Exception {
        MivorioActivity activity = start();
        WebView webView = webView(activity);
        // Once the shadow reports history to go back to, one back press must call goBack once and
        // leave the activity running.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererDiedDoesNotReachTheGoneView() throws Exception {
        MivorioActivity activity = start();
        // Returning true reports the renderer crash as handled. The back press that follows must
        // not throw, which is all this test checks.
        assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadGoesToAViewer() throws Exception {
        MivorioActivity activity = start();
        // The download listener must start an ACTION_VIEW intent carrying the URL and the reported
        // MIME type.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://example.com/a.pdf", "agent", "attachment", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://example.com/a.pdf"), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void geolocationPromptIsDeniedAtOnceAndNotRemembered() throws Exception {
        MivorioActivity activity = start();
        Object[] answer = new Object[3];
        // The callback stores its three arguments so they can be asserted after the prompt
        // returns.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = origin;
            answer[1] = allow;
            answer[2] = retain;
        };
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // The answer is given during the prompt call itself: the same origin, allow false and
        // retain false.
        assertEquals("https://example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }

    @Test
    public void navigationPageExtraOpensThatPageOfTheAssetFolder() throws Exception {
        // Same extra key that app links carry; the path /index.html resolves inside the screen's
        // own asset folder.
        Intent intent = new Intent().putExtra("com.mivorio.dev459376.app973202.NAVIGATION_PAGE", "/index.html");
        MivorioActivity activity = controller(intent).setup().get();
        assertEquals("file:///android_asset/" + name + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        ActivityController<? extends MivorioActivity> controller = controller(null).setup();
        // A second history entry on top of the first page lets the restored state be told apart
        // from a fresh load.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/second");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved Bundle is handed to a new activity from a new controller, and its WebView's
        // current history item must be the pushed URL.
        MivorioActivity restored = controller(null).setup(state).get();
        assertEquals("https://example.com/second", webView(restored).copyBackForwardList().getCurrentItem().getUrl());
    }
}
