/*
 * Turns links into intents. Web links go to an outside viewer, mivorio links are mapped onto this
 * app's own activity classes, and sms links get the action that messaging apps expect.
 */
package com.mivorio.dev614087.app999044;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the screens and apps that links lead to.
 */
final class IntentHelper {

    /**
     * Opens the URL in an app that views it; throws ActivityNotFoundException if there is none.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link, mivorio://&lt;section class&gt;/&lt;page&gt;: the section's screen, given the
     * page (if any) as its NAVIGATION_PAGE. False if the app has no such screen.
     */
    static boolean openMivorioLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.isEmpty())
            intent.putExtra("com.mivorio.dev614087.app999044.NAVIGATION_PAGE", page);
        // A host that names no activity in the app is reported as false instead of crashing the
        // caller.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * A message intent for an sms: or smsto: link, in the form messaging apps take it: SENDTO
     * for smsto, VIEW for sms.
     */
    static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
