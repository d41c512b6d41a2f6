package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with its current track and its shuffle, repeat and load modes.
 * The items keep the order of the screen's list; next() and previous() follow the play order,
 * which is shuffled in SHUFFLE mode.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** How the playlist is made: AUTOMATIC, from the screen's resource arrays. */
	public enum LoadMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked (MANUAL) or the track finished (AUTOMATIC). */
	public enum TrackAdvance {
		MANUAL,
		AUTOMATIC
	}

	/** The playlist key, for example "Audio592756/playlist_1032416_671315_592756". */
	public final String id;
	public final String title;
	/** The assets folder of the ASSET tracks: the key up to its last '/', or "" for none. */
	public final String folder;
	/** Class name of the screen that owns this playlist. */
	public String ownerClass;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state while it plays this playlist; the screens save it with the playlist's index. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order in SHUFFLE mode: order[k] is the index of the k-th track to play. */
	private int[] order;
	private int currentIndex;

	Playlist(final String id, final String title, final List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : "";
		this.items = items;
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the track at index, which the cache uses as its key. */
	public String getItemUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(final int index) {
		return index == currentIndex;
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the k-th track in play order. */
	private int playedAt(final int k) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[k] : k;
	}

	/** Place of the current track in play order, or -1. */
	private int playPosition() {
		for (int k = 0; k < items.size(); k++) {
			if (playedAt(k) == currentIndex) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A finished track (AUTOMATIC) is repeated in ONE_TRACK
	 * mode, and at the end of the list it wraps only in ALL_TRACKS mode; the user (MANUAL) always
	 * moves on, wrapping at the end.
	 *
	 * @return false if there is no next track to play
	 */
	public boolean next(final TrackAdvance advance) {
		if (items.isEmpty()) {
			return false;
		}
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int k = playPosition() + 1;
		if (k >= items.size()) {
			if (advance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			k = 0;
		}
		currentIndex = playedAt(k);
		return true;
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int k = playPosition() - 1;
		if (k < 0) {
			k = items.size() - 1;
		}
		currentIndex = playedAt(k);
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		for (int k = 0; k < order.length; k++) {
			order[k] = indexes.get(k);
		}
	}

	public boolean isSamePlaylist(final Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same list order. */
	public boolean contentEquals(final Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		final Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(final Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int k = 0; k < items.size(); k++) {
			if (!items.get(playedAt(k)).isSameTrack(other.items.get(other.playedAt(k)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the arrays list tracks (a type for each file) for a PlaylistManager to expand; the
	 * screens then load the saved expanded copy, or expand it.
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
		final Resources resources = context.getResources();
		final String[] files = resources.getStringArray(filesResId);
		return files.length > 0 && resources.getStringArray(typesResId).length == files.length;
	}

	/** Builds a screen's playlist, from its resource arrays or, without them, as the shell to expand. */
	public static class PlaylistBuilder {
		public String playlistKey;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder fromResources(final Context context, final int filesResId, final int titlesResId,
				final int descriptionsResId, final int typesResId) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			final Playlist playlist = new Playlist(playlistKey, null, new ArrayList<AudioItem>(tracks));
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClass = ownerClass;
			return playlist;
		}
	}

	/**
	 * Builds the tracks of a collapsed playlist (its shell) from the four resource arrays. The
	 * PlaylistManagers run it on their worker thread, and cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		public String ownerClass;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		private final String id;
		private final String title;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private Playlist playlist;

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			started = true;
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			if (!cancelled) {
				playlist = new Playlist(id, title, tracks);
				playlist.ownerClass = ownerClass;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.loadMode = loadMode;
			}
			finished = true;
			return this;
		}

		/** The expanded playlist, or null if expanding was cancelled. */
		public Playlist getPlaylist() {
			return cancelled ? null : playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file in the app's private files. */
	public static class PlaylistLoader {
		public enum PlaylistFileState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** Last-modified time of the file read, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistFileState.FAILED;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void read(final Context context, final String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				final String text;
				final InputStream in = context.openFileInput(filename);
				try {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
				timestamp = context.getFileStreamPath(filename).lastModified();
				if (state == PlaylistFileState.CANCELLED) {
					return;
				}
				playlist = fromJson(new JSONObject(text));
			} catch (final IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			} catch (final JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			if (state == PlaylistFileState.RUNNING) {
				state = PlaylistFileState.DONE;
			}
		}

		/** The playlist read. */
		public Playlist toPlaylist(final Context context) {
			return playlist;
		}

		public void write(final Context context, final String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				final byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (final IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			} catch (final JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			if (state == PlaylistFileState.RUNNING) {
				state = PlaylistFileState.DONE;
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONArray tracks = new JSONArray();
			final JSONArray order = new JSONArray();
			for (int i = 0; i < playlist.items.size(); i++) {
				final AudioItem item = playlist.items.get(i);
				tracks.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("trackType", item.trackType.name())
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
				order.put(playlist.order[i]);
			}
			return new JSONObject()
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("ownerClass", playlist.ownerClass)
					.put("loadMode", playlist.loadMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex)
					.put("order", order)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			final JSONArray tracks = json.getJSONArray("tracks");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			final Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
			playlist.ownerClass = json.optString("ownerClass", null);
			playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			final JSONArray order = json.getJSONArray("order");
			for (int k = 0; k < playlist.order.length; k++) {
				playlist.order[k] = order.getInt(k);
			}
			return playlist;
		}
	}
}
