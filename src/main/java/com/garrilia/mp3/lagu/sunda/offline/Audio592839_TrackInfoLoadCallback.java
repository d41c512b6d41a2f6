/*
 * Receives a TrackInfo result for one item: closes dialog 3, clears infoTask and
 * pendingTrackInfoItem, and fills the owner's track-info fields before opening dialog 2. Title and
 * description always come from the item; artist, album and year come from trackInfo, or become
 * empty strings when it is null.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class Audio592839_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio592839 owner;
	final AudioItem item;

	Audio592839_TrackInfoLoadCallback(final Audio592839 activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
