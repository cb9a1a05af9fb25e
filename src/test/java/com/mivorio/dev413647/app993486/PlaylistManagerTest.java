/*
 * Runs each of four screens' playlist manager services, found by class name, through LOAD, EXPAND,
 * SAVE and CANCEL. Intents go straight to onStartCommand; then all loopers are idled so workers
 * finish and broadcasts arrive. Each test checks the recorded broadcasts, the STATUS string the
 * manager keeps in its shared preferences, and the manager's static playlist, reached by
 * reflection. Two intents delivered before any idling let a CANCEL overtake the job it cancels.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Each playlist manager's LOAD, EXPAND, SAVE and CANCEL, run from its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix; X below is the prefix of the managers' extras.
	 */
	private static final String P = "com.mivorio.dev413647.app993486.";
	private static final String X = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each screen name is the prefix of its manager class, its actions and its resource
		// arrays.
		return Arrays.asList(new Object[][] {{"Audio551121"}, {"Audio551130"}, {"Audio551210"}, {"Audio551222"}});
	}

	private final String screen;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Class<? extends Service> manager;
	private ServiceController<? extends Service> controller;
	private int startId;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void startManager() throws Exception {
		// e.g. P + "Audio551130_PlaylistManager"; a missing class fails setUp.
		manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				// Recorded as the last action segment and the STATUS extra, e.g.
				// "PLAYLIST_NOT_LOADED:STALE", or ":null" without one.
				broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(X + "STATUS"));
			}
		}, filter);
		// Created but never started; run() calls onStartCommand itself with rising start ids.
		controller = Robolectric.buildService(manager).create();
	}

	@Test
	public void loadReportsFreshStaleNotFoundAndErrors() throws Exception {
		Playlist saved = screenTracks();
		saved.setCurrentIndex(1);
		new Playlist.Loader(saved).save(context, "saved.json");
		assertEquals("[PLAYLIST_LOADED:null]", run(load("saved.json")));
		assertEquals("FRESH", status());
		Playlist loaded = slot("get");
		assertTrue(loaded.matches(screenPlaylist()) && loaded.isSameOrder(saved) && loaded.isCurrentIndex(1) && loaded.size() == 4);

		// Saved two days ago: older than the default maximum age of one day.
		File file = new File(context.getFilesDir(), "saved.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		Files.write(file.toPath(), json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes());
		assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(load("saved.json")));
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(load("missing.json")));
		Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes());
		assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(load("bad.json")));
		assertEquals("ERROR_LOADING", status());
	}

	@Test
	public void expandBuildsTheScreenTracksAndSavesThem() throws Exception {
		// The screen's type and file arrays must allow expansion for EXPAND to do anything.
		assertTrue(Playlist.isExpandable(context, array("types"), array("files")));
		// The slot holds the screen's key and no tracks, as a screen hands it over.
		slot("set", screenPlaylist());
		// A PLAY from the download cache that waits for this list: its fourth track comes with the expansion.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// A PLAY for track 3 of a list with no tracks yet waits for that list.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", screenPlaylist().id).putExtra(P + "extra.TRACK_INDEX", 3), 0, 1);
		// EXPAND with SAVE_AFTER_EXPANDING reports expanded, then saved, into saved.json.
		assertEquals("[PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", run(expand().putExtra(X + "FILENAME", "saved.json")));
		assertEquals("SAVED", status());
		Playlist expanded = slot("get");
		// Expansion hands the new list to the waiting PLAY, which takes its fourth track.
		assertSame(expanded, player.getPlaylist());
		assertSame(expanded.getItem(3), player.getCurrentItem());
		assertEquals(4, expanded.size());
		assertTrue(expanded.getItem(3).isAsset() && "clip4.wav".equals(expanded.getUri(3)) && screen.equals(expanded.folder));
		Playlist built = screenTracks();
		assertTrue(built.matches(expanded) && built.isSameOrder(expanded));

		// Reading saved.json back gives the same tracks in the same order.
		Playlist.Loader loader = new Playlist.Loader();
		loader.load(context, "saved.json");
		assertTrue(loader.createPlaylist(context).isSameOrder(expanded));
	}

	@Test
	public void saveErrorsAndCancelledExpandReportOnce() throws Exception {
		slot("set", screenPlaylist());
		assertEquals("[ERROR:ERROR_SAVING]", run(intent("SAVE").putExtra(X + "FILENAME", "no/such/dir.json")));
		assertEquals("ERROR_SAVING", status());
		assertEquals("[ERROR:CANCELLED_EXPANDING]", run(expand(), intent("CANCEL")));
		assertEquals("CANCELLED_EXPANDING", status());
	}

	@Test
	public void cancelledLoadReportsOnce() throws Exception {
		new Playlist.Loader(screenTracks()).save(context, "saved.json");
		assertEquals("[ERROR:CANCELLED_LOADING]", run(load("saved.json"), intent("CANCEL")));
		assertEquals("CANCELLED_LOADING", status());
	}

	/** Starts the manager with each intent, as startService does, then runs its worker and the broadcasts. */
	private String run(Intent... intents) {
		// Only this run's broadcasts are returned.
		broadcasts.clear();
		for (Intent intent : intents) {
			controller.get().onStartCommand(intent, 0, ++startId);
		}
		// Idling every looper lets the managers' worker threads finish their jobs.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		// The main looper is idled once more, because workers may post to it after its turn in the
		// first pass.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.toString();
	}

	private Intent intent(String action) {
		// Explicit intent to the screen's manager, e.g. P +
		// "Audio551130.PlaylistManager.action.LOAD".
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, context, manager);
	}

	private Intent load(String filename) {
		return intent("LOAD").putExtra(X + "FILENAME", filename);
	}

	private Intent expand() {
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private int array(String kind) {
		// Looks up e.g. "Audio551130_track_files" by name; getIdentifier gives 0 when there is no
		// such array.
		return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
	}

	/** What a screen hands the manager before EXPAND: its key and no tracks yet. */
	private Playlist screenPlaylist() {
		return screenBuilder().build();
	}

	/** What a screen builds from its four resource arrays. */
	private Playlist screenTracks() {
		return screenBuilder().addTracks(context, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private Playlist.Builder screenBuilder() {
		Playlist.Builder builder = new Playlist.Builder(context);
		// "Audio" is five characters, so for Audio551130 the name is
		// "Audio551130/playlist_993486_413647_551130".
		builder.name = screen + "/playlist_993486_413647_" + screen.substring(5);
		return builder;
	}

	private String status() {
		// The manager stores its last STATUS in preferences named after its screen.
		return context.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	/** The manager's static playlist slot (getLoadedPlaylist/setLoadedPlaylist in Audio551210). */
	private Playlist slot(String verb, Playlist... playlist) throws Exception {
		// e.g. "getCurrentPlaylist" or, for Audio551210, "setLoadedPlaylist"; no playlist argument
		// means the getter.
		String name = verb + (screen.equals("Audio551210") ? "LoadedPlaylist" : "CurrentPlaylist");
		Method method = playlist.length == 0 ? manager.getDeclaredMethod(name) : manager.getDeclaredMethod(name, Playlist.class);
		// Static methods are invoked on null; the array cast passes the playlists as the argument
		// list, empty for the getter.
		return (Playlist) method.invoke(null, (Object[]) playlist);
	}
}
