/*
 * Helpers that read values out of the current theme, returning a given fallback when the theme
 * does not define the attribute.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: a theme that an attribute points at, and the colours of a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme (style) resource that the attribute holds in the context's theme, or 0 if none.
     */
    public static int getThemeResId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the attribute's own reference is returned rather than the style
        // it points to; any value that is not a reference gives 0.
        if (context.getTheme().resolveAttribute(attrRes, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            // For a reference value, data holds the resource id.
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Wraps the context in the given theme, so attribute lookups through the result see that
        // theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themedContext) {
        // Falls back to opaque black when the theme defines no primary text colour.
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getSecondaryColor(Context themedContext, int fallbackColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * The colour that a colour attribute holds in the context's theme (0 if none).
     */
    public static int getColor(Context context, int attrRes) {
        return getColor(context, attrRes, 0);
    }

    private static int getColor(Context context, int attrRes, int fallbackColor) {
        // Resolves against the context's theme, so pass a themed context to read another theme's
        // colours.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});
        int color = a.getColor(0, fallbackColor);
        // The TypedArray is returned to its pool right after the one colour is read, and must not
        // be used afterwards.
        a.recycle();
        return color;
    }
}
