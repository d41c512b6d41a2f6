/*
 * Runs the same checks against each of the four playlist manager IntentServices by looping over
 * MANAGERS. Each Manager ties a service class to a screen name and to the static setter and getter
 * of that manager's current playlist. From the screen name come the action and broadcast prefixes,
 * the playlist file name and the name of the preferences file that holds STATUS. run starts a
 * service with one or more action intents and collects the local broadcasts it sends back. The
 * last test calls Playlist's next and previous rules directly, without a service.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four PlaylistManagers, each started by intent as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	/**
	 * Extra names share one prefix for all managers, unlike the action and broadcast names, which
	 * carry the screen.
	 */
	private static final String EXTRA = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.";

	private static final class Manager {
		final Class<? extends IntentService> type;
		final String screen;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> getCurrent;

		Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setCurrent,
				Supplier<Playlist> getCurrent) {
			this.type = type;
			this.screen = screen;
			this.setCurrent = setCurrent;
			this.getCurrent = getCurrent;
		}

		/**
		 * For screen Audio592770 this gives
		 * com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager. with its trailing dot.
		 */
		String prefix() {
			return "com.garrilia.mp3.lagu.sunda.offline." + screen + ".PlaylistManager.";
		}

		/**
		 * For screen Audio592756 this is Audio592756_playlist.json, the file looked up under the
		 * app's files directory.
		 */
		String file() {
			return screen + "_playlist.json";
		}
	}

	private static final Manager[] MANAGERS = {
		new Manager(Audio592756_PlaylistManager.class, "Audio592756",
				Audio592756_PlaylistManager::setCurrentPlaylist, Audio592756_PlaylistManager::getCurrentPlaylist),
		new Manager(Audio592770_PlaylistManager.class, "Audio592770",
				Audio592770_PlaylistManager::setCurrentPlaylist, Audio592770_PlaylistManager::getCurrentPlaylist),
		new Manager(Audio592811_PlaylistManager.class, "Audio592811",
				Audio592811_PlaylistManager::setCurrentPlaylist, Audio592811_PlaylistManager::getCurrentPlaylist),
		new Manager(Audio592839_PlaylistManager.class, "Audio592839",
				Audio592839_PlaylistManager::setCurrentPlaylist, Audio592839_PlaylistManager::getCurrentPlaylist),
	};

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Looks up an array resource by name, for example Audio592756_track_titles; getIdentifier
	 * returns 0 when no such resource exists.
	 */
	private int array(Manager m, String kind) {
		return app.getResources().getIdentifier(m.screen + "_track_" + kind, "array", app.getPackageName());
	}

	/**
	 * The key, SHUFFLE, ALL_TRACKS and owner are set to values the tests can recognise after
	 * expanding, saving or loading.
	 */
	private Playlist.PlaylistBuilder builder(Manager m) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Worked key for the first manager: Audio592756/playlist_Audio592756, which the EXPANDED
		// broadcast later carries as PLAYLIST_ID.
		builder.playlistKey = m.screen + "/playlist_" + m.screen;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.ownerClass = m.screen;
		return builder;
	}

	private Intent intent(Manager m, String action, String filename) {
		// The filename extra may be null, as for CANCEL, or empty, as in loadErrors.
		return new Intent(m.prefix() + "action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the manager with each intent in turn and returns the broadcasts it sent. */
	private List<Intent> run(Manager m, Intent... intents) {
		final List<Intent> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// Every category an intent carries must appear in the filter, so CATEGORY_DEFAULT is
		// listed to let broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(m.prefix() + "broadcast." + event);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is created once and every intent is delivered to it, with startIds 1, 2 and
		// so on, before either looper is idled.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
		for (int i = 0; i < intents.length; i++) {
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// IntentService handles its intents on the looper in its mServiceLooper field, read here
		// by reflection and idled so the queued actions run.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		// The main looper is idled next, so the local broadcasts are delivered before the receiver
		// is unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return received;
	}

	private String event(Manager m, Intent broadcast) {
		// Strips the manager's broadcast prefix, so for example an action ending in
		// broadcast.ERROR yields ERROR.
		return broadcast.getAction().substring((m.prefix() + "broadcast.").length());
	}

	private String storedStatus(Manager m) {
		// The preferences file is named by the prefix without its trailing dot, for example
		// com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.
		return app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	@Test
	public void expandBuildsThePlaylistFromTheArraysMakesItCurrentAndSavesIt() {
		for (Manager m : MANAGERS) {
			// The current playlist set here holds no tracks yet. The asserts below show that the
			// expanded playlist keeps its key, modes and owner.
			m.setCurrent.accept(builder(m).build());
			Intent expand = intent(m, "EXPAND", m.file())
					.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			List<Intent> events = run(m, expand);

			// The screen name is the failure message, so a failure shows which of the four
			// managers broke.
			assertEquals(m.screen, 2, events.size());
			assertEquals("PLAYLIST_EXPANDED", event(m, events.get(0)));
			assertEquals("PLAYLIST_SAVED", event(m, events.get(1)));
			assertEquals("SAVED", storedStatus(m));
			Playlist expanded = m.getCurrent.get();
			// Expanding must make the new playlist current and hand that same instance to
			// AudioService.managedPlaylist.
			assertSame(expanded, AudioService.managedPlaylist);
			assertEquals(m.screen + "/playlist_" + m.screen, events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(3, expanded.size());
			assertEquals("Second song", expanded.getItem(1).title);
			assertTrue(expanded.getItem(1).isAsset());
			assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			assertEquals(m.screen, expanded.ownerClass);
			assertTrue(new File(app.getFilesDir(), m.file()).exists());
		}
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsTracksCurrentIndexAndModes() {
		for (Manager m : MANAGERS) {
			Playlist saved = builder(m).fromResources(app, array(m, "files"), array(m, "titles"),
					array(m, "descriptions"), array(m, "types")).build();
			// Index 2 and a shuffled order are set before saving so the load can show both survive
			// the round trip.
			saved.setCurrentIndex(2);
			saved.shuffle();
			m.setCurrent.accept(saved);
			assertEquals("PLAYLIST_SAVED", event(m, run(m, intent(m, "SAVE", m.file())).get(0)));
			assertEquals("SAVED", storedStatus(m));

			// Clearing the current playlist means whatever is current after LOAD must have come
			// from the file.
			m.setCurrent.accept(null);
			// No max age extra: the one-day default applies to the file just written.
			List<Intent> events = run(m, intent(m, "LOAD", m.file()));
			assertEquals("PLAYLIST_LOADED", event(m, events.get(0)));
			// A successful load stores FRESH, replacing the SAVED status the save wrote.
			assertEquals("FRESH", storedStatus(m));
			Playlist loaded = m.getCurrent.get();
			assertSame(loaded, AudioService.managedPlaylist);
			assertTrue(loaded.contentEquals(saved));
			assertTrue(loaded.hasSameOrder(saved));
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(m.screen, loaded.folder);
		}
	}

	@Test
	public void saveWithoutAPlaylistReportsErrorSaving() {
		for (Manager m : MANAGERS) {
			// With no current playlist there is nothing to save, so the broadcast is ERROR with
			// status ERROR_SAVING.
			m.setCurrent.accept(null);
			Intent error = run(m, intent(m, "SAVE", m.file())).get(0);
			assertEquals("ERROR", event(m, error));
			assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void loadErrors() throws Exception {
		for (Manager m : MANAGERS) {
			// No file of that name exists, so loading reports NOT_LOADED with NOT_FOUND.
			Intent missing = run(m, intent(m, "LOAD", "missing.json")).get(0);
			assertEquals("PLAYLIST_NOT_LOADED", event(m, missing));
			assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

			m.setCurrent.accept(builder(m).build());
			run(m, intent(m, "SAVE", m.file()));
			File file = new File(app.getFilesDir(), m.file());
			// Worked age: 2 * 86400000 ms is two days, past the one-day default, so the next load
			// reports STALE. assertTrue catches a failed timestamp change.
			assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
			Intent stale = run(m, intent(m, "LOAD", m.file())).get(0);
			assertEquals("PLAYLIST_NOT_LOADED", event(m, stale));
			assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

			// The file is overwritten with text that is not a playlist, so the next load fails
			// with ERROR_LOADING.
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			Intent corrupt = run(m, intent(m, "LOAD", m.file())).get(0);
			assertEquals("ERROR_LOADING", corrupt.getStringExtra(EXTRA + "STATUS"));

			// An empty file name gives an ERROR broadcast rather than NOT_LOADED, with status
			// ERROR_LOADING.
			Intent noName = run(m, intent(m, "LOAD", "")).get(0);
			assertEquals("ERROR", event(m, noName));
			assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelStopsALoadStillQueued() {
		for (Manager m : MANAGERS) {
			Playlist shell = builder(m).build();
			m.setCurrent.accept(shell);
			run(m, intent(m, "SAVE", m.file()));
			// CANCEL and LOAD go to the same service in one run, so the load is still queued when
			// the cancel arrives.
			List<Intent> events = run(m, intent(m, "CANCEL", null), intent(m, "LOAD", m.file()));
			// Only the cancellation is broadcast. The load sends nothing, the status is stored,
			// and the current playlist stays the very same instance.
			assertEquals(1, events.size());
			assertEquals("ERROR", event(m, events.get(0)));
			assertEquals("CANCELLED_LOADING", events.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_LOADING", storedStatus(m));
			assertSame(shell, m.getCurrent.get());
		}
	}

	@Test
	public void trackAdvanceFollowsRepeatAndShuffleModes() {
		Manager m = MANAGERS[0];
		Playlist playlist = builder(m).fromResources(app, array(m, "files"), array(m, "titles"),
				array(m, "descriptions"), array(m, "types")).build();
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, an automatic advance stays on index 0, while a manual one still moves to
		// index 1.
		assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		// With OFF at the last index 2, an automatic advance returns false and leaves the index at
		// 2.
		assertTrue(!playlist.next(Playlist.TrackAdvance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the same advance wraps from 2 to 0, and previous wraps from 0 back to 2.
		assertTrue(playlist.next(Playlist.TrackAdvance.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// A shuffled order starts at the current track and plays every track once.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		boolean[] played = new boolean[3];
		for (int i = 0; i < 3; i++) {
			played[playlist.getCurrentIndex()] = true;
			playlist.next(Playlist.TrackAdvance.MANUAL);
		}
		// Three manual steps over three tracks wrap back to index 2, where the shuffled order
		// started.
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(played[0] && played[1] && played[2]);
	}
}
