/*
 * Drives the Audio551130 screen through Robolectric, one user job per test: listing and playing
 * tracks, shuffle and repeat, sharing, track info, setting a sound and reloading the playlist.
 * Each test launches a fresh screen through the shared support helper and acts on rows, buttons
 * and menu items. It then runs the started background work before reading the playing service and
 * the views. The controller is kept so a test can recreate the screen. Stream tests start a local
 * HTTP server that returns a comma-separated statistics body and stop it once its lookup has been
 * read.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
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
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

/** The Audio551130 screen's jobs, each started from its launcher entry with its shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio551130Test {
    /**
     * Shared helper for launching, clicking, running started work and reaching the playing
     * service; JUnit makes a new test instance per test, so none of its state carries over between
     * tests.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Kept alongside the screen so a test can recreate the activity, which replaces the instance
     * that screen refers to.
     */
    private ActivityController<Audio551130> controller;
    private Audio551130 screen;

    /**
     * Runs before every test with this screen's class, so each test starts from the clips the
     * support helper sets up for it.
     */
    @Before
    public void clips() throws Exception {
        support.clips(Audio551130.class);
    }

    /**
     * A null extras intent is a plain launcher start, and an intent carrying AutoPlayTrack starts
     * playback at that row; both fields are reassigned, so each call yields a fresh screen.
     */
    private void launch(Intent extras) {
        controller = support.launch(Audio551130.class, extras);
        screen = controller.get();
    }

    @Test
    public void opensWithItsTitleAndTracksExpandedFromItsArrays() {
        launch(null);
        assertEquals("Evening Sounds", screen.getTitle().toString());
        assertEquals(List.of("Dusk hum", "Twilight tone", "Evening clip three", "Evening clip four"), rowTitles(screen));
        // Before anything plays, the title view shows the No track placeholder.
        assertEquals("No track", text(screen, R.id.track_title));
        // Expanding the arrays at the first start also writes a playlist file named after the
        // screen, which a later start loads instead.
        assertTrue(new File(support.app.getFilesDir(), "Audio551130_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        launch(null);
        // Tapping a row only asks the service to play; the views update after the started work is
        // run.
        rows(screen).getChildAt(0).performClick();
        support.runStartedWork();
        assertTrue(support.service().isPlaying());
        assertEquals(support.service().getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 1:05 is 65 seconds written as minutes and two-digit seconds.
        assertEquals("1:05", text(screen, R.id.time_total));

        support.click(screen, R.id.pause);
        assertTrue(support.service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks, so its visibility after one second of main-looper
        // time must differ from before.
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(before != time.getVisibility());
        support.click(screen, R.id.play);
        assertTrue(support.service().isPlaying());

        // next and prev move through the list order, here from the first row to the second and
        // back.
        support.click(screen, R.id.next);
        assertEquals("Twilight tone", support.service().getCurrentItem().title);
        support.click(screen, R.id.prev);
        assertEquals("Dusk hum", support.service().getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        ((ShadowSeekBar) shadowOf(seekBar)).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.runStartedWork();
        assertEquals(30000, support.service().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        // Stopping keeps the play button visible; the stop menu item stops the service in the same
        // way and leaves the title view empty, unlike the No track placeholder shown at start.
        support.click(screen, R.id.stop);
        assertTrue(support.service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.runStartedWork();
        assertTrue(support.service().isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreStoredShownCheckedAndFollowedByTheService() {
        launch(null);
        // A tap on the repeat indicator moves the repeat mode on and announces it in a toast; from
        // a fresh start the first tap gives ONE_TRACK.
        support.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service().getShuffleMode());
        // The shuffle mode is stored by enum name under PLAYLIST_MODE, in a preferences file named
        // after AudioActivity rather than after this screen.
        assertEquals("SHUFFLE", support.app.getSharedPreferences("com.mivorio.dev413647.app993486.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checked states are read from the current
        // modes rather than from the menu as first built.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() {
        launch(null);
        // Row 1 is played first so that the menu share and the row share give different texts.
        rows(screen).getChildAt(1).performClick();
        support.runStartedWork();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share puts "Listening to " before the service's now-playing text.
        assertEquals("Listening to " + support.service().getNowPlayingText(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from row 0's context menu uses that row's title even though row 1 is playing.
        pick(screen, 0, screen.getString(R.string.audio_context_menu_share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Dusk hum", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsStreamStatisticsTagsOrTheTrackAlone() throws Exception {
        // The local server answers the stream's statistics request with seven comma-separated
        // fields; as the expectations below show, 128 is the bitrate and Night song is the current
        // song.
        HttpServer server = ScreenTestSupport.serve("/7.html", "<body>5,1,9,100,4,128,Night song</body>");
        // Three entries saved as type, location and title triples replace the shipped arrays at
        // launch: a stream on the local server, the shipped clip1.wav with an artist tag, and
        // gone.wav.
        support.savePlaylist(Audio551130.class, "stream", ScreenTestSupport.url(server, "/live"), "Radio", "asset", "clip1.wav", "Tagged clip", "asset", "gone.wav", "Lost clip");
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio551130/clip1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        launch(null);

        pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        // The lookup runs off the main thread, so the test waits for the screen's showingTrackInfo
        // flag before reading the dialog.
        support.await(() -> screen.showingTrackInfo);
        server.stop(0);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String separator = System.lineSeparator();
        // For a stream, the title view joins the entry title and the song title with two line
        // separators.
        assertEquals("Radio" + separator + separator + "Night song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));

        // The flag is cleared by hand so that the next wait holds until the second lookup sets it
        // again, instead of passing at once.
        screen.showingTrackInfo = false;
        pick(screen, 1, screen.getString(R.string.audio_context_menu_track_info));
        support.await(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tagged clip", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        // A tagged clip shows its artist and hides the stream statistics view.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        pick(screen, 2, screen.getString(R.string.audio_context_menu_track_info));
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Lost clip", text(info, R.id.title_text));
        // With no tags found, only the entry title is shown and the artist view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Showing the progress dialog with no lookup pending ends in the failure toast rather than
        // a track info dialog.
        screen.showDialog(3);
        support.runStartedWork();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundIsSetAfterTheWriteSettingsAndStoragePermissionsOrRefused() {
        // With the write-settings app op denied, choosing a sound first shows a dialog whose
        // positive button opens the system write-settings screen for a result.
        support.writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(null);
        pick(screen, 0, screen.getString(R.string.audio_context_menu_notification_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        support.runStartedWork();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        support.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back with the op now allowed makes the screen ask for storage permission with
        // request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand; granting it starts SetRingtoneService for
        // the chosen row.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(support.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", -1));
        // The folder extra is the screen's simple class name, and the item extra is row 0's track.
        assertEquals("Audio551130", set.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));
        assertEquals("Dusk hum", ((AudioItem) set.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);

        // With storage removed, choosing the alarm sound fails with a toast that names the sound
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 1, screen.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the " + screen.getString(R.string.alarm_sound) + ": no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPlaylistLoadsOnTheNextStartAndRefreshExpandsTheArrays() throws Exception {
        // A playlist saved before the launch is loaded in place of the shipped arrays.
        support.savePlaylist(Audio551130.class, "asset", "clip1.wav", "Saved clip");
        launch(null);
        assertEquals(List.of("Saved clip"), rowTitles(screen));
        // Refresh rebuilds the list from the arrays once its started work runs, dropping the
        // single saved entry.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.runStartedWork();
        assertEquals(List.of("Dusk hum", "Twilight tone", "Evening clip three", "Evening clip four"), rowTitles(screen));
    }

    @Test
    public void autoPlayTrackPlaysAndRotationKeepsTheTrackInfo() {
        // AutoPlayTrack is a zero-based row index, so 1 plays the second track.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Twilight tone", support.service().getCurrentItem().title);
        // Track info is opened for row 2 before the rotation so that the screen has a finished
        // lookup to keep.
        pick(screen, 2, screen.getString(R.string.audio_context_menu_track_info));
        support.runStartedWork();
        // recreate destroys the old activity and returns a new one, so screen is reassigned.
        screen = controller.recreate().get();
        support.runStartedWork();
        // The showingTrackInfo flag survives the recreation.
        assertTrue(screen.showingTrackInfo);
        // The system shows the restored dialog again, prepared from the kept fields.
        screen.showDialog(2);
        assertEquals("Evening clip three", text(shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview), R.id.title_text));
    }
}
