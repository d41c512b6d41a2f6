package com.garrilia.mp3.lagu.sunda.offline;

/**
 * What the audio cache knows about one track, keyed by the track's uri in an AudioCacheMap.
 */
public class CacheItem {
    /** The state shown for the track: its download and, while it plays, its playback. */
    public CacheItemState state = CacheItemState.NONE;
    /** True when the file at fileName holds the whole track. */
    public boolean downloaded;
    /** Name of the track's file in the cache folder, or "" before one is assigned. */
    public String fileName = "";
    /** Saved playback position in milliseconds. */
    public int progress;

    /** An item for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }
}
