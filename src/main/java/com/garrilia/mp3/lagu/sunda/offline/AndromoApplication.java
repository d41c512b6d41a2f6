/*
 * Application subclass that keeps the process-wide application Context and Resources in static
 * fields during onCreate. It also starts the ad manager and sets up the rating prompt, storing the
 * install time and a launch counter in the rating preference file. getContext and
 * applyAnalyticsMode read the static context, so they only see a non-null value after onCreate has
 * run.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import rate.prompt.core.AppRater;
import rate.prompt.core.RatePrefs;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
	private static Context context;

	private static Resources resources;

	public static Context getContext() {
		return context;
	}

	/**
	 * Passing true stops analytics; passing false starts it with the stored application context.
	 */
	static void applyAnalyticsMode(final boolean optOut) {
		if (optOut) {
			AnalyticsUtils.stop();
		} else {
			AnalyticsUtils.start(context);
		}
	}

	@Override
	protected void attachBaseContext(final Context context) {
		super.attachBaseContext(context);
		// Installed in attachBaseContext so classes from secondary dex files can be loaded before
		// onCreate runs.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		// Stores the application context instead of an activity, so the static field cannot keep
		// an activity alive.
		context = getApplicationContext();
		AdManager.initialize();

		AppRater appRater = AppRater.getInstance(this);

		appRater.installDays = 1;
		appRater.launchTimes = 0;
		appRater.remindInterval = 1;

		appRater.dialogOptions.textResId = R.string.rate_popup_text;

		// Record the install date on first launch
		SharedPreferences prefs = appRater.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
		long installDate = prefs.getLong("android_rate_install_date", 0);
		// A stored value of 0 means the key is absent, so this is the first launch, and the
		// current time in milliseconds is saved.
		if (installDate == 0) {
			SharedPreferences.Editor prefsEditor = RatePrefs.getEditor(appRater.context);
			prefsEditor.putLong("android_rate_install_date", new Date().getTime());
			prefsEditor.apply();
		}

		// Count this launch
		int launchTimes = RatePrefs.getLaunchTimes(appRater.context);
		SharedPreferences.Editor launchEditor = RatePrefs.getEditor(appRater.context);
		// Increments on each process start, for example a stored 3 becomes 4; apply writes the
		// value asynchronously.
		launchEditor.putInt("android_rate_launch_times", launchTimes + 1);
		launchEditor.apply();
	}

}
