/*
 * Checks the about screen under Robolectric. One test builds it through the full activity
 * lifecycle, reads its action bar title and four text rows, and finds the analytics notice gone;
 * selecting the home item must then finish the activity. The other test starts analytics first, so
 * the notice must be visible.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
    /**
     * Turns a TextView's CharSequence into a String so that assertEquals can compare it with a
     * literal.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionDeveloperBuildAndCopyrightAndUpCloses() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Lagu Sunda Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build version 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // RoboMenuItem stands in for the action bar's up arrow, which Android reports with the id
        // android.R.id.home.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeShowsWhileAnalyticsRun() {
        // Analytics are stopped in the finally block even when the assertion fails, so the started
        // state does not outlast this test.
        AnalyticsUtils.start(RuntimeEnvironment.getApplication());
        try {
            AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
            assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        } finally {
            AnalyticsUtils.stop();
        }
    }
}
