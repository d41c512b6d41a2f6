package com.garrilia.mp3.lagu.sunda.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets, from its open AssetFileDescriptor, and
 * hands them to the callback (null when the file cannot be read). The descriptor is closed.
 */
final class AssetLoadTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetLoadTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
