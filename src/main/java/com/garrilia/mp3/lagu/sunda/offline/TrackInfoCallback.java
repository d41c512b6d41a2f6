package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Receives the tags AssetLoadTask or RemoteMetadataTask read from an audio file, on the main
 * thread; null when the file could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
