/*
 * Checks the launch bookkeeping the application keeps in the "android_rate_pref_file" preferences.
 * Robolectric has already run onCreate once while building the application, so an install date is
 * stored and the count is 1. Calling onCreate again must keep that date and raise the count to 2.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void firstLaunchStoresInstallDateAndEachLaunchCounts() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE, the same file the application writes.
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(app.getApplicationContext(), AndromoApplication.getContext());

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }
}
