/*
 * Starts the home screen under Robolectric and checks its list of four entries. Tapping the entry
 * at position 2 must start the Audio592811 screen, and the about menu item must start
 * AndromoAboutActivity.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheAudioScreensAndOpensTheOneTappedOrAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Degung Instrumental", list.getAdapter().getItem(2));

        // The click goes through the list's item-click listener with a null view. Position and id
        // are both 2, the Degung Instrumental entry checked just above.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.garrilia.mp3.lagu.sunda.offline.Audio592811",
                started.getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
