package com.garrilia.mp3.lagu.sunda.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. It plays the tracks of the playlist a screen hands it with MediaPlayer
 * (bundled assets, remote files and live streams), takes its commands as intents (START, PLAY,
 * PAUSE, STOP, PREV, NEXT, PAUSE_IF_PLAYING, PLAY_IF_PAUSED), reports through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR), shows a
 * notification while it plays and hands bound screens itself through a ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.garrilia.mp3.lagu.sunda.offline.";

	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final int NOTIFICATION_ID = 1;
	static final String NOTIFICATION_CHANNEL = "playback";

	/** The playlist a PlaylistManager last handed over. */
	static volatile Playlist managedPlaylist;

	/** The running service, for the PlaylistManagers' hooks; null when none runs. */
	private static volatile AudioService instance;

	/** Player type of the last command (the PLAYER_TYPE extra), sent back with each state change. */
	int playerType;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	// Set while the service plays on its own: it waits for the playlist it asked a manager to load
	// and then plays pendingTrackIndex of it.
	private boolean runInBackground;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/** A PlaylistManager loaded this playlist from its file, before it broadcasts PLAYLIST_LOADED. */
	static void onPlaylistLoaded(final Playlist playlist) {
		managedPlaylist = playlist;
		final AudioService service = instance;
		if (service != null) {
			// Managers run on their own thread; the player is used on the main thread.
			service.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					service.playPendingTrack(playlist);
				}
			});
		}
	}

	/**
	 * A PlaylistManager expanded its playlist into this one, before it broadcasts PLAYLIST_EXPANDED;
	 * it is then the manager's current playlist.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		managedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			final String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREV.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					startTrack(playlist.getCurrentItem());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL))
					startTrack(playlist.getCurrentItem());
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				if (isPlaying())
					pause();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
				if (isPaused() && AudioItem.areSameTrack(item, currentItem))
					resume();
			}
		}
		// A service with nothing to play ends once no screen is bound to it.
		if (state == PlaybackState.Stopped && pendingPlaylistId == null)
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	//-----------------------------------------------------------------------------------------------------
	// Commands

	/**
	 * Plays the track at TRACK_INDEX of the playlist. A PLAY naming another playlist (PLAYLIST_ID),
	 * sent when no screen is there, first has that playlist loaded through PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent) {
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			final Playlist managed = managedPlaylist;
			if (managed != null && playlistId.equals(managed.id)) {
				setPlaylist(managed);
			} else {
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					runInBackground = true;
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					final String title = intent.getStringExtra(EXTRA_TITLE);
					if (title != null)
						setNowPlayingText(title);
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
						broadcastError(getString(R.string.error_loading_audio_file, title != null ? title : playlistId));
					}
					return;
				}
			}
		}
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getItem(index);
		if (isPaused() && item.isSameTrack(currentItem))
			resume();
		else
			startTrack(item);
	}

	private void playPendingTrack(Playlist loaded) {
		if (runInBackground && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			if (loaded.isValidIndex(pendingTrackIndex)) {
				loaded.setCurrentIndex(pendingTrackIndex);
				startTrack(loaded.getItem(pendingTrackIndex));
			}
		}
	}

	private void startTrack(AudioItem item) {
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		currentItem = item;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_AUDIO_ITEM, item));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist != null ? playlist.folder : "";
				final AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			failPlayback();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void failPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_loading_audio_file, nowPlayingText));
	}

	//-----------------------------------------------------------------------------------------------------
	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC))
			startTrack(playlist.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		failPlayback();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
	}

	//-----------------------------------------------------------------------------------------------------
	// State and broadcasts

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType)
				.putExtra(EXTRA_AUDIO_ITEM, currentItem));
		updateNotification();
		if (newState == PlaybackState.Stopped && pendingPlaylistId == null)
			stopSelf();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	// Sent without a category, so filters with or without CATEGORY_DEFAULT receive them.
	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/** While playing the service runs in the foreground with a notification; paused, the notification stays; stopped, it goes. */
	private void updateNotification() {
		switch (state) {
			case Playing:
				startForeground(NOTIFICATION_ID, buildNotification());
				break;
			case Paused:
				stopForeground(false);
				break;
			case Stopped:
				stopForeground(true);
				break;
		}
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		// A tap opens the screen that owns the playlist.
		if (playlist != null && playlist.ownerClass != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	//-----------------------------------------------------------------------------------------------------
	// Members the screens call

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False once a screen runs the service: a playlist it was waiting for no longer starts playing. */
	public void setRunInBackground(boolean runInBackground) {
		this.runInBackground = runInBackground;
		if (!runInBackground)
			pendingPlaylistId = null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded in the player: it plays or is paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current track is played from the network rather than from the app. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** Position in the current track in ms, -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** Length of the current track in ms, -1 when no track is loaded. */
	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared())
			mediaPlayer.seekTo(millis);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
