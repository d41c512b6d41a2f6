/*
 * Shows the track-info dialog when full info is not available. It takes down both loading dialogs
 * and resets the track-info state, then fills only the item's title and description and blanks
 * artist, album, year and shoutcast.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  
  TrackInfoFallbackRunnable(Audio592811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio592811.DIALOG_GETTING_TRACK_INFO);
    Audio592811.dismissLoadingDialog(activity);
    Audio592811.resetTrackInfoState(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The views are refreshed from the fields set just above, before the dialog is shown.
    Audio592811.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Audio592811.DIALOG_TRACK_INFO);
  }
  final Audio592811 activity; 
  final AudioItem item; 
}
