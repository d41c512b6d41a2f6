package com.garrilia.mp3.lagu.sunda.offline;

/**
 * The audio cache as its clients see it. AudioCacheService is the one implementation; the screens
 * that bind to it call its methods on the service itself.
 */
public interface AudioCacheApi {
}
