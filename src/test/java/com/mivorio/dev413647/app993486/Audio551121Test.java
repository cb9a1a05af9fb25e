/*
 * Robolectric tests that drive the Audio551121 screen through the shared ScreenTestSupport helper,
 * one job per test. Each test calls open to launch the screen, which the helper methods below need
 * first. It then acts as the user would on rows, buttons, the options menu or the row context
 * menu, and lets any started work run. Finally it checks views, the bound AudioService, toasts,
 * dialogs, stored preferences or broadcasts. The @Before method runs with the screen's class ahead
 * of every launch.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.pick;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.rows;
import static com.mivorio.dev413647.app993486.ScreenTestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Each job of the Audio551121 screen, started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio551121Test {
    /**
     * JUnit makes a new test instance for each test, so whatever this helper holds never carries
     * over between tests.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Set by open; after controller.recreate the activity is a new object, so screen must be read
     * from the controller again.
     */
    private ActivityController<Audio551121> controller;
    private Audio551121 screen;

    @Before
    public void clips() throws Exception {
        support.clips(Audio551121.class);
    }

    /**
     * extras may be null for a plain launch.
     */
    private void open(Intent extras) {
        controller = support.launch(Audio551121.class, extras);
        screen = controller.get();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Follows the framework's order: prepare first so checked and visible items match the current
     * playback, then select, then run the work the selection started so later assertions see its
     * effect.
     */
    private void option(int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        support.runStartedWork();
    }

    /**
     * Each call consumes one started activity, so two shares need two calls, in the order they
     * were sent.
     */
    private String sent() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        open(null);
        assertEquals("Morning Sounds", screen.getTitle());
        assertEquals(4, rows(screen).getChildCount());
        assertEquals("Sunrise chime", text(rows(screen).getChildAt(0), R.id.row_title));
        assertEquals("Morning clip four", text(rows(screen).getChildAt(3), R.id.row_title));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open(null);
        // Row 1 starts playing, and runStartedWork lets the service report back; a duration of 65
        // seconds shows as 1:05 (65 / 60 = 1 minute, 65 % 60 = 5 seconds).
        rows(screen).getChildAt(1).performClick();
        support.runStartedWork();
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Birdsong bell", text(controls, R.id.track_title));
        assertEquals("1:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));

        support.click(screen, R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: idling 500 ms on the main looper shows it again,
        // and another 500 ms reaches the next phase, so play must leave it visible in whichever
        // phase it is.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        support.click(screen, R.id.play);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));

        // Next moves from row 1 to row 2 and prev moves back, so the title returns to the one row
        // 1 holds.
        support.click(screen, R.id.next);
        assertEquals("Morning clip three", text(controls, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals("Birdsong bell", text(controls, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag to 30000 ms seeks to 30 seconds: 30000 / 1000 = 30, and 30 / 60 = 0 minutes,
        // which shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.runStartedWork();
        assertEquals("0:30", text(controls, R.id.time_current));

        // Stopping by the button and by the options menu must both show play again; the row also
        // reports Stopped.
        support.click(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, support.service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        support.click(screen, R.id.play);
        option(R.id.stop);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("Stopped", text(rows(screen).getChildAt(1), R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatAreSwitchedStoredAndFollowed() {
        open(null);
        // The first tap on the shuffle indicator turns shuffle on, and the first tap on the repeat
        // indicator repeats the current song; the menu then changes repeat to all tracks.
        support.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        support.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        AudioService service = support.service();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The repeat mode is stored by enum name under REPEAT_MODE in the preferences file the
        // assertion reads, as well as being set on the service.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev413647.app993486.AudioActivity", 0).getString("REPEAT_MODE", null));
        // Preparing the menu again must check the items that match the service's modes.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheApp() {
        // With nothing playing, share sends the app's line; the context menu's share on row 2
        // sends that track's title instead.
        open(null);
        option(R.id.share);
        assertEquals("Listening to Mivorio Audio", sent());
        pick(screen, 2, screen.getString(R.string.audio_context_menu_share));
        assertEquals("Listening to Morning clip three", sent());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The metadata is registered before launch so the lookup on row 0's asset finds an artist;
        // no album is given, so the album line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio551121/clip1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        open(null);
        pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        // The lookup runs off the main thread, so the test waits for the flag; a progress dialog
        // is shown while it runs, and dialog 2 is the track-info dialog.
        support.await(() -> screen.showingTrackInfo);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Sunrise chime", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Dawn Choir", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatisticsOfALiveStreamOrNoneWhenItHasNone() throws Exception {
        // The assertions map the comma-separated fields as current listeners 5, status 1 (online),
        // peak 9, max 50, unique 4, bitrate 128 and the title Song A.
        HttpServer server = ScreenTestSupport.serve("/7.html", "<html><body>5,1,9,50,4,128,Song A</body></html>");
        try {
            support.savePlaylist(Audio551121.class, "stream", ScreenTestSupport.url(server, "/stream"), "Radio");
            open(null);
            View info = lookUp();
            assertEquals("Radio\n\nSong A", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            // A page with no statistics line replaces the first one, so the second lookup keeps
            // only the playlist title and leaves the statistics empty.
            server.removeContext("/7.html");
            ScreenTestSupport.page(server, "/7.html", "It works");
            lookUp();
            // Robolectric prepares a dialog only when it is made: the fields are what dialog 2 shows.
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            // Stopping in finally, with no delay, releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    private View lookUp() throws InterruptedException {
        // Clearing the flag first makes await wait for this lookup, not return at once on the flag
        // an earlier lookup left set.
        screen.showingTrackInfo = false;
        pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        support.await(() -> screen.showingTrackInfo);
        return shadowOf(screen).getDialogById(2).getWindow().getDecorView();
    }

    @Test
    public void refreshExpandsTheSavedPlaylistAnew() throws Exception {
        // A saved playlist holding one asset entry is shown as is at launch; refresh expands the
        // playlist again and gives the four clips.
        support.savePlaylist(Audio551121.class, "asset", "clip4.wav", "Old track");
        open(null);
        assertEquals(1, rows(screen).getChildCount());
        option(R.id.refresh);
        assertEquals(4, rows(screen).getChildCount());
        assertEquals("Sunrise chime", text(rows(screen).getChildAt(0), R.id.row_title));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundThroughThePermissionFlows() throws Exception {
        // The receiver is registered before launch so the RINGTONE_SET broadcast from the service
        // is not missed.
        List<String> heard = new ArrayList<>();
        IntentFilter set = new IntentFilter(SetRingtoneService.PREFIX + "RINGTONE_SET");
        set.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(support.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, set);
        open(null);
        // With the write-settings permission refused, choosing the alarm sound first shows an
        // explanation, and its positive button opens the system's write-settings screen.
        support.writeSettings(AppOpsManager.MODE_ERRORED);
        pick(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        support.runStartedWork();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is allowed before the result comes back. The screen then asks for a
        // runtime permission, and granting it reaches the storage check, which fails while
        // external storage is not mounted.
        support.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(support.app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
        // The service copies the file off the main thread, so the test waits for its broadcast
        // before reading the default alarm sound.
        support.await(() -> !heard.isEmpty());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        try (InputStream sound = screen.getContentResolver().openInputStream(alarm)) {
            // The sound the default alarm URI points to must hold as many bytes as row 0's asset.
            assertEquals(screen.getAssets().openFd("Audio551121/clip1.wav").getLength(), sound.readAllBytes().length);
        }
    }

    @Test
    public void aLaunchPlaysItsAutoPlayTrackAndRotationKeepsTheTrackInfo() throws Exception {
        // The AutoPlayTrack extra starts row 2 playing at launch, with no tap.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Morning clip three", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("Playing", text(rows(screen).getChildAt(2), R.id.row_state));
        pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        support.await(() -> screen.showingTrackInfo);
        // recreate destroys the activity and builds it again from its saved state, so the playing
        // row and the track-info flag must survive that.
        controller.recreate();
        screen = controller.get();
        support.runStartedWork();
        // The framework shows managed dialogs again; Robolectric's showDialog keeps none, so the test does.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        // The dialog still shows row 0's title while row 2 plays, because the info belongs to the
        // row that was picked, not to the track that is playing.
        assertEquals("Sunrise chime", text(shadowOf(screen).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
        assertEquals("Playing", text(rows(screen).getChildAt(2), R.id.row_state));
    }
}
