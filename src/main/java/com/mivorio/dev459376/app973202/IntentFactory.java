/*
 * Builds the Uri handed to another app for a link: a tel: Uri from a number, a link unchanged, or
 * the data of an intent: link.
 */
package com.mivorio.dev459376.app973202;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the Uri that a screen hands to another app for a link it does not load itself.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The tel: Uri that dials the number.
     */
    public static Uri buildUri(String number, int origin) {
        // The origin argument is not used; Uri.fromParts encodes the number as the scheme-specific
        // part.
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link itself, which the other app takes as it is.
     */
    public static Uri buildUri(Uri uri, int origin) {
        return uri;
    }

    /**
     * For an intent: link, the data it carries; any other link as it is.
     */
    public static Uri toWebUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // Parses the link with URI_INTENT_SCHEME and returns the intent's data, which is null
            // when it has none. Bad syntax throws URISyntaxException.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
