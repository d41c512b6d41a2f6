package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;

/**
 * Anonymous usage analytics switch. The analytics service itself is not part of this app; this
 * keeps whether it is running.
 */
final class AnalyticsUtils {
    private static Context context;

    private AnalyticsUtils() {
    }

    static void start(final Context appContext) {
        context = appContext;
    }

    static void stop() {
        context = null;
    }

    static boolean isEnabled() {
        return context != null;
    }
}
