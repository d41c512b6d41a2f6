package com.garrilia.mp3.lagu.sunda.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to the callback (null when
 * the file cannot be read).
 */
final class RemoteMetadataTask extends InfoLoadTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteMetadataTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
