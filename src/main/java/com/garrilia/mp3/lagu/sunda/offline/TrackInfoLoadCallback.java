/*
 * Receives the result of a track-info lookup for one item and shows it in the activity's
 * track-info dialog after taking down the loading dialogs. Title and description always come from
 * the item, while artist, album and year come from the lookup or are blanked when it returns null.
 */
package com.garrilia.mp3.lagu.sunda.offline;

final class TrackInfoLoadCallback
  implements TrackInfoCallback
{
  
  TrackInfoLoadCallback(Audio592811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The loading dialog is removed before the info dialog is shown so that both are never on screen
    // together.
    activity.removeDialog(Audio592811.DIALOG_GETTING_TRACK_INFO);
    Audio592811.dismissLoadingDialog(activity);
    activity.trackInfoTitle = item.title;
    if(trackInfo != null)
      {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
      } else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio592811.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    // Unlike the fallback runnable, the state is reset here after the fields and views are filled,
    // right before the dialog is shown.
    Audio592811.resetTrackInfoState(activity);
    activity.showDialog(Audio592811.DIALOG_TRACK_INFO);
  }
  final Audio592811 activity; 
  final AudioItem item; 
}
