package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource an attribute of the theme points to, or 0 when the theme does not set it. */
    static int getAttrResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: what controls drawn on that theme are coloured with. */
    static int getForegroundColor(final Context themedContext) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /** The active colour dimmed by the theme's disabled alpha, for controls that are off. */
    static int getInactiveColor(final Context themedContext, final int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha = values.getFloat(0, 0.5f);
        values.recycle();
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
