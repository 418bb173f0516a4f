/*
 * Static helpers over Android themes. Lookups go through resolveAttribute or
 * obtainStyledAttributes, and the colour getters share getColor, which returns the given default
 * when the attribute holds no colour.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads resource ids and colours from themes.
 */
final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme applied over it.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; force true lets the applied
        // style override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        // -1 is returned when the theme has no primary text colour; resolveColor uses the same
        // fallback.
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is given back even when reading it throws.
            a.recycle();
        }
    }
}
