package com.garrilia.mp3.lagu.sunda.offline;

/**
 * The status of a live stream read from its server's status page (see LoadMetadataTask):
 * whether the stream is online, its listeners, its bitrate and the song playing now.
 * empty() stands for "no status" and is told apart by identity.
 */
final class ResolvedTrack {
	private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 when the server has a source streaming, 0 when not. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String currentSong;

	ResolvedTrack(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String currentSong) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	static ResolvedTrack empty() {
		return EMPTY;
	}

	/** The title of the song playing now, "" if the server gives none. */
	String getCurrentSong() {
		return currentSong;
	}
}
