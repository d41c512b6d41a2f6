package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Callback for LoadMetadataTask that hands the resolved track to the activity
 * and keeps the error text of some failed resolves.
 */

final class TrackResolveCallback implements LoadMetadataTask.ResolveCallback
{
	
	/** The activity. */
	final Audio592770 activity;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new track resolve callback.
	 *
	 * @param activity the activity
	 * @param item the item
	 */
	TrackResolveCallback(final Audio592770 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garrilia.mp3.lagu.sunda.offline.LoadMetadataTask.ResolveCallback#onResolved(com.garrilia.mp3.lagu.sunda.offline.
	 * ResolvedTrack)
	 */
	@Override
	public final void onResolved(final ResolvedTrack track)
	{
		this.activity.showTrackInfo(this.item, track);
	}
	
	/* (non-Javadoc)
	 * @see com.garrilia.mp3.lagu.sunda.offline.LoadMetadataTask.ResolveCallback#onResolveError(java.lang.String, int)
	 */
	@Override
	public final void onResolveError(final String error, final int resolveResult)
	{
		// only these result codes keep the error text
		switch(resolveResult)
		{
			// Only result codes -3 and -1 store the error text on the activity. Any other code
			// leaves lastBadHtml as it was.
			case -3:
			case -1:
				this.activity.lastBadHtml = error;
				break;
			default:
				break;
		}
	}

  /** The same callback for Audio592811. */
  static final class ForAudio592811
  implements LoadMetadataTask.ResolveCallback
{
  
  ForAudio592811(Audio592811 audio592811, AudioItem audioitem)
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
}
