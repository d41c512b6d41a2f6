package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String S = "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };
    private ServiceController<SetRingtoneService> service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts SetRingtoneService with the extras the screens send and waits for its broadcast. */
    private String setSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", folder)
                .putExtra(S + "RINGTONE_TYPE", type);
        if (service == null) {
            service = Robolectric.buildService(SetRingtoneService.class, intent).create();
        }
        int before = received.size();
        service.withIntent(intent).startCommand(0, before + 1);
        long deadline = System.currentTimeMillis() + 20000;
        while (received.size() == before) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get(before);
    }

    @Test
    public void eachTypeCopiesTheTrackRegistersItAndMakesItTheDefault() throws Exception {
        AudioItem item = new AudioItem("song_2.mp3", "Song Two", "", AudioItem.TrackType.ASSET);
        byte[] asset = read(app.getAssets().open("Audio592756/song_2.mp3"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            assertEquals(S + "RINGTONE_SET", setSound(item, "Audio592756", types[i]));

            Uri media = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(asset, read(resolver.openInputStream(media)));
            try (Cursor row = resolver.query(media, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Song Two", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals("audio/mpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                for (int f = 0; f < flags.length; f++) {
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() throws Exception {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals(S + "ERROR", setSound(item, "Audio592756", RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
