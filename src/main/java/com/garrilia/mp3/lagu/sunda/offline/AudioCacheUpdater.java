package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache file other than the current one: SET_DOWNLOADED sets the
 * track (KEY) downloaded to PATH in the file AUDIO_CACHE_FILENAME, in its registered map if
 * AudioCacheService holds one, and writes the file. SAVED or ERROR carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.KEY");
        String path = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PATH");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(key);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, key);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(uri, path);
            map.setDownloaded(uri, true);
            map.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, key, map);
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
