package com.garrilia.mp3.lagu.sunda.offline;

import android.widget.Toast;

/**
 * The Class UnableToGetTrackInfoTask.
 */

final class UnableToGetTrackInfoTask implements Runnable
{
	
	/** The activity. */
	final Audio592770 activity;

	/**
	 * Instantiates a new unable to get track info task.
	 *
	 * @param activity the activity
	 */
	UnableToGetTrackInfoTask(final Audio592770 activity)
	{
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Removes dialog 3 before the toast reports the failure, so it does not stay on screen.
		this.activity.removeDialog(3);
		Toast.makeText(	this.activity,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
