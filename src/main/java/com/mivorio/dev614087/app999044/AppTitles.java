/*
 * Picks one title from R.array.app_titles by position, with position 0 as the fallback for any
 * index outside the array.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;

/**
 * The app's titles, one per theme, from R.array.app_titles; the first is the default.
 */
public final class AppTitles {

    private AppTitles() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The title at the index, or the default title for an index the array does not have.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.app_titles);
        // With three titles, index 5 and index -1 both read titles[0], because getDefaultIndex
        // always returns 0.
        return titles[index >= 0 && index < titles.length ? index : getDefaultIndex(context)];
    }
}
