/*
 * Classifies a Uri by its scheme and derives the short names that messages show for it.
 */
package com.mivorio.dev459376.app973202;

import android.net.Uri;

/**
 * Tells the kinds of link a page holds apart, and names them for messages.
 */
public final class UrlHelper {

    /** The scheme of links into this app's own screens: mivorio://ScreenClass/page.html. */
    public static final String APP_LINK_SCHEME = "mivorio";

    private UrlHelper() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        // The comparison is case-sensitive, so only lowercase http and https match.
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * The number a tel: link dials.
     */
    public static String getNumber(Uri uri) {
        // For tel:5550100 this gives 5550100.
        return uri.getSchemeSpecificPart();
    }

    /**
     * The link's host where it has one, else the whole link.
     */
    public static String getDisplayName(Uri uri) {
        // A link without a host, such as a mailto: address, is shown whole.
        return uri.getHost() != null ? uri.getHost() : uri.toString();
    }

    /**
     * A host name without its leading "www.".
     */
    public static String formatDisplayName(String name) {
        return name.startsWith("www.") ? name.substring(4) : name;
    }
}
