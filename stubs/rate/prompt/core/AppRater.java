/*
 * Stand-in for the rate-prompt library's AppRater, which no package registry serves: only the
 * members the app calls. Its settings are read by the app; the counts it keeps are in RatePrefs.
 */
package rate.prompt.core;

import android.content.Context;

public class AppRater {
    public final Context context;

    public final DialogOptions dialogOptions = new DialogOptions();

    /** Days after install before the prompt may show. */
    public int installDays;

    /** Launches before the prompt may show. */
    public int launchTimes;

    /** Days before the prompt shows again after "remind me later". */
    public int remindInterval;

    private AppRater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppRater getInstance(Context context) {
        return new AppRater(context);
    }

    public static class DialogOptions {
        /** The prompt's message. */
        public int textResId;
    }
}
