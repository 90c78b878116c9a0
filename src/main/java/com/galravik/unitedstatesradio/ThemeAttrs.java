package com.galravik.unitedstatesradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's accent color, or the fallback when it has none. */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        }
        finally {
            array.recycle();
        }
    }
}
