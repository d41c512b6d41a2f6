package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;

/**
 * The name the audio screens say is playing when they have no track to name ("Listening to ...").
 * The source is a string resource; by default the app's own label.
 */
final class SettingsDefaults {
    private SettingsDefaults() {
    }

    /** The string resource of the default source: the application's label. */
    static int defaultSourceIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getBrandName(Context context, int sourceResId) {
        return context.getString(sourceResId);
    }
}
