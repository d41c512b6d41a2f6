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
		// Same as ShowTrackInfoCallback without loaded info, except that onSimpleMoveDone runs
		// before the tags are filled.
		this.activity.removeDialog(3);
		this.activity.getCurrentFlingStart();
		this.activity.onSimpleMoveDone();
		this.activity.tagTitle = this.item.title;
		this.activity.tagArtist = "";
		this.activity.tagAlbum = "";
		this.activity.tagYear = "";
		// All tags except title and description are cleared so values from the previous track are
		// not shown.
		this.activity.tagGenre = "";
		this.activity.tagDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
