package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Fills the track info fields and shows the track info dialog after the info lookup finishes.
 */
final class Audio592756_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio592756 owner;
	final AudioItem track;

	Audio592756_TrackInfoLoadCallback(final Audio592756 audio, final AudioItem audioItem) {
		super();
		owner = audio;
		track = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The loading dialog is removed first so the info dialog does not stack on top of it.
		owner.removeDialog(Audio592756.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshSpinner();
		owner.trackInfoTitle = track.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		// The flag has to be set before refreshPlaylistView so the refresh sees that track info is
		// showing.
		owner.showingTrackInfo = true;
		owner.refreshPlaylistView();
		owner.showDialog(Audio592756.DIALOG_TRACK_INFO);
	}
}
