package com.garrilia.mp3.lagu.sunda.offline;

final class TrackResolveCallback
  implements TrackResolver.ResolveCallback
{
  
  TrackResolveCallback(Audio592811 audio592811, AudioItem audioitem)
  {
    activity = audio592811;
    item = audioitem;
  }

  @Override
  public final void onResolved(ResolvedTrack resolvedtrack)
  {
    Audio592811.showTrackInfo(activity, item, resolvedtrack);
  }

  @Override
  public final void onResolveError(String s, int i)
  {
    // Only error codes -3 and -1 keep the message
    if (i != -3 && i != -1)
      {
        return;
      }
    activity.lastBadHtml = s;
  }

  final Audio592811 activity; 
  final AudioItem item; 
}
