/*
 * Resolve callback bound to one track. On success it passes the track and the result to
 * showTrackInfo. On error, only ERROR_NO_STATUS or ERROR_UNREADABLE store the external id in
 * lastBadHtml; other errors are ignored and nothing is shown.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class Audio592756_TrackResolveCallback implements LoadMetadataTask.ResolveCallback {
	final Audio592756 owner;
	final AudioItem track;

	Audio592756_TrackResolveCallback(final Audio592756 audio, final AudioItem audioItem) {
		super();
		owner = audio;
		track = audioItem;
	}

	@Override
	public final void onResolved(final ResolvedTrack result) {
		owner.showTrackInfo(track, result);
	}

	@Override
	public final void onResolveError(final String externalId, final int errorId) {
		if ((errorId == LoadMetadataTask.ERROR_NO_STATUS) || (errorId == LoadMetadataTask.ERROR_UNREADABLE)) {
			owner.lastBadHtml = externalId;
		}
	}
}
