package com.mivorio.dev614087.app999044;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: it shows no ad. The screens call it where ads would load, and the
 * ad container stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
