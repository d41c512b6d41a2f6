/*
 * Removes the activity's track-info loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.widget.Toast;

final class ToastErrorRunnable
  implements Runnable
{
  
  ToastErrorRunnable(Audio592811 activity)
  {
    this.activity = activity;
  }
  @Override
  public final void run()
  {
    activity.removeDialog(Audio592811.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  final Audio592811 activity; 
}
