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
		this.activity.getCurrentFlingStart();
		this.activity.tagTitle = this.item.title;
		if (null != info)
		{
			this.activity.tagArtist = info.artist;
			this.activity.tagAlbum = info.album;
			this.activity.tagYear = info.year;
		}
		else
		{
			// Without loaded info, the fields are set to empty strings instead of keeping values
			// from the track shown before.
			this.activity.tagArtist = "";
			this.activity.tagAlbum = "";
			this.activity.tagYear = "";
		}
		// Genre is always cleared, even when info is present.
		this.activity.tagGenre = "";
		this.activity.tagDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.onSimpleMoveDone();
		// The dialog is shown last, after refreshTrackInfo has filled it from the tag fields set
		// above.
		this.activity.showDialog(2);
	}
}
