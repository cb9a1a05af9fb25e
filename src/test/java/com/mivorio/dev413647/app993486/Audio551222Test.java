/*
 * Drives the Audio551222 screen through Robolectric, one user job per test: expanding and
 * refreshing the track list, playback controls and the paused-time blink, shuffle and repeat,
 * sharing, track info for clips and streams, and setting a sound. Each test launches a fresh
 * screen and acts on rows, buttons and menu items. Time-bound behaviour, such as the elapsed time
 * and the blink, is checked by advancing the main looper with idle. The menu helper performs
 * options items and also returns the menu for reading checked or expanded states. Track info is
 * read through the support helper once dialog id 2 appears, and id 3 is the progress dialog shown
 * while a lookup runs.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.pick;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.rowTitles;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.rows;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio551222 screen's jobs, each started from its launcher entry with its shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio551222Test {
	/**
	 * Package prefix shared by the preferences file name and the SetRingtoneService extra keys.
	 */
	private static final String P = "com.mivorio.dev413647.app993486.";
	private final ScreenTestSupport support = new ScreenTestSupport();
	/**
	 * Kept so a test can stop or recreate the screen.
	 */
	private ActivityController<Audio551222> controller;
	private Audio551222 screen;

	/**
	 * Runs before every test with this screen's class, so each test starts from the clips the
	 * support helper sets up for it.
	 */
	@Before
	public void clips() throws IOException {
		support.clips(Audio551222.class);
	}

	private void launch(Intent extras) {
		controller = support.launch(Audio551222.class, extras);
		screen = controller.get();
	}

	/**
	 * Advances the main looper's clock by millis and runs the tasks due by then; 0 runs only what
	 * is already due.
	 */
	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * An id of 0 performs nothing and just returns the options menu for inspection; any other id
	 * is performed first, with no flags.
	 */
	private Menu menu(int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		if (id != 0) {
			menu.performIdentifierAction(id, 0);
		}
		return menu;
	}

	/**
	 * Takes the next started activity, which must be an ACTION_SEND, and returns its text.
	 */
	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTracksExpandedAndRefreshExpandsThemAgain() {
		launch(null);
		assertEquals("City Sounds", screen.getTitle());
		assertEquals(Arrays.asList("Tram bell", "Street beep", "City clip three", "City clip four"), rowTitles(screen));
		assertEquals("No track", text(screen, R.id.track_title));
		// The playlist built from the arrays is written to a file named after the screen.
		assertTrue(support.app.getFileStreamPath("Audio551222_playlist.json").exists());
		menu(R.id.refresh);
		// While the refresh work is pending, the refresh item's action view is expanded; it
		// collapses once the started work has run.
		assertTrue(menu(0).findItem(R.id.refresh).isActionViewExpanded());
		support.runStartedWork();
		assertFalse(menu(0).findItem(R.id.refresh).isActionViewExpanded());
		// Refreshing gives the same four tracks again.
		assertEquals(4, rowTitles(screen).size());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollowTheService() {
		launch(null);
		rows(screen).getChildAt(1).performClick();
		support.runStartedWork();
		assertTrue(support.service().isPlaying());
		assertEquals("Street beep", text(screen, R.id.track_title));
		// The tapped row's state view reads Playing.
		assertEquals("Playing", ((TextView) rows(screen).getChildAt(1).findViewById(R.id.row_state)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("1:05", text(screen, R.id.time_total));
		// After 2.5 s of looper time, the elapsed time reads 0:02, since only whole seconds are
		// shown.
		idle(2500);
		assertEquals("0:02", text(screen, R.id.time_current));
		support.click(screen, R.id.pause);
		assertTrue(support.service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		int shown = screen.findViewById(R.id.time_current).getVisibility();
		idle(500);
		// While paused, the time view toggles its visibility, which shows after half a second.
		assertTrue("the time blinks", shown != screen.findViewById(R.id.time_current).getVisibility());
		support.click(screen, R.id.play);
		assertTrue(support.service().isPlaying());
		support.click(screen, R.id.next);
		assertEquals("City clip three", text(screen, R.id.track_title));
		support.click(screen, R.id.prev);
		assertEquals("Street beep", text(screen, R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A fromUser change to 30000 ms stands for a drag, and idle(0) then lets the seek reach
		// the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle(0);
		assertEquals(30000, support.service().getCurrentPosition());
		support.click(screen, R.id.stop);
		assertTrue(support.service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		support.click(screen, R.id.play);
		// The stop menu item stops the service like the button does and leaves play visible.
		menu(R.id.stop);
		support.runStartedWork();
		assertTrue(support.service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void thePausedTimeStopsBlinkingWhenTheScreenStops() {
		launch(null);
		rows(screen).getChildAt(0).performClick();
		support.runStartedWork();
		support.click(screen, R.id.pause);
		// Pausing and stopping the activity ends the blink, so the time view stays visible.
		controller.pause().stop();
		// Both half-second steps are checked, so a toggle at either step fails the test.
		for (int tick = 0; tick < 2; tick++) {
			idle(500);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		}
	}

	@Test
	public void shuffleAndRepeatAreSwitchedStoredAndShownChecked() {
		launch(null);
		rows(screen).getChildAt(0).performClick();
		support.runStartedWork();
		// The shuffle indicator turns shuffle on and says so in a toast.
		support.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service().getShuffleMode());
		// The menu sets ONE_TRACK directly.
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service().getRepeatMode());
		// The menu is rebuilt and the looper run, so the checked states reflect the current modes.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu(0).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(0).findItem(R.id.repeat_mode_single).isChecked());
		// From ONE_TRACK, the repeat indicator moves on to ALL_TRACKS and says so.
		support.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service().getRepeatMode());
		// Both modes are stored by enum name in the preferences file named after AudioActivity.
		assertEquals("SHUFFLE ALL_TRACKS", support.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", "")
				+ " " + support.app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", ""));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() {
		launch(null);
		// Nothing plays yet, so the menu share sends a fixed default text.
		menu(R.id.share);
		assertEquals("Listening to Mivorio Audio", sharedText());
		// The context-menu share uses the chosen row's title.
		pick(screen, 0, "Share");
		assertEquals("Listening to Tram bell", sharedText());
		rows(screen).getChildAt(1).performClick();
		support.runStartedWork();
		// Once row 1 plays, the menu share sends its title.
		menu(R.id.share);
		assertEquals("Listening to Street beep", sharedText());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndStaysAfterRotation() throws Exception {
		// Artist and year tags are registered for the shipped clip1.wav, which row 0 plays as Tram
		// bell.
		ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio551222/clip1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tram Co");
		ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio551222/clip1.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		launch(null);
		pick(screen, 0, "Track info");
		// While the lookup runs, the second dialog shown is a progress dialog.
		assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof android.app.ProgressDialog);
		// The lookup runs off the main thread, so the test waits for dialog id 2.
		support.await(() -> shadowOf(screen).getDialogById(2) != null);
		assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
		// The screen is recreated after the lookup and read again from the controller.
		controller.recreate();
		screen = controller.get();
		support.runStartedWork();
		// The system shows the restored dialog again, prepared from the kept fields.
		screen.showDialog(2);
		// The expected text joins the dialog's texts with " | ": title, artist, year and the
		// track's closing text.
		assertEquals("Tram bell | Tram Co | 2024 | A short bell like a passing tram", support.trackInfo(screen));
	}

	@Test
	public void trackInfoOfStreamsAndOfTracksThatCannotBeRead() throws Exception {
		// There are two local servers: one answers with comma-separated statistics, the other with
		// an ordinary page.
		HttpServer radio = ScreenTestSupport.serve("/7.html", "<body>3,1,5,100,2,128,Night Traffic</body>");
		HttpServer site = ScreenTestSupport.serve("/7.html", "<p>It works</p>");
		// The saved entries, each given as type, location and title, are the statistics stream,
		// the plain-page stream and a missing asset.
		support.savePlaylist(Audio551222.class, "stream", ScreenTestSupport.url(radio, "/live"), "Radio one", "stream", ScreenTestSupport.url(site, "/live"), "Radio two",
				"asset", "missing.wav", "Lost clip");
		launch(null);
		pick(screen, 0, "Track info");
		// The statistics stream gives the title and song over a blank line, then the figures one
		// per line: 3 listeners, 2 unique, 5 peak, 100 max and 128 kbps.
		assertEquals("Radio one\n\nNight Traffic | Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps | About Radio one", support.trackInfo(screen));
		pick(screen, 1, "Track info");
		// A page with no statistics leaves only the title and the closing text.
		assertEquals("Radio two | About Radio two", support.trackInfo(screen));
		pick(screen, 2, "Track info");
		// A missing asset also gives only the title and the closing text.
		assertEquals("Lost clip | About Lost clip", support.trackInfo(screen));
		// A progress dialog left without its track closes with a message.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The toast is shown and the progress dialog is removed as well.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getDialogById(3));
		radio.stop(0);
		site.stop(0);
	}

	@Test
	public void aSoundIsSetOnceItsPermissionsAreGivenAndStreamsAreRefused() throws Exception {
		// The write-settings op is denied, so the first sound pick shows a dialog whose positive
		// button opens the system settings for a result.
		support.writeSettings(AppOpsManager.MODE_ERRORED);
		// The third entry is a stream, used only to check that streams are refused.
		support.savePlaylist(Audio551222.class, "asset", "clip1.wav", "Tram bell", "asset", "clip2.wav", "Street beep", "stream", "http://127.0.0.1:9/live", "Radio");
		launch(null);
		pick(screen, 1, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		// Returning with the op allowed leads to a storage permission request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// External storage was never marked mounted in this test, so even with both permissions
		// the pick ends in the storage toast.
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted, picking again starts SetRingtoneService with row 1's item, this
		// screen's simple class name as the folder and the notification type.
		pick(screen, 1, "Set as notification sound");
		Intent set = shadowOf(support.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Street beep", set.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").title);
		assertEquals("Audio551222", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		// A stream row is refused with a toast instead of starting the service.
		pick(screen, 2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackPlaysThatTrackAtTheStart() {
		// AutoPlayTrack is a zero-based row index, so 2 plays the third track.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(support.service().isPlaying());
		assertEquals("City clip three", text(screen, R.id.track_title));
	}
}
