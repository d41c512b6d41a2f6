package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file: a CacheItem for each track uri. Records are made on the
 * first change for a uri. Workers (saver, updater) read and write maps off the main thread, so the
 * records are kept in a concurrent map.
 */
public class AudioCacheMap {
    interface CacheMapListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /** The map that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheMapListener listener;
    /** Told of every state change; AudioCacheService broadcasts it. */
    StatusListener statusListener;

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The record for the uri, or an empty one when the uri is not tracked. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /** The full path of the uri's file in the cache folder, or "" when it has none. */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheItemState state) {
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.setStatus(uri, state);
            }
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /** The file is kept by its name in the cache folder, so records outlive a move of that folder. */
    public void setPath(String uri, String path) {
        obtain(uri).fileName = new File(path).getName();
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** The records of the other map are copied in and take the place of this map's records for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem item = new CacheItem();
            item.state = from.state;
            item.downloaded = from.downloaded;
            item.fileName = from.fileName;
            item.progress = from.progress;
            items.put(entry.getKey(), item);
        }
    }

    /** The folder downloaded tracks go to: "audio" in the app's external cache folder. */
    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        return new File(context.getExternalCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the uri's track: the file name the uri suggests, prefixed by
     * the uri's hash so that tracks of the same name from different places do not meet.
     */
    public String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }
}
