package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getColorFromAttr(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
