/*
 * Plays Audio551121's four-track playlist through AudioService's intents and binder, and checks
 * state, position, current item, local broadcasts and the notification. Every clip is registered
 * with ShadowMediaPlayer as 1000 ms long with a 10 ms preparation delay. Time passes only when
 * idle() advances the main looper: prepare completions, position and end of track all fall due
 * there. The receiver turns each broadcast into one string, the action suffix plus its main extra,
 * so tests can compare whole sequences.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's jobs through its own intents and binder, with Audio551121's shipped tracks (two
 * clips and the two of its M3U), each a 1 s clip to ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix every action and extra name is built on.
	 */
	private static final String P = "com.mivorio.dev413647.app993486.";
	private final ScreenTestSupport support = new ScreenTestSupport();
	/**
	 * Broadcasts as strings such as "STATE_CHANGED Playing" or "POSITION_CHANGED 700", in order.
	 */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// The playlist a screen builds from its four resource arrays.
		Playlist.Builder builder = new Playlist.Builder(support.app);
		builder.name = "Audio551121/playlist_993486_413647_551121";
		playlist = builder.addTracks(support.app, R.array.Audio551121_track_files, R.array.Audio551121_track_titles,
				R.array.Audio551121_track_descriptions, R.array.Audio551121_track_types).build();
		for (int clip = 1; clip <= 4; clip++) {
			// MediaInfo(1000, 10): a 1000 ms track whose prepare completes 10 ms after it is
			// started.
			ShadowMediaPlayer.addMediaInfo(support.asset("Audio551121/clip" + clip + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 10));
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(support.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strip the prefix, then pick the extra each action carries. With no such extra
				// the action stands alone, e.g. "TRACK_CHANGED" when it carries no now-playing
				// text.
				String action = intent.getAction().substring((P + "broadcast.").length());
				String extra = action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
						: intent.getStringExtra(P + (action.equals("ERROR") ? "extra.ERROR_MESSAGE" : action.equals("STATE_CHANGED") ? "extra.STATE" : "extra.NOW_PLAYING_TEXT"));
				heard.add(extra == null ? action : action + " " + extra);
			}
		}, filter);
		// The screens bind with START and take the service from the binder.
		Intent bind = new Intent(P + "audio.action.START", null, support.app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		service = (AudioService) ((ServiceBinder<?>) support.service(AudioService.class, bind).get().onBind(bind)).serviceRef.get();
	}

	private void send(String action, int track) {
		// TRACK_INDEX is always set; the tests pass -1 for actions that take no track.
		support.app.startService(new Intent(action, null, support.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", track));
		support.runStartedWork();
	}

	private void play(int track) {
		// Hand the list over and start from position 0 before the PLAY action, as a screen does.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		send(service.getPlayAction(), track);
	}

	private static void idle(int millis) {
		// Runs every main-looper task due within the next millis of test time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPlaysTheTrackOfTheListHandedOver() {
		play(1);
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		idle(10);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Birdsong bell", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		idle(400);
		assertEquals(400, service.getCurrentPosition());
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Birdsong bell", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
	}

	@Test
	public void pauseResumeSeekPreviousNextAndStop() {
		play(0);
		send(service.getPauseAction(), -1); // while Preparing: the track stays Paused once prepared
		idle(10);
		assertTrue(service.isPaused());
		play(0);
		// Pause after 300 ms of playing; 300 ms more leaves the position at 300.
		idle(300);
		send(service.getPauseAction(), -1);
		idle(300);
		assertTrue(service.isPaused());
		assertEquals(300, service.getCurrentPosition());
		play(0); // play on the paused track resumes it
		assertTrue(service.isPlaying());
		assertEquals(300, service.getCurrentPosition());
		service.seekTo(700);
		// The seek completes through a main-looper task, which is what broadcasts
		// POSITION_CHANGED.
		idle(0);
		assertEquals(700, service.getCurrentPosition());
		assertTrue(heard.contains("POSITION_CHANGED 700"));
		send(service.getNextAction(), -1);
		idle(10);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		send(service.getPreviousAction(), -1);
		idle(10);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped player has no track, so its duration reads -1.
		assertEquals(-1, service.getDuration());
		assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
	}

	@Test
	public void atTheEndOfATrackTheRepeatModeChoosesTheNext() {
		// OFF: the next track, and none after the last.
		play(2);
		// 10 ms to prepare, 1000 ms to play, then 10 ms for the next track to prepare: at 1020 ms
		// track 3 is playing.
		idle(10 + 1010);
		assertSame(playlist.getItem(3), service.getCurrentItem());
		assertTrue(service.isPlaying());
		// Track 3 ends with nothing after it while repeat is OFF.
		idle(1000);
		assertTrue(service.isStopped());
		// ALL_TRACKS: the first after the last.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(3);
		idle(10 + 1010);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		// ONE_TRACK: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Track 0 began at 1020 ms; at 2020 ms it ends and restarts. Its 10 ms prepare plus 5 ms
		// of play gives position 5 after idle(15).
		idle(1000);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		idle(15);
		assertTrue(service.isPlaying());
		assertEquals(5, service.getCurrentPosition());
	}

	@Test
	public void aTrackThatCannotPlaySendsErrorAndEndsStopped() {
		playlist = new Playlist.Builder("Audio551121/live", "Audio551121/live")
				.addTracks(new String[] {"http://127.0.0.1:9/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build();
		// setDataSource on this URI throws the registered IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/live"), new IOException("unreachable"));
		play(0);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Live"), heard);
	}

	@Test
	public void aPlayFromTheDownloadCacheLoadsItsPlaylistFirst() throws Exception {
		new Playlist.Loader(playlist).save(support.app, "Audio551121_playlist.json");
		Intent load = Audio551121_PlaylistManager.createLoadIntent(support.app, "Audio551121_playlist.json");
		// As Audio551121 builds it (the index is stale: the title finds the track).
		Intent play = new Intent(P + "audio.action.PLAY", null, support.app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "Birdsong bell")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio551121_PlaylistManager.getPackagePrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(support.app, 1, load, 0));
		// Sent through a PendingIntent as a screen would; support.await waits until the service
		// has left Stopped.
		PendingIntent.getService(support.app, 2, play, 0).send();
		support.await(() -> !service.isStopped());
		idle(10);
		assertTrue(service.isPlaying());
		assertEquals("Birdsong bell", service.getNowPlayingText());
		assertEquals(playlist.id, service.getPlaylist().id);
		// Its list held now, the same PLAY still finds the track by its title.
		PendingIntent.getService(support.app, 2, play, 0).send();
		support.runStartedWork();
		assertEquals("Birdsong bell", service.getNowPlayingText());
	}

	@Test
	public void aWaitingCachePlayIsResumedOnlyByItsOwnList() {
		// A PLAY naming a playlist id the service does not hold waits for that list.
		support.app.startService(new Intent(service.getPlayAction(), null, support.app, AudioService.class).putExtra(P + "extra.PLAYLIST_ID", playlist.id));
		support.runStartedWork();
		Playlist.Builder other = new Playlist.Builder(support.app);
		other.name = "Audio551130/playlist_993486_413647_551130";
		// A different list loading leaves the waiting PLAY untouched: still stopped, no list held.
		AudioService.onPlaylistLoaded(other.build());
		support.runStartedWork();
		assertTrue(service.isStopped() && service.getPlaylist() == null);
		// The list the PLAY named resumes it at track 0.
		AudioService.onPlaylistLoaded(playlist);
		support.runStartedWork();
		assertSame(playlist, service.getPlaylist());
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void aForegroundNotificationShowsTheTitleWhilePlaying() {
		NotificationManager notifications = (NotificationManager) support.app.getSystemService(Context.NOTIFICATION_SERVICE);
		play(0);
		idle(10);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Sunrise chime", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		send(service.getStopAction(), -1);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
