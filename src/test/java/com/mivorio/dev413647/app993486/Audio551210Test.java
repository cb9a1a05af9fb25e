/*
 * Drives the Audio551210 screen through Robolectric, one user job per test: playback controls,
 * shuffle and repeat, sharing, track info, setting a sound, reloading and rotation. Each test
 * opens a fresh screen, optionally after saving a playlist whose entries are titled Saved 0, Saved
 * 1 and so on. It then acts on rows, buttons and menu items and runs the started work before
 * checking the playing service, the views, the stored preferences or the dialogs. Dialog id 2 is
 * the track info dialog, and id 3 is the progress dialog shown during a lookup. Track info is read
 * from the screen's kept fields, and stream statistics come from a local HTTP server.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

/**
 * The Audio551210 screen's jobs, each from its launcher entry: its shipped tracks (two clips and
 * the two of its M3U, which its playlist manager expands) or a playlist saved before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio551210Test {
    /**
     * Package prefix shared by the preferences file name and the SetRingtoneService extra keys.
     */
    private static final String P = "com.mivorio.dev413647.app993486.";
    /**
     * Shared helper for launching, clicking, running started work and reaching the playing
     * service.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Kept so a test can recreate the screen and read the new instance from it.
     */
    private ActivityController<Audio551210> controller;
    private Audio551210 screen;

    /**
     * Runs before every test with this screen's class, so each test starts from the clips the
     * support helper sets up for it.
     */
    @Before
    public void clips() throws Exception {
        support.clips(Audio551210.class);
    }

    /** Opens the screen; type/file pairs, if any, are first saved as its playlist, titled "Saved n". */
    private void open(Intent extras, String... savedTracks) throws Exception {
        // With no pairs, the screen starts from its shipped tracks.
        if (savedTracks.length > 0) {
            List<String> tracks = new ArrayList<>();
            // Each pair becomes a type, file and title triple, numbered by i / 2, so the pairs at
            // i = 0, 2 and 4 are titled Saved 0, Saved 1 and Saved 2; an odd count makes
            // savedTracks[i + 1] run past the end and throw.
            for (int i = 0; i < savedTracks.length; i += 2) {
                tracks.addAll(List.of(savedTracks[i], savedTracks[i + 1], "Saved " + i / 2));
            }
            support.savePlaylist(Audio551210.class, tracks.toArray(new String[0]));
        }
        controller = support.launch(Audio551210.class, extras);
        screen = controller.get();
    }

    /**
     * Clicks an options item and then runs the work it started, so callers can check the result at
     * once.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        support.runStartedWork();
    }

    /** What the track-info dialog shows, once the lookup is done: title | stream statistics or artist; then OK. */
    private String trackInfo(int row) throws Exception {
        // The lookup runs off the main thread, so the flag is awaited before the fields are read.
        pick(screen, row, "Track info");
        support.await(() -> screen.showingTrackInfo);
        // android.R.id.button1 is the dialog's positive button; pressing OK closes the dialog
        // between calls.
        shadowOf(screen).getDialogById(2).findViewById(android.R.id.button1).performClick();
        // Statistics and artist are joined with no separator because a stream fills only the
        // statistics and a tagged clip only the artist; row 2 with artist Creek band gives "Saved
        // 2 | Creek band", and a track with neither ends in "| ".
        return screen.trackInfoTitle + " | " + screen.trackInfoShoutcast + screen.trackInfoArtist;
    }

    @Test
    public void opensWithItsTitleExpandedTracksAndControls() throws Exception {
        open(null);
        assertEquals("Nature Sounds", screen.getTitle());
        assertEquals(List.of("Creek tone", "Forest note", "Nature clip three", "Nature clip four"), rowTitles(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        // At start nothing plays, so play is shown and pause is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        open(null);
        // Row 1 is tapped; the views follow only after the started work runs.
        rows(screen).getChildAt(1).performClick();
        support.runStartedWork();
        assertEquals(AudioService.PlayerState.Playing, support.service().getState());
        assertEquals("Forest note", text(screen, R.id.track_title));
        // 1:05 is 65 seconds written as minutes and two-digit seconds.
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        support.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, support.service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second of main-looper time is enough for the paused time view to toggle its
        // visibility.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", time.getVisibility() != shown);

        support.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, support.service().getState());
        // next and prev follow the list order, from row 1 to row 2 and back.
        support.click(screen, R.id.next);
        assertEquals("Nature clip three", text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals("Forest note", text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A fromUser change to 30000 ms stands for a drag; after the started work the service is
        // at 30000 and the current time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.runStartedWork();
        assertEquals(30000, support.service().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        support.click(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, support.service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        // The stop menu item stops the service like the button does and leaves play visible.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, support.service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSwitchedStoredCheckedAndFollowed() throws Exception {
        open(null);
        // The shuffle indicator turns shuffle on and says so in a toast; the first repeat tap then
        // gives ONE_TRACK.
        support.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service().getShuffleMode());
        support.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service().getRepeatMode());
        // The repeat_mode_all menu item sets ALL_TRACKS directly, replacing the ONE_TRACK set by
        // the indicator.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service().getRepeatMode());
        // Both modes are stored by enum name under REPEAT_MODE and PLAYLIST_MODE, in the
        // preferences file named after AudioActivity.
        assertEquals("ALL_TRACKS SHUFFLE", support.app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", "")
                + " " + support.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        // The menu is invalidated and rebuilt so its checked states come from the modes just set.
        screen.invalidateOptionsMenu();
        support.runStartedWork();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        open(null);
        menu(R.id.share);
        // With nothing playing, the menu share sends a fixed default text rather than a track
        // title.
        assertEquals("Listening to Mivorio Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context-menu share sends the chosen row's title, here row 1.
        pick(screen, 1, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Forest note", sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsStreamStatisticsTagsOrTheTrackAlone() throws Exception {
        // The server's body has seven comma-separated fields; the expected text below reads 5 as
        // listeners, 4 as unique, 10 as peak, 100 as max, 128 as the kbps bitrate and Forest radio
        // as the song.
        HttpServer server = ScreenTestSupport.serve("/7.html", "<body>5,1,10,100,4,128,Forest radio</body>");
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio551210/clip1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Creek band");
        // Saved 0 is a stream on the local server, Saved 1 is a missing asset, and Saved 2 is the
        // shipped clip1.wav tagged with the artist Creek band.
        open(null, "stream", ScreenTestSupport.url(server, "/stream"), "asset", "missing.wav", "asset", "clip1.wav");
        // For a stream, the title joins the entry title and the song with a blank line, and the
        // statistics text puts each figure on its own line.
        assertEquals("Saved 0\n\nForest radio | Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                trackInfo(0));
        // The dialog's statistics view shows the same text the screen keeps in trackInfoShoutcast.
        assertEquals(screen.trackInfoShoutcast, ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.shoutcast_text)).getText().toString());
        // A missing asset gives only its title, with no statistics and no artist.
        assertEquals("Saved 1 | ", trackInfo(1));
        assertEquals("Saved 2 | Creek band", trackInfo(2));
        // Once each lookup has ended, the progress dialog is gone.
        assertNull("the progress dialog is closed", shadowOf(screen).getDialogById(3));
        // The server is stopped only after all three lookups.
        server.stop(0);
    }

    @Test
    public void setAsSoundAsksForSettingsAndStorageThenStartsTheService() throws Exception {
        open(null);
        // Storage is mounted but the write-settings op is denied, so the alarm pick first shows a
        // dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support.writeSettings(AppOpsManager.MODE_ERRORED);
        pick(screen, 1, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.runStartedWork();
        // The dialog's positive button opened the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        support.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with the op allowed leads to a storage permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(support.app).grantPermissions(storage);
        // The result is delivered by hand with the request code the screen used, and it then
        // starts SetRingtoneService.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(support.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras carry row 1's item, the screen's simple class name as the folder and the
        // alarm ringtone type, each under the service's prefixed key.
        assertEquals("Forest note Audio551210 " + RingtoneManager.TYPE_ALARM, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title
                + " " + set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER") + " " + set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Once storage is unmounted, the notification pick fails with a toast that names the sound
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 1, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPlaylistLoadsAtStartAndRefreshExpandsTheShippedOne() throws Exception {
        open(null, "asset", "clip2.wav");
        // The single saved entry replaces the shipped tracks at start.
        assertEquals(List.of("Saved 0"), rowTitles(screen));
        // Refresh rebuilds the four shipped tracks from the screen's arrays.
        menu(R.id.refresh);
        assertEquals(List.of("Creek tone", "Forest note", "Nature clip three", "Nature clip four"), rowTitles(screen));
        // Reading the playlist file back shows that refresh also rewrote it with the four tracks.
        Playlist.Loader saved = new Playlist.Loader();
        saved.load(support.app, "Audio551210_playlist.json");
        assertEquals(4, saved.createPlaylist(support.app).size());
    }

    @Test
    public void autoPlayTrackPlaysAndRotationKeepsTheTrackInfo() throws Exception {
        // AutoPlayTrack is a zero-based row index, so 2 plays the third track.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Nature clip three", support.service().getCurrentItem().title);
        pick(screen, 2, "Track info");
        // The lookup is allowed to finish before the rotation.
        support.await(() -> screen.showingTrackInfo);
        // recreate replaces the activity, so screen is read again from the controller.
        controller.recreate();
        screen = controller.get();
        support.runStartedWork();
        assertEquals("Nature clip three", text(screen, R.id.track_title));
        // pendingTrackInfoItem stays null after the rotation, so the finished lookup is not run
        // again.
        assertNull("the finished lookup is not started again", screen.pendingTrackInfoItem);
        // The framework shows the restored dialog again, filled from the kept fields.
        screen.showDialog(2);
        assertEquals("Nature clip three", ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aProgressDialogWithNoLookupLeftClosesWithTheMessage() throws Exception {
        open(null);
        // As the framework restores the progress dialog after a rotation that came once the lookup's
        // result was taken: there is no pending item.
        screen.showDialog(3);
        support.runStartedWork();
        // The progress dialog removes itself and shows the failure toast.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
