/*
 * Tests Audio592839, which opens from position 3 on the home screen. It checks the list, playback
 * of a tapped row, and the playlist JSON saved among the app's files. Track info is built from
 * tags supplied by Robolectric's retriever shadow, and an item whose asset is not packaged falls
 * back to its own fields. "Set as ringtone" must request WRITE_EXTERNAL_STORAGE and, once that is
 * granted, start SetRingtoneService with the track, its folder and the ringtone type as extras.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.row;
import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Audio592839 opened from the home screen, with AudioService and its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio592839Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenServices services = new ScreenServices();
    private final ServiceController<AudioService> audio = services.audio;

    /** Taps "Kacapi Suling" on the home screen and opens the screen it starts. */
    private Audio592839 open() {
        return services.openFromHome(Audio592839.class, 3).get();
    }

    @Test
    public void opensFromHomeWithItsPlaylistAndPlaysTheTrackTapped() {
        Audio592839 screen = open();
        assertEquals("Kacapi Suling", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Second song", ((TextView) row(screen, 1).findViewById(R.id.track_name)).getText());

        row(screen, 1).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Audio592839/playlist_1032416_671315_592839", audio.get().getPlaylist().id);
        assertEquals("Second song", ((TextView) screen.findViewById(R.id.track_title)).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // fileList() lists the app's private files, where the screen writes its playlist on
        // opening.
        assertTrue(Arrays.asList(app.fileList()).contains("Audio592839_playlist.json"));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledFileOrTheItemsOwnFieldsForAMissingOne() throws Exception {
        // Every descriptor the screen opens reads as one data source, whose tags the retriever shadow holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        DataSource track = DataSource.toDataSource("bundled track");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kacapi Trio");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        // Written before opening, this two-item playlist is what the screen shows. song_3.mp3
        // reads as "bundled track" through the transform, while tokecang.mp3 has no asset behind
        // it; the third array gives each item's description.
        Playlist saved = new Playlist.PlaylistExpander("Audio592839/playlist_1032416_671315_592839", null)
                .expand(new String[]{"song_3.mp3", "tokecang.mp3"}, new String[]{"Third song", "Tokecang"},
                        new String[]{"Two seconds of silence.", "Not bundled"}, new String[]{"ASSET", "ASSET"}).getPlaylist();
        new Playlist.PlaylistLoader(saved).write(app, "Audio592839_playlist.json");
        Audio592839 screen = open();

        trackMenu(screen, 0, "Track info");
        screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Third song", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Kacapi Trio", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("1978", ((TextView) info.findViewById(R.id.year_text)).getText());
        // No album tag was added for the data source, so the album row is hidden rather than shown
        // empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Two seconds of silence.", ((TextView) info.findViewById(R.id.description_text)).getText());
        // The screen clears infoTask once the lookup has delivered its result.
        assertNull(screen.infoTask);

        // Robolectric prepares a dialog only when it creates it, so the fields tell what shows now.
        trackMenu(screen, 1, "Track info");
        // No task is awaited here: only the looper is idled before the screen's fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        // For the missing asset, the title and description come from the playlist item, and
        // artist, album and year are empty strings.
        assertEquals(Arrays.asList("Tokecang", "", "", "", "Not bundled"), Arrays.asList(screen.trackInfoTitle,
                screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear, screen.trackInfoDescription));
    }

    @Test
    public void setAsRingtoneAsksForStorageThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio592839 screen = open();

        trackMenu(screen, 1, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granting through the application shadow first makes later permission checks agree with
        // the GRANTED result passed in by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is read back from the screen's own last request, so the callback
        // matches what the screen asked for.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Each extra key is the service's full class name followed by a dot and the field name.
        String extra = "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.";
        assertEquals("Second song", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio592839", set.getStringExtra(extra + "AUDIO_FOLDER"));
        // The default 0 differs from TYPE_RINGTONE, which is 1, so a missing extra fails this
        // check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
    }
}
