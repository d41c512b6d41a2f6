package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file in
 * the app's files and broadcasts SAVED, or ERROR; CANCELLED when no map is registered under the
 * name any more.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, savingNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String action;
        if (map == null) {
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(this, key, map);
                action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification shown while a cache file is written, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Writes the map as a JSON object with one entry per track uri. */
    static void write(Context context, String key, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("state", item.state.name());
            value.put("downloaded", item.downloaded);
            value.put("fileName", item.fileName);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(key, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(json.toString());
        }
    }
}
