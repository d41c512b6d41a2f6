/*
 * Shows track info built only from the item: closes dialog 3, clears infoTask and
 * pendingTrackInfoItem, fills title and description from the item with other fields empty, then
 * opens dialog 2 scrolled to the top.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class Audio592839_TrackInfoFallbackRunnable implements Runnable {
	final Audio592839 owner;
	final AudioItem item;

	Audio592839_TrackInfoFallbackRunnable(final Audio592839 activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
