package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener {
    void setStatus(String uri, CacheItem.CacheItemState state);
}
