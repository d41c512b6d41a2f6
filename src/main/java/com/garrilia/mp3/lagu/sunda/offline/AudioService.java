package com.garrilia.mp3.lagu.sunda.offline;

/**
 * The playback service. This part holds only the hooks the PlaylistManagers call.
 */
public class AudioService {

	/** The playlist a PlaylistManager last handed over. */
	static volatile Playlist managedPlaylist;

	/** A PlaylistManager loaded this playlist from its file, before it broadcasts PLAYLIST_LOADED. */
	static void onPlaylistLoaded(final Playlist playlist) {
		managedPlaylist = playlist;
	}

	/**
	 * A PlaylistManager expanded this (collapsed) playlist, before it broadcasts PLAYLIST_EXPANDED; the
	 * expanded one is then the manager's current playlist.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		managedPlaylist = playlist;
	}
}
