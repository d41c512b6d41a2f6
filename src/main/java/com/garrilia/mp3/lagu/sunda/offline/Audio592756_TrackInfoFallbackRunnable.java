/*
 * Runnable that closes the loading dialog, stops the spinner and refreshes the playlist. It then
 * fills the owner's track info fields with only the track's title and description, clearing
 * artist, album, year and shoutcast, and opens the track info dialog scrolled to the top.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class Audio592756_TrackInfoFallbackRunnable implements Runnable {
	final Audio592756 owner;
	final AudioItem track;

	Audio592756_TrackInfoFallbackRunnable(final Audio592756 audio, final AudioItem audioItem) {
		super();
		owner = audio;
		track = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio592756.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshSpinner();
		owner.refreshPlaylistView();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio592756.DIALOG_TRACK_INFO);
	}
}
