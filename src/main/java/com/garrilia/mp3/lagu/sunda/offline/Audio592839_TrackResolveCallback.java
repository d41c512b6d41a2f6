/*
 * Passes a resolved track to the owner's showTrackInfo along with the item given at construction.
 * Only ERROR_NO_STATUS and ERROR_UNREADABLE failures record the url in lastBadHtml; other error
 * codes are ignored.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class Audio592839_TrackResolveCallback implements LoadMetadataTask.ResolveCallback {
	final Audio592839 owner;
	final AudioItem item;

	Audio592839_TrackResolveCallback(final Audio592839 activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResolveError(final String url, final int errorCode) {
		if (errorCode == LoadMetadataTask.ERROR_NO_STATUS || errorCode == LoadMetadataTask.ERROR_UNREADABLE) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResolved(final ResolvedTrack track) {
		owner.showTrackInfo(item, track);
	}
}
