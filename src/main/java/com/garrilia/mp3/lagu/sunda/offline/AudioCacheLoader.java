/*
 * Runs on the IntentService worker thread: onHandleIntent takes the FILENAME extra, parses that
 * private file through read and registers the result with AudioCacheService before broadcasting
 * the outcome. AudioCacheUpdater also calls read directly and treats FileNotFoundException as an
 * empty map.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers the map with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FILENAME");
        String action;
        try {
            // Registration happens only when read returns; a failed read leaves whatever is
            // registered under the key unchanged.
            AudioCacheService.registerCacheMap(key, read(this, key));
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.garrilia.mp3.lagu.sunda.offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the cache file written by AudioCacheSaver.write: a JSON object with one entry per
     * track uri.
     */
    static AudioCacheMap read(Context context, String key) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the stream even when reading fails; the text is decoded as
        // UTF-8, as AudioCacheSaver.write encodes it.
        try (Reader reader = new InputStreamReader(context.openFileInput(key), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(text.toString());
        // The new map's statusListener is null, so the setStatus calls below notify no one.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject item = json.getJSONObject(uri);
            // A missing field makes the getters throw JSONException, which ends in ERROR; an
            // unknown state name makes valueOf throw IllegalArgumentException instead.
            map.setStatus(uri, CacheItem.CacheItemState.valueOf(item.getString("state")));
            map.setDownloaded(uri, item.getBoolean("downloaded"));
            // setPath keeps only the last name segment, so a stored "a/b.mp3" becomes "b.mp3".
            map.setPath(uri, item.getString("fileName"));
            map.setProgress(uri, item.getInt("progress"));
        }
        return map;
    }
}
