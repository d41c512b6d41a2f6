package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Callback for LoadMetadataTask that hands the resolved track to the activity
 * and keeps the url of some failed resolves.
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
	public final void onResolveError(final String url, final int errorCode)
	{
		// only these error codes keep the url
		switch(errorCode)
		{
			case LoadMetadataTask.ERROR_NO_STATUS:
			case LoadMetadataTask.ERROR_UNREADABLE:
				this.activity.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

  /** The same callback for Audio592811. */
  static final class ForAudio592811
  implements LoadMetadataTask.ResolveCallback
{
  
  ForAudio592811(Audio592811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolvedTrack track)
  {
    Audio592811.showTrackInfo(activity, item, track);
  }

  @Override
  public final void onResolveError(String url, int errorCode)
  {
    if (errorCode != LoadMetadataTask.ERROR_NO_STATUS && errorCode != LoadMetadataTask.ERROR_UNREADABLE)
      {
        return;
      }
    activity.lastBadHtml = url;
  }

  final Audio592811 activity; 
  final AudioItem item; 
}
}
