package com.mivorio.dev614087.app999044;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: shows no ad and leaves the container empty.
 */
public final class AdLoader {

    public static void loadAds(Activity activity, LinearLayout container, AdSettings.Placement placement) {
    }
}
