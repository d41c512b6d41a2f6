package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable because it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the playlist resource arrays name these constants. */
	public enum TrackType {
		/** A file bundled in the app's assets. */
		ASSET,
		/** A file at a URL, which the cache can download. */
		REMOTE,
		/** A live stream at a URL. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/** For an asset, the file name relative to the playlist's folder; otherwise the URL. */
	public final String uri;
	public final String title;
	public final String description;
	public final TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that matches no real track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True for tracks played from a URL: remote files and live streams. */
	public boolean isRemote() {
		return trackType != TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE;
	}

	public boolean isSameTrack(final AudioItem other) {
		return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri);
	}

	public static boolean areSameTrack(final AudioItem a, final AudioItem b) {
		return (a == null) ? (b == null) : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
