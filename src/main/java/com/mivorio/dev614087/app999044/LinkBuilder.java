/*
 * Static helpers that produce Uris for other apps: a tel: Uri from a number, a copy of a Uri, and
 * the target of an intent: Uri.
 */
package com.mivorio.dev614087.app999044;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the links handed to other apps. The int code the callers pass with each kind of link is
 * read by nothing here.
 */
final class LinkBuilder {

    /**
     * A tel: link for the number, encoded.
     */
    static Uri fromNumber(String phoneNumber, int code) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /**
     * A fresh copy of the link.
     */
    static Uri rebuild(Uri uri, int code) {
        return uri.buildUpon().build();
    }

    /**
     * The link an outside app takes: the data of an intent: link, else the link itself.
     */
    static Uri toAppUri(Uri uri) throws URISyntaxException {
        // Intent.parseUri throws URISyntaxException for a malformed intent: link, and getData is
        // null when the link names no data.
        if ("intent".equals(uri.getScheme()))
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        return uri;
    }
}
