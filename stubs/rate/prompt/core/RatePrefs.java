/*
 * Stand-in for the rate-prompt library's preferences, which no package registry serves: the
 * launch count and install date live in the shared preferences file the app reads.
 */
package rate.prompt.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePrefs {
    static final String PREF_FILE = "android_rate_pref_file";
    static final String LAUNCH_TIMES = "android_rate_launch_times";

    private RatePrefs() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return get(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return get(context).getInt(LAUNCH_TIMES, 0);
    }
}
