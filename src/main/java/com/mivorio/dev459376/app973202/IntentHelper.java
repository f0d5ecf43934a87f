/*
 * Turns links into Intents. createIntent picks the action by scheme, and openAppLink maps an app
 * link to one of the app's own activities. openUrl views a URL in another app.
 */
package com.mivorio.dev459376.app973202;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Makes and starts the Intents for links that leave the screen.
 */
public final class IntentHelper {

    /** The extra that names the page of a screen's asset folder to open. */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev459376.app973202.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * An sms: or smsto: link composes a message; any other link is viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // SENDTO for sms and smsto; every other scheme, null included, gets VIEW.
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens the app's screen that an app link names by its host, on the page that its path names.
     * False when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        // The host names an activity class in the app's package: a host of "Foo" targets the
        // package name followed by ".Foo".
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        // A path of "/" or an empty path carries no page; "/help.html" is passed whole, slash
        // included.
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Views the URL in another app; throws ActivityNotFoundException when none takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
