package com.garrilia.mp3.lagu.sunda.offline;

/**
 * The Class ShowTrackInfoTask.
 * Shows the track info dialog with empty tag fields.
 */

final class ShowTrackInfoTask implements Runnable
{
	
	/** The activity. */
	final Audio592770 activity;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new show track info task.
	 *
	 * @param activity the activity
	 * @param item the item
	 */
	ShowTrackInfoTask(final Audio592770 activity,
			final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Same as ShowTrackInfoCallback without loaded info, except that the pending item is
		// cleared before the tags are filled.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		// All tags except title and description are cleared so values from the previous track are
		// not shown.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
