/*
 * Drives Audio592756 from its track menu through each way of making a track the default ringtone,
 * notification or alarm sound, and checks what SetRingtoneService leaves behind. Screens open
 * through ScreenServices, which also runs SetRingtoneService because it is passed to the
 * constructor. The outcome is read from three places: the local broadcasts collected in received,
 * the media row and default URI in the content resolver, and the screen's toasts. Each test sets
 * the storage grant and the write-settings app op before making its choice.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification or alarm sound: Audio592756's track menu, its permission flows and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's action and extra names; each name is this string followed by a short
     * name such as RINGTONE_SET, ERROR or AUDIO_ITEM.
     */
    private static final String S = "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts caught, in arrival order; an empty list means the service
     * reported neither success nor failure.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };
    /**
     * Passing SetRingtoneService makes run() start it whenever the screen sends it an intent;
     * otherwise only AudioService and the playlist managers would run.
     */
    private final ScreenServices services = new ScreenServices(SetRingtoneService.class);

    @Before
    public void setUp() {
        // Storage is mounted for every test; nothingIsSetWithoutExternalStorage unmounts it after
        // the screen is open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Audio592756 open() {
        return services.open(Audio592756.class).get();
    }

    /** Long-presses the row and picks the menu entry. */
    private void choose(Audio592756 screen, int position, int titleId) {
        trackMenu(screen, position, app.getString(titleId));
        // Delivers any service the choice started, which is how SetRingtoneService runs in the
        // menu-driven tests.
        services.run();
    }

    /** Answers the screen's confirm dialog: checks its message and presses OK. */
    private void confirm(int messageId) {
        // The confirm dialog is the support library's AlertDialog, unlike the platform AlertDialog
        // the track menu uses, so this cast fails if the screen skipped the confirmation.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
    }

    /** Grants the storage permission the screen just asked for and hands it the result. */
    private void grantStorage(Audio592756 screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The shadow grant comes before the result, so any check the screen makes again sees the
        // permission held.
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        services.run();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for refusal; switching between the two modes decides whether the
        // screen first sends the user to the write-settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of the type is a media copy of the screen's second track, flagged for that type only. */
    private void assertSecondTrackIsTheDefault(int type, String flag, String directory) throws IOException {
        assertEquals(S + "RINGTONE_SET", received.get(received.size() - 1));
        ContentResolver resolver = app.getContentResolver();
        Uri media = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Byte-for-byte comparison: the media entry must hold a full copy of the bundled
        // song_2.mp3.
        assertArrayEquals(read(app.getAssets().open("Audio592756/song_2.mp3")), read(resolver.openInputStream(media)));
        try (Cursor row = resolver.query(media, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Second song", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals("audio/mpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            // A prefix test, so a trailing separator or subfolder after the standard directory is
            // accepted.
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(directory));
            for (String column : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
                // Exactly one flag column is 1 and the others are 0; for TYPE_ALARM with IS_ALARM
                // the row must read IS_RINGTONE 0, IS_NOTIFICATION 0, IS_ALARM 1.
                assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreenAndTheStoragePermission() throws IOException {
        // Write settings is refused before the screen opens, so choosing a ringtone must start
        // with the write-settings explanation.
        allowWriteSettings(false);
        Audio592756 screen = open();
        choose(screen, 1, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        allowWriteSettings(true);
        // The app op is allowed before the result arrives, as if the user had switched it on in
        // settings.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        services.run();
        // Nothing is set yet: the storage permission is still missing, so the screen must ask for
        // it next instead of starting the service.
        assertTrue(received.isEmpty());

        grantStorage(screen);
        assertSecondTrackIsTheDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationSoundAfterTheStorageRationale() throws IOException {
        // With the rationale flag on, the screen explains the storage request in a dialog before
        // asking for it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio592756 screen = open();
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        grantStorage(screen);
        assertSecondTrackIsTheDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void alarmSoundAtOnceWhenBothAreGranted() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        Audio592756 screen = open();
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        // The latest dialog is still the platform track menu, so no support-library confirm dialog
        // appeared.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // No permission was requested either: with storage already granted, the service runs
        // straight from the menu choice.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertSecondTrackIsTheDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void aLiveStreamIsRefused() throws IOException {
        // Overwrites the saved playlist file the screen loads with one track typed STREAM, so row
        // 0 is a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio592756/playlist_1032416_671315_592756", null);
        new Playlist.PlaylistLoader(expander.expand(new String[]{"http://127.0.0.1:1/live"}, new String[]{"Live radio"},
                new String[]{""}, new String[]{"STREAM"}).getPlaylist()).write(app, "Audio592756_playlist.json");
        shadowOf(app).grantPermissions(STORAGE);
        Audio592756 screen = open();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }

    @Test
    public void aRingtoneIsRefusedWithoutTelephony() {
        shadowOf(app).grantPermissions(STORAGE);
        Audio592756 screen = open();
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // The menu is built while a phone is present, so it still lists the ringtone entry after
        // the phone type changes.
        List<String> titles = trackMenu(screen, 1);
        // The phone goes while the menu is open.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone entry listed earlier is picked; telephony is checked again at the moment of
        // the choice, which ends in the toast.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(app.getString(R.string.audio_context_menu_ringtone)));
        services.run();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());

        // A menu built after the change no longer offers the ringtone, while the alarm sound
        // stays.
        assertFalse(trackMenu(screen, 1).contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(trackMenu(screen, 1).contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void nothingIsSetWithoutExternalStorage() {
        shadowOf(app).grantPermissions(STORAGE);
        Audio592756 screen = open();
        // Unmounted only after the screen is open, so it is the notification choice, not the
        // screen's start, that meets the missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no storage available", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }

    @Test
    public void aPermissionResultWithNoPendingTrackFindsNoPlaylistThenNoItem() {
        // A screen made again while the permission request was out has lost the pending track.
        Audio592756 screen = Robolectric.buildActivity(Audio592756.class).setup().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // No services have run yet, so the intents the screen started at creation are undelivered
        // and it has no playlist.
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, granted);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Delivering those intents gives the screen its playlist; the same result then fails one
        // step later, on the missing pending item.
        services.run();
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, granted);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedService() == null && received.isEmpty());
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // Runs the service directly, with no screen, on an intent naming an ASSET track that does
        // not exist in the Audio592756 folder.
        services.handle(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET))
                .putExtra(S + "AUDIO_FOLDER", "Audio592756")
                .putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // The failure is reported by an ERROR broadcast, which is the first one received.
        assertEquals(S + "ERROR", received.get(0));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No media row is left behind for the unreadable track, and the default alarm sound
            // stays unset.
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
