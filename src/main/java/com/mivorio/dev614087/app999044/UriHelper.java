/*
 * Static checks on android Uri values. They sort a link into the app's own scheme or a web scheme,
 * and build the short text a screen shows for it.
 */
package com.mivorio.dev614087.app999044;

import android.net.Uri;

/**
 * Reads links: which kind they are and the text to show for them.
 */
final class UriHelper {

    /**
     * The app's own links: mivorio://&lt;section class&gt;/&lt;page&gt; (see IntentHelper.openMivorioLink).
     */
    static boolean isMivorioLink(Uri uri) {
        // The scheme must match exactly, so "MIVORIO" is not counted. A Uri with no scheme gives
        // null here and so returns false.
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebLink(Uri uri) {
        // Unlike the check above, case is ignored here, so "HTTPS" counts. A null scheme makes
        // both comparisons false.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The address of an opaque link (the number of tel:, the address of mailto:), else the whole link.
     */
    static String getDisplayText(Uri uri) {
        return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
    }

    /**
     * A web link's display text without its scheme and trailing slash.
     */
    static String formatDisplayText(String text) {
        int start = text.indexOf("://");
        if (start >= 0)
            text = text.substring(start + 3);
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The decoded number of a tel: link.
     */
    static String getPhoneNumber(Uri uri) {
        // Gives the same part that getDisplayText shows for a tel: link.
        return uri.getSchemeSpecificPart();
    }
}
