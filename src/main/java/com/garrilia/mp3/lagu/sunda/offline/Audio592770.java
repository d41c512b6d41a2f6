/*
 * Runs a music screen for one fixed playlist: it lists the tracks, drives a bound AudioService
 * through start intents, and mirrors the service's state in a seek bar, time labels, a title line
 * and play, pause, shuffle and repeat controls. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by the Audio592770_PlaylistManager service, which hands it
 * over through a static current-playlist slot and reports results by local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters, so service-driven updates happen between those two calls.
 * Per-track context menu actions set sounds through SetRingtoneService after permission steps,
 * share text, manage cached downloads, or open a track info dialog preceded by a progress dialog
 * while a background task reads metadata. Shuffle and repeat choices are kept in a shared
 * preferences file and read back whenever an indicator or menu is drawn.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the player buttons and, through the PlaylistAdapter it
 * creates in refreshList, as the row click and row context menu listener, so user input arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio592770 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one reachability object is shared by every instance of this screen;
	 * isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Vibrant swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setStatusText, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState and compared against the no_track placeholder.
	 */
	private String statusText;

	/**
	 * Null until playbackConnection connects and again after onDestroy; uses check it because
	 * clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
	 * send intents to AudioCacheService instead of calling it, and CacheSyncTask changes nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These fields are the contents of track info dialog 2: loadTrackInfo writes them,
	 * onPrepareDialog reads them, and they are saved and restored so the dialog survives
	 * recreation. trackInfoScrollY is the description's vertical scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up while progress dialog 3 is open; it is saved as a
	 * parcelable so a recreated activity knows a lookup was under way, and showTrackInfo clears it
	 * once results are ready.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; cancelling progress dialog 3 or destroying the activity cancels it with
	 * interruption.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Stream uri compared by isNewHtml; when a live stream's uri equals it, onPrepareDialog skips
	 * the metadata request and shows the dialog with an empty result. Volatile so a write from
	 * another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager
	 * rather than used as is; it turns on saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; whichever of
	 * onServiceConnected and refreshList finds both first consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item whose expanded action view serves as the busy indicator; null before the menu
	 * exists or when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu was created, so onCreateOptionsMenu
	 * can start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while track info dialog 2 is shown; its OK button and cancel clear it, and onCreate
	 * uses it to pass a max age of 0 when loading.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Brand source index for SettingsDefaults; -1 until onCreate fills in the default. Sharing
	 * falls back to the brand name when no track text exists.
	 */
	int sourceIndex = -1;
	/**
	 * Set-as request kept across permission prompts: type 1 ringtone, 2 notification sound, 3
	 * alarm sound, with the row position beside it. -1 in either means no request; the type also
	 * serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Active and inactive tints for the controls; applyToolbarColors replaces both from the
	 * toolbar theme or the swatch color.
	 */
	private int colorActive = 0xDFFFFFFF;
	private int colorInactive = 0xDFFFFFFF;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * True from a bindService call until onStop unbinds. It keeps onStart and playTrack from
	 * binding twice and tells onStop there is a binding to undo, even if the connection never
	 * completed.
	 */
	private boolean bindRequested = false;

	/**
	 * Gates for the context menu entries; each is checked both when the menu is built and when an
	 * entry is chosen.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	// True while the blinking current time text is hidden.
	private boolean timeHidden = false;

	/**
	 * Created with the activity on the main thread, so posted runnables open and close dialogs
	 * there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
	 * once, in onServiceConnected or refreshList, and reset to -1 there.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding to the playback service. Connecting reconciles playlists, hands over autoplay and
	 * refreshes the controls; disconnecting only clears serviceBound and keeps the service
	 * reference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; its serviceRef can yield null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateFromService();
			// A paused track of this playlist shows as a blinking time right after binding.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service already holds this playlist, so the activity adopts the
				// service's object and both share one order and current index; the service holds a
				// different non-empty playlist, which is left alone; or the service has none or an
				// empty one and receives this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setRunInBackground(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setRunInBackground(false);
				}
				// An explicit AutoPlayTrack wins over autoPlayPending; both are cleared afterwards
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators come from the saved preferences, not from the service.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service. On connect it selects the shared cache file and preloads this
	 * screen's file; on disconnect it drops both the flag and cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio592770_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, giving the blinking
	 * time of paused playback; startBlink and stopBlink drive it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeHidden)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing. It stops rescheduling itself as soon
	 * as isPlaying is false, so a pause or stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "audio_event" from the activity type name lowercased plus a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. For example, title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a remote item also gets " " plus its uri, and an item with no
	 * title uses its uri alone. The result is wrapped in the listening_to string, or empty when
	 * there is nothing to tell.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				itemText = title;
				// Fields inside the brackets keep the order artist, album, year, joined by ", ";
				// with no artist, album "B" and year "2001" the text is "Song (B, 2001)", and with
				// only artist "A" it is "Song (A)".
				if (hasArtist || hasAlbum || hasYear)
				{
					itemText += " (";
					if (hasArtist)
					{
						itemText += artist;
						if (hasAlbum)
						{
							itemText += ", " + album;
						}
						if (hasYear)
						{
							itemText += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							itemText += album;
							if (hasYear)
							{
								itemText += ", " + year;
							}
						}
						else if (hasYear)
						{
							itemText += year;
						}
					}
					itemText += ")";
				}

				// Remote items append their uri after a space, so a remote item with only a title
				// gives "Song " followed by the uri.
				if (item.isRemote())
				{
					if (itemText.length() > 0)
					{
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
			else
			{
				// Without a title the uri stands alone with no brackets; an item with neither
				// title nor uri produces the empty result.
				String source = item.uri;
				if (source != null && source.length() > 0)
				{
					itemText = item.uri;
				}
			}
		}

		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	/**
	 * Runs a set-as request once storage permission is present. Without it, the type and position
	 * are stored first, then either a rationale dialog precedes the system request or the request
	 * goes out at once, and onRequestPermissionsResult completes it. With permission, the type
	 * picks the RingtoneManager sound type; any other type does nothing.
	 */
	private void startSetAs(int type, int trackIndex)
	{
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored type, 1 to 3, which
							// onRequestPermissionsResult maps back to a sound type.
							ActivityCompat.requestPermissions(Audio592770.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the stored request so a later result cannot act on
							// it.
							pendingType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The type doubles as request code so the result callback knows which sound to set.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		switch (type)
		{
		case 1:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared here only after the work was handed off; while a permission request is pending
		// the values stay for the result callback.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, giving maxAge in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. For
	 * example, onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 for one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.action.LOAD", null,
				this, Audio592770_PlaylistManager.class);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592770_playlist.json");
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Fills the track info fields for a stream from its metadata.
	private void loadTrackInfo(AudioItem item, ResolvedTrack track)
	{
		String shoutcastText;
		// ResolvedTrack.empty() is compared by identity, so only that instance counts as no
		// metadata. With metadata, a non-empty current song is appended to the item title after
		// two line separators, and the stream text holds five lines: status, current and unique
		// listeners, peak, maximum and bitrate.
		if (track != null && track != ResolvedTrack.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = track.getCurrentSong().length() > 0
					? item.title + separator + separator + track.getCurrentSong() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(track.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							track.currentListeners, track.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							track.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							track.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							track.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Streams carry no artist, album or year here; clearing them keeps values from an earlier
		// lookup out of the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. It clears the task and pending item at once, then on the main
	 * thread closes progress dialog 3, fills the fields, resets the scroll to the top and shows
	 * dialog 2. removeDialog rather than dismiss drops the cached dialog 3, so the next lookup
	 * builds a fresh one.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack track)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					loadTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE keeps the current
	 * icon and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = colorInactive;
				break;
			case SHUFFLE:
				color = colorActive;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, updates the indicator,
	 * saves the mode's name under PLAYLIST_MODE and shows the optional message. When the service
	 * shares the activity's playlist object, it already has the same order after the first
	 * shuffle, so it is not shuffled twice; a separate service playlist in another order gets its
	 * own shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before any indicator or
				// menu reads it back.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending in the active tint applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = colorInactive;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = colorActive;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = colorActive;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the activity playlist, redraws the indicator and saves the
	 * mode's name under REPEAT_MODE; the message is shown only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside touch reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service is playing this screen's playlist, so playback of another playlist still shows Play.
	 * Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is absent or the name is null or empty; otherwise checks that
	 * the path the cache service gives for the name exists.
	 */
	private boolean isCachedFileOnDisk(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every non-null uri
	 * counts as new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package with request code 50. onActivityResult checks the permission on return and, if
	 * granted, continues with startSetAs; declining or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.garrilia.mp3.lagu.sunda.offline"));
					startActivityForResult(intent, 50);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the current track.
	private void syncServicePlaylist(Playlist loaded)
	{
		// Nothing happens without a service or a loaded playlist; a service with no playlist
		// simply receives the loaded one.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Callers assign the loaded playlist to the playlist field before this call, so
				// this compares the service's copy with the loaded content. When they differ but
				// are the same playlist, the service's current track is carried over; a different
				// playlist returns early and the service keeps its own.
				if (!servicePlaylist.contentEquals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loaded))
					{
						return;
					}
					// The service's current index is trusted only while it still points at the
					// service's current item; otherwise that item is searched in the loaded
					// playlist, first as an item and then by uri. For example, index 3 holding
					// current track X keeps 3, while a current item Y found at position 5 of the
					// loaded list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = loaded.indexOf(current);
							if (index == -1)
							{
								index = loaded.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or outside the loaded list leaves its current index
					// unchanged.
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when contents match, so the handed-over
				// playlist reports what the service is doing.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take the foreground color of the toolbar theme; if the theme attribute
	 * is missing, colorActive keeps its old value. The inactive tint is derived from the theme and
	 * the active color, or equals the active color without a theme. Player buttons and texts get
	 * the active tint, the shuffle and repeat indicators the inactive one, which the indicator
	 * updates can later override.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
				this.colorActive = color;
			}
		}
		else
		{
			this.colorActive = color;
		}
		colorInactive = this.colorActive;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.colorActive);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.colorActive);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(this.colorActive);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(this.colorActive);
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, a non-live track, and
	 * telephony for ringtones; each failure ends with a toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and its RINGTONE_SET or
	 * ERROR broadcast goes to SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without telephony; notification and
					// alarm sounds are still allowed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the label up once and caches it; a missing view makes this a no-op.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first, so the index changes even if nothing plays. Playback needs
	 * an adapter row at that index and a service: the playlist goes to the service and a play
	 * intent with the index is sent through startService, which keeps the service running apart
	 * from the binding. If not bound yet, the same intent binds and onServiceConnected refreshes
	 * the controls; otherwise they refresh at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setRunInBackground(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", index);
			startService(intent);
			// The cached title view is dropped so the next setStatusText looks it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// bindRequested stops onStart from binding a second time while this bind is pending.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateFromService();
		}
	}

	/**
	 * Lazily finds and caches the current-time label; silent when it does not exist.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types; any other value throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Records the text before touching the view, so it is saved and compared even when the label
	 * is not found.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist shell with the saved modes, publishes it through the manager's
	 * static current-playlist slot, then starts the EXPAND action with the four resource arrays
	 * and a request to save afterwards. The refresh animation runs until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio592770_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio592770/playlist_1032416_671315_592770";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio592770_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio592770_track_files);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio592770_track_titles);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio592770_track_descriptions);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio592770_track_types);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592770_playlist.json");
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, passing this activity as listener, and afterwards only
	 * swaps its playlist. The scroll position saved by savePlaylistState under listIndex is
	 * restored, 0 when absent. A pending autoplay starts only if the service is stopped, or paused
	 * on another playlist; music already playing is not interrupted and a pause on this playlist
	 * is kept.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592770));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused with a different
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback was not started, so it is
				// tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// With nothing pending, autoPlayPending is already false, so returning early
					// skips nothing.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in a file named after the audio activity in general, not after this screen, so
	 * every screen opening the same name shares one shuffle and one repeat setting. Per-screen
	 * values use getPreferences instead.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.garrilia.mp3.lagu.sunda.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name, defaulting to OFF; a stored name that is not a RepeatMode
	 * constant makes valueOf throw. The playlist and service are consulted only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the key
	 * PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playback state
	 * name and current index when a playlist exists, in this activity's private preferences.
	 * refreshList reads listIndex back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same playlist as this one;
	 * isSamePlaylist receives the service's playlist even when it is null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Runtime write-settings permission exists from API 23; before that the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE have no phone radio and count as lacking telephony; that
	 * hides the ringtone menu entry and refuses ringtones in setRingtoneFromTrack.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view displays the busy indicator.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// The menu isn't ready yet, so start once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop drops it. When the service plays this
	 * playlist, the bar is enabled; once the track is prepared it gets the duration as maximum,
	 * the position and both time labels, and the one-second loop starts if playing. A listener
	 * seeks only for user drags on this playlist. Otherwise everything returns to the idle
	 * no-track state and the list is redrawn.
	 */
	private void updateFromService()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					this.seekBar.setMax(audioService.getDuration());
					// The status line is replaced only when it has no view yet, no text, or the
					// no_track placeholder, so an error or newer text already shown stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					// A position of -1 from the service shows as 0 and 0:00; a duration of -1
					// likewise shows 0:00.
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							// The label follows the drag even when another playlist plays and no
							// seek is sent.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks it to write the
	 * playlist file; the PLAYLIST_SAVED reply changes nothing here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.action.SAVE", null,
				this, Audio592770_PlaylistManager.class);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592770_playlist.json");
		Audio592770_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the current-time label has been looked up; when it stops, the label is
	 * forced visible so it cannot stay hidden mid-blink.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators follow the saved preferences rather than the playlist fields.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Negative positions, such as a row no longer bound to an adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the action in its group id and the row position in its item id, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Track info is offered only when the row has an item, and the ringtone entry
	 * also needs telephony. An invalid position or missing playlist gives an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio592770_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared reachability object, with the "material" key, whether the parent screen can
	 * be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the permission is now granted and a
	 * request is stored, startSetAs continues with the storage check; a denial clears the request.
	 * Every result is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrackIndex != -1)
				{
					startSetAs(pendingType, pendingTrackIndex);
				}
			}
			else
			{
				// Settings permission required, but denied by the user.
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at the playlist's current index, 0
	 * without a playlist; with no service the press does nothing. Prev and next go to the service
	 * only while it plays this playlist; otherwise they just move the playlist cursor and redraw
	 * the list. Shuffle toggles the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// play button was pressed
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", index);
					intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// pause button was pressed
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// stop button was pressed
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// prev button was pressed
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// next button was pressed
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The saved mode, not the playlist field, decides the toggle, so the indicator,
				// menu and toggle agree.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else
				{
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final String message;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch(mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action; -1 means the item did not come
	 * from a row menu and goes to the superclass. Every handled group returns true, even when a
	 * precondition fails and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.trackType.isLiveStream();
					pendingTrackInfoItem = audioItem;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for
					// pendingTrackInfoItem.
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case 1:
			// Show "set as ringtone" dialog.
			if (allowRingtone)
			{
				// Write-settings permission comes first; startSetAs then checks storage
				// permission, so setting a sound can take two prompts.
				if (canWriteSettings())
				{
					startSetAs(1, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			return true;
		case 2:
			// Show "set as notification sound" dialog.
			if (allowNotification)
			{
				if (canWriteSettings())
				{
					startSetAs(2, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			return true;
		case 3:
			// Show "set as alarm sound" dialog.
			if (allowAlarm)
			{
				if (canWriteSettings())
				{
					startSetAs(3, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			return true;
		case 4:
			if (allowShare)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0)
						{
							// If we don't have any information about this track, we
							// share the name of the app instead.
							text = getString(R.string.listening_to,
									SettingsDefaults.getBrandName(this, sourceIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;
		case 11:
			// Download and play once cached.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				{
					// An AudioService PLAY intent carrying the row index, player type, playlist
					// id, manager prefix, optional title and a nested pending intent that reloads
					// the playlist file is wrapped in a PendingIntent and given to the cache
					// download. Each PendingIntent gets its own code from RequestCodes.next(),
					// because PendingIntent matching ignores extras, so requests for different
					// rows under one code would resolve to a single PendingIntent.
					int broadcastRequestCode = RequestCodes.next();
					Playlist pl = playlist;
					String title = audioItem.title;
					Intent audioIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.PLAY", null, this,
							AudioService.class);
					audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
					if (pl != null)
					{
						audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_ID", pl.id);
					}
					audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio592770_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio592770_PlaylistManager.createLoadIntent(this, "Audio592770_playlist.json");
					audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, broadcastRequestCode, audioIntent, 0);
					// A null PendingIntent ends the action with a toast before any download is
					// requested.
					if (autoPlayIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound the download is requested directly; otherwise
					// an intent carries the same uri, autoplay flag and pending intent.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					}
					else
					{
						Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", true);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			// Cache in the background.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				{
					// Background caching without autoplay; live streams and non-downloadable items
					// are skipped silently.
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13:
			// Remove from cache.
			if (playlist != null && audioCacheService != null)
			{
				// Removal cancels the item's download and needs the bound cache service; without
				// it nothing happens.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the service is playing this playlist and the row is its
		// current track.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 0;
				audioService.setRunInBackground(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 0;
				audioService.setRunInBackground(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 18:
			// Start the track from the beginning.
			if (audioService != null && playlist != null)
			{
				// Restarting the current track seeks to 0 and resets the stored progress; for any
				// other row only the stored progress is reset, which needs the cache service. The
				// list redraws whenever something changed.
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 0;
					audioService.setRunInBackground(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					}
					refresh = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						refresh = true;
					}
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Delete the downloaded file.
			if (playlist != null)
			{
				// The cached file is deleted directly, or by a DELETE intent when the cache
				// service is not bound.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the views before any state: inflates the music controls stub, wires the buttons and
	 * the list, restores saved dialog and menu state, reads the autoplay extra, then chooses how
	 * the playlist arrives. If the manager is already loading or expanding, its broadcast delivers
	 * the playlist; otherwise an expandable playlist is loaded from storage and a fixed one is
	 * built from the resource arrays and listed at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set title text for before title bar is drawn
		setToolbarTitle(R.string.Audio592770_activity_title);

		// stub initialization for music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the playback buttons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceIndex == -1)
		{
			sourceIndex = SettingsDefaults.defaultSourceIndex(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// Keys read here match those written in onSaveInstanceState.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was running, which counts as a dialog in
			// progress.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// An open or pending info dialog makes the load below use a max age of 0.
		final boolean showingDialog = (showingTrackInfo || gettingTrackInfo);
		this.autoPlayPending = false;
		if (!Audio592770_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio592770_track_types, R.array.Audio592770_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// The playlist hasn't been expanded, so attempt to load it from storage.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds.
				if (showingDialog)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist is defined in the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = "Audio592770/playlist_1032416_671315_592770";
				builder = builder.fromResources(this, R.array.Audio592770_track_files, R.array.Audio592770_track_titles, R.array.Audio592770_track_descriptions, R.array.Audio592770_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClass = (getClass().getName());
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The chained assignment sets both flags from the resource arrays, only on a fresh
				// start; after recreation the restored values stand.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio592770_track_types, R.array.Audio592770_track_files);
			}
			// Only an expansion shows the refresh animation; a plain load does not.
			if (Audio592770_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AppInitializer.initContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme until a swatch color arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows the track info; its view is kept in trackInfoView so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll offset. Dialog 3 is an indeterminate progress
	 * dialog whose cancel interrupts the lookup task and removes the dialog so it is rebuilt next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling does nothing when no task is running, for example after
					// showTrackInfo has already cleared it.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced to show as an action with its icon, or removed when the share
	 * action is off. The refresh item is kept only when needRefreshAction is set, and an animation
	 * requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AppInitializer.initContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll state and expands the playlist again. Share prefers the service's
	 * now-playing text, adding the uri of remote items, then the playlist's current item, then the
	 * brand name. The shuffle and repeat entries update the mode but leave handled false, as does
	 * repeat without a playlist, so the superclass also sees them and decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String msg;
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// This entry always just reports that there is no current track.
			msg = getString(R.string.no_current_track);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			Intent shareIntent;
			String songTitle = "";
			if (this.audioService != null && this.audioService.isPrepared())
			{
				String nowPlayingText = this.audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a song title.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
				{
					songTitle = getString(R.string.listening_to, nowPlayingText);
				}
				// Add the source for remote items.
				AudioItem audioItem = this.audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}
					songTitle += audioItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
			{
				songTitle = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			if (songTitle.length() == 0)
			{
				songTitle = getString(R.string.listening_to, SettingsDefaults.getBrandName(this, this.sourceIndex));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Saves the list position every time the screen loses focus, so refreshList can scroll back to
	 * it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2: each optional section, artist, album, year, stream stats and description, shows
	 * its heading, divider and text only when the value is non-empty, and the title falls back to
	 * track_has_no_title. Dialog 3: starts the lookup that suits the pending item, or posts a
	 * failure notice when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (this.showingTrackInfo && trackInfoView != null)
			{
				View dialogView = trackInfoView;
				TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = dialogView.findViewById(R.id.artist_heading);
				View artistLine = dialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = dialogView.findViewById(R.id.album_heading);
				View albumLine = dialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = dialogView.findViewById(R.id.year_heading);
				View yearLine = dialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = dialogView.findViewById(R.id.description_heading);
				View descriptionLine = dialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new description text has been
							// laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			if (pendingTrackInfoItem != null)
			{
				// Live streams: a uri other than lastBadHtml gets a LoadMetadataTask; an equal one
				// is shown at once with the empty result.
				if (pendingTrackInfoItem.trackType.isLiveStream())
				{
					if (isNewHtml(pendingTrackInfoItem.uri))
					{
						// Starts a background task to read the stream metadata.
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						LoadMetadataTask.ResolveCallback listener = new TrackResolveCallback(this, pendingTrackInfoItem);
						LoadMetadataTask task = new LoadMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { pendingTrackInfoItem.uri });
						return;
					}
					showTrackInfo(pendingTrackInfoItem, ResolvedTrack.empty());
					return;
				}

				// Get track info from the file itself.
				this.pendingTrackInfoItem = pendingTrackInfoItem;
				TrackInfoCallback listener = new ShowTrackInfoCallback(this, pendingTrackInfoItem);
				// Assets are opened as file descriptors relative to the playlist folder: folder
				// "music" and uri "a.mp3" give "music/a.mp3", and an empty or null folder uses the
				// uri alone. Other items go to RemoteMetadataTask with their uri.
				if (pendingTrackInfoItem.isAsset())
				{
					AssetLoadTask task = new AssetLoadTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = pendingTrackInfoItem.uri;
						String playlistFolder = playlist.folder;
						String relativePathInAssets = uri;
						if (playlistFolder != null && !"".equals(playlistFolder))
						{
							relativePathInAssets = playlistFolder + "/" + uri;
						}
						AssetFileDescriptor fd = getAssets().openFd(relativePathInAssets);
						task.execute(new AssetFileDescriptor[] { fd, });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup state is cleared and
						// ShowTrackInfoTask is posted with the item instead of running a task.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new ShowTrackInfoTask(this, pendingTrackInfoItem));
						}
						return;
					}
				}
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { pendingTrackInfoItem.uri });
				return;
			}
			// With no pending item, nothing is looked up, the progress dialog is closed and a toast
			// tells so.
			if (mainHandler != null)
			{
				mainHandler.post(new UnableToGetTrackInfoTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens: shuffle on
	 * unless the saved mode is SEQUENTIAL, and the repeat entry for OFF, ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			int selectedId = R.id.shuffle_mode_on;
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					selectedId = R.id.shuffle_mode_off;
				}
				MenuItem checkedItem = shuffleMenu.findItem(selectedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			int selectedId = R.id.repeat_mode_off;
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = repeatMenu.findItem(selectedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the set-as types from startSetAs. When the first result is
	 * granted, the stored row is set as the matching sound. The stored request is cleared
	 * afterwards for every code, granted or not, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status triggers a new expansion and a SAVED
	 * status a load accepting copies up to one day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AppInitializer.refresh();
			PlaylistStatus status = Audio592770_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 60 * 60 * 1000 = 3,600,000 ms per hour, so day is 86,400,000 ms.
				long hour = 60 * 60 * 1000; // 60 minutes * 60 secs/min * 1000 ms/sec
				long day = 24 * hour; // 24 hours/day
				loadPlaylist(day);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is keeping instance data; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is taken from the live dialog only while it is shown; otherwise the key is
	 * absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		if (pendingTrackInfoItem != null)
		{
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and player type 0 unless bound or a bind is pending, then
	 * registers receivers for service state, ringtone results and playlist manager results. They
	 * use LocalBroadcastManager, so only broadcasts sent inside this process reach them. The final
	 * updateFromService shows the idle state until the connection completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up handlers for events coming from the audio service.
		if (audioReceiver == null)
		{
			// Each receiver is created and registered only when its field is null, which onStop
			// restores, so one start never registers a receiver twice.
			IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
			 	broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateFromService();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds if a bind was requested, unregisters every receiver, drops cached views
	 * that later calls re-find, and stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

	 	if (playlistExpandable && !Audio592770_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Disconnect from the audio service.
		if (bindRequested)
		{
			// Unbinding happens even if the connection never completed, since bindService was
			// called; both flags reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister all broadcast receivers.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A vibrant color of -1 leaves the controls background alone; a button color of -1 makes
	 * applyToolbarColors derive tints from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int buttonColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(buttonColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout for the superclass to install.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the files on disk
	// and the current playback state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list this task reads and redraws.
		 */
		Audio592770 activity;

		/**
		 * Checks each playlist item's cache entry, stopping early if cancelled, and returns
		 * whether any entry changed. A downloaded flag is cleared when the first policy answer is
		 * false or the file is missing; a DOWNLOADED state without the flag becomes downloaded if
		 * the file exists, else NONE. With a service, queued items are downloaded when allowed,
		 * PLAYING or STREAMING entries that are not the current track become STOPPED, and the
		 * current track gets STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			final Audio592770 activity = this.activity;
			final Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null)
			{
				// Both policy answers are read once for the whole pass.
				boolean mediaMounted = ConnectionPolicy.isCachingAllowed();
				boolean cleanDownloadQueue = ConnectionPolicy.canDownload();

				if (activity.audioService != null)
				{
					final boolean samePlaylist = pl.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, so no row matches the current track.
					final AudioItem currentAudioItem = (samePlaylist) ? activity.audioService.getCurrentItem() :
						AudioItem.empty();
					final int count = pl.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem itemI = pl.getItem(i);
						if (itemI != null)
						{
							String key = itemI.uri;
							final boolean sameItem = itemI.isSameTrack(currentAudioItem);
							// Update existing items in cache.
							if (activity.audioCacheService.isTracked(key))
							{
								CacheItem info = activity.audioCacheService.getItem(key);

								if (info.downloaded)
								{
									if (!(mediaMounted && activity.isCachedFileOnDisk(info.fileName)))
									{
										activity.audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								}
								else if (info.state == CacheItem.CacheItemState.DOWNLOADED)
								{
									if (mediaMounted && activity.isCachedFileOnDisk(info.fileName))
									{
										activity.audioCacheService.setDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheItemState state = info.state;
								if (cleanDownloadQueue && state == CacheItem.CacheItemState.QUEUED)
								{
									if (itemI.isDownloadable() && !itemI.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(itemI.uri);
									}
								}
								else if (state == CacheItem.CacheItemState.PLAYING
									|| state == CacheItem.CacheItemState.STREAMING)
								{
									if (!samePlaylist || !sameItem)
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}

							if (samePlaylist && sameItem)
							{
								final CacheItem.CacheItemState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheItemState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheItemState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheItemState.PAUSED;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// cache state.
									continue;
								}
								activity.audioCacheService.setStatus(key, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int count = pl.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem itemI = pl.getItem(i);
						if (itemI != null)
						{
							String key = itemI.uri;
							if (activity.audioCacheService.isTracked(key))
							{
								CacheItem info = activity.audioCacheService.getItem(key);

								if (info.downloaded)
								{
									if (mediaMounted && activity.isCachedFileOnDisk(info.fileName))
									{
										// Without a service, a downloaded entry whose file is
										// still present needs no change.
										continue;
									}
									activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
								else if (info.state == CacheItem.CacheItemState.DOWNLOADED)
								{
									if (mediaMounted && activity.isCachedFileOnDisk(info.fileName))
									{
										activity.audioCacheService.setDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only for an uncancelled pass that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed)
				{
					final Audio592770 activity = this.activity;
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles playback broadcasts only while the service plays this screen's playlist.
	 * STATE_CHANGED parses the state name with valueOf, so an unknown name throws. Preparing shows
	 * the now-playing text, the pause button and a zero position; Stopped resets the position and
	 * clears the status unless it is the placeholder; Playing does a full refresh; Paused shows
	 * Play and starts blinking. The list is redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// Don't pay attention to the service until it's on our playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateStr = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.STATE");
				intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
					{
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();

					if (Audio592770.this.seekBar != null)
					{
						Audio592770.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (Audio592770.this.seekBar == null)
					{
						Audio592770.this.seekBar = (SeekBar) Audio592770.this.findViewById(R.id.seekbar);
					}
					if (Audio592770.this.seekBar != null)
					{
						Audio592770.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setStatusText("");
					}
					break;
				case Playing:
					updateFromService();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// The state had changed so update the list view as well.
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// Ignored while the seek bar reference is null, as it is after onStop until
				// updateFromService or a Stopped broadcast finds it again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				// Empty text becomes the no_track placeholder. Non-empty text arriving while the
				// service is stopped and the status shows something other than the placeholder
				// clears the status instead.
				String nowPlayingText = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setStatusText(nowPlayingText);
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR".equals(intentAction))
			{
				// A broadcast error message replaces the status line; a missing message leaves it.
				String errorMessage = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!"com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED both take the manager's current
	 * playlist, apply the saved modes, sync it with the service, relist it and redraw the
	 * indicators; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to
	 * expanding from the resource arrays. Of the error statuses, only ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			boolean autoPlay = true;
			if ("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Decided before the field is replaced: the new playlist goes to the service only
				// if a service exists and has no playlist or the same one as the old field. This
				// hands over the playlist; it does not start playback.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPl = Audio592770_PlaylistManager.getCurrentPlaylist();
				if (loadedPl != null)
				{
					playlist = loadedPl;
					// The saved preferences override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// Writes the synced playlist back through the manager.
					savePlaylist();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateFromService();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Paused playback shows a blinking time.
						startBlink();
					}
				}
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				expandPlaylist();
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPl = Audio592770_PlaylistManager.getCurrentPlaylist();
				if (loadedPl != null)
				{
					playlist = loadedPl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Expansion is over, so the busy indicator stops whether or not a playlist came
				// back.
				stopRefreshAnimation();
			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{

			}
			else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusStr = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status name is parsed with valueOf, so an unknown name throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
