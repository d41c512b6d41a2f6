package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound, one intent at a time: copies it
 * to the public folder of that sound type, registers the copy as audio media and sets it. Reports
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            AudioItem item = intent.getParcelableExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_TYPE", 0);
            String directory = getDirectory(type);
            Uri media = addToMediaStore(item, open(item, folder), directory, type);
            if (media != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, media);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            // No item, an unknown type, a track that cannot be read or a refused write: reported as ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(set ? "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET"
                : "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The shared folder for the sound type; only the three RingtoneManager types are accepted. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A bundled track is read from the assets folder of its playlist; a remote one from its copy in
     * the audio cache when there is one, else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the shared folder and registers the copy as audio media flagged for the
     * sound type. From API 29 the media store makes the file and the track is written through it;
     * before, the file is written in the folder and its path registered, replacing an earlier row of
     * the same path.
     */
    private Uri addToMediaStore(AudioItem item, InputStream in, String directory, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri media;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            media = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, resolver.openOutputStream(media));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            media = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return media;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
