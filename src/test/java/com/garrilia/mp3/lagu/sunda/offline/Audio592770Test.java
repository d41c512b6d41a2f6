package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The Audio592770 screen with AudioService and its own PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio592770Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    /** Delivers the intents the app sent to its services until all is quiet. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(Audio592770_PlaylistManager.class.getName())) {
                ServiceController<? extends IntentService> manager =
                        Robolectric.buildService(Audio592770_PlaylistManager.class).create();
                manager.withIntent(intent).startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio592770 open() {
        Audio592770 screen = Robolectric.buildActivity(Audio592770.class).setup().get();
        runServices();
        return screen;
    }

    private static View row(Audio592770 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsPlaylistAndATappedTrackPlays() {
        Audio592770 screen = open();
        assertEquals("Pop Sunda", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio592770_playlist.json").exists());

        row(screen, 1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Second song", audio.get().getCurrentItem().title);
        assertEquals("Second song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoFromTheTrackMenuShowsTheBundledTracksInfo() throws Exception {
        Audio592770 screen = open();
        row(screen, 1).performLongClick();
        AlertDialog trackMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = trackMenu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Track info".equals(((MenuItem) items.getItem(i)).getTitle().toString()))
                shadowOf(trackMenu).clickOnItem(i);
        }
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Second song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One and a half seconds of silence.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
