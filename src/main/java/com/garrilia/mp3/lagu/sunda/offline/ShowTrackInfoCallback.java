package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Callback for loading track info: replaces dialog 3 with the track info
 * dialog (2), filled from the loaded info if there is any.
 */

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Audio592770 activity;
	final AudioItem item;

	ShowTrackInfoCallback(final Audio592770 activity,
			final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open at the same
		// time.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (null != info)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else
		{
			// Without loaded info, the fields are set to empty strings instead of keeping values
			// from the track shown before.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The stream section is always cleared, even when info is present.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		// The dialog is shown last; onPrepareDialog fills it from the fields set above.
		this.activity.showDialog(2);
	}
}
