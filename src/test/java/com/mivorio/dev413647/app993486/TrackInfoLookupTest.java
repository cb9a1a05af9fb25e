/*
 * Runs OnlineInfoTask on the /stream URL of a local HttpServer that serves a page at /7.html, and
 * checks the error it reports for a page that is not statistics, for a page whose fields do not
 * parse and for a stopped server, each followed by the empty result. It then checks on four
 * screens that once the statistics page has failed, a stream's track info stays the same after the
 * page changes, and that a track-info lookup cut off by a rotation still shows the first row's
 * title.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The stream-statistics lookup's answers for pages that are not statistics, and for no page; a lookup that a rotation restores. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final ScreenTestSupport support = new ScreenTestSupport();

    @Test
    public void aFailedLookupReportsWhyThenAnEmptyResult() throws Exception {
        // The codes come from onError: -1 for a page with no comma list, -3 when the third field
        // is x rather than a number, -2 with null html when no server answers.
        assertEquals("-1 stream | empty", lookUp("<p>It works</p>", true));
        assertEquals("-3 stream | empty", lookUp("<body>1,1,x,4,5,6,Title</body>", true));
        assertEquals("-2 null | empty", lookUp("", false));
    }

    private String lookUp(String page, boolean running) throws Exception {
        HttpServer server = ScreenTestSupport.serve("/7.html", page);
        if (!running) {
            // Stopping before the lookup makes the connection fail.
            server.stop(0);
        }
        List<String> calls = new ArrayList<>();
        String stream = ScreenTestSupport.url(server, "/stream");
        new OnlineInfoTask(new OnlineInfoTask.ResultListener() {
            @Override
            public void onResult(TrackInfo info) {
                // The empty result must be the very instance that TrackInfo.empty() returns.
                assertSame(TrackInfo.empty(), info);
                calls.add("empty");
            }

            @Override
            public void onError(String html, int type) {
                calls.add(type + " " + html);
            }
        }).execute(stream);
        // The task answers off the main thread, so this waits, for up to 10 s, for both callbacks.
        support.await(() -> calls.size() == 2);
        server.stop(0);
        // The stream URL holds a random port; replacing it keeps the expected strings fixed.
        return String.join(" | ", calls).replace(stream, "stream");
    }

    @Test
    public void aStreamWithNoStatisticsPageIsNotAskedAgainOnAnyScreen() throws Exception {
        for (Class<? extends Activity> cls : List.of(Audio551121.class, Audio551130.class, Audio551210.class, Audio551222.class)) {
            HttpServer server = ScreenTestSupport.serve("/7.html", "It works");
            try {
                support.savePlaylist(cls, "stream", ScreenTestSupport.url(server, "/live"), "Radio");
                Activity screen = support.launch(cls, null).get();
                ScreenTestSupport.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
                // The failed page leaves only the title and the description saved as "About
                // Radio".
                assertEquals(cls.getSimpleName(), "Radio | About Radio", support.trackInfo(screen));
                // Were the page asked for again, the statistics that it now holds would show.
                server.removeContext("/7.html");
                // The page now holds parseable statistics, so any new request would change the
                // shown rows.
                ScreenTestSupport.page(server, "/7.html", "<body>5,1,9,50,4,128,Song A</body>");
                ScreenTestSupport.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
                assertEquals(cls.getSimpleName(), "Radio | About Radio", support.trackInfo(screen));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void anAssetLookupRestoredBeforeThePlaylistArrivesShowsTheTrackOnAnyScreen() throws Exception {
        for (Class<? extends Activity> cls : List.of(Audio551121.class, Audio551130.class, Audio551210.class, Audio551222.class)) {
            ActivityController<? extends Activity> controller = support.launch(cls, null);
            String title = ScreenTestSupport.rowTitles(controller.get()).get(0);
            // The lookup is still running when the screen turns.
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            ScreenTestSupport.pick(controller.get(), 0, controller.get().getString(R.string.audio_context_menu_track_info));
            controller.recreate();
            // Null restores the default executor for the later lookups.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The framework prepares the restored progress dialog before the manager hands over the playlist.
            controller.get().showDialog(3);
            // The first part of the shown text is the track's title.
            assertEquals(cls.getSimpleName(), title, support.trackInfo(controller.get()).split(" \\| ")[0]);
        }
    }
}
