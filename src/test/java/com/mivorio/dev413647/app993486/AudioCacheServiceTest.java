/*
 * Drives the audio cache service through the intents a screen sends (DOWNLOAD, DELETE, SAVE_CACHE,
 * and cancel through the bound manager). Each test then checks the cache entries, the files on
 * disk, the local broadcasts and the foreground state. A local HttpServer answers every path with
 * fixed bytes. It answers .html paths as HTML, and on /slow paths it holds back the remainder
 * until the test opens a latch, so a cancel can land mid-transfer. AsyncTasks run inline, so
 * send() returns with the background steps done. Tests that must interleave steps deliver commands
 * by hand with explicit start ids. One receiver records every cache and downloader broadcast for
 * seen() to filter.
 */
package com.mivorio.dev413647.app993486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The download cache's jobs, each from AudioCacheService's own intents, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action and extra name in these intents is built on.
     */
    private static final String P = "com.mivorio.dev413647.app993486.";
    private final ScreenTestSupport host = new ScreenTestSupport();
    /**
     * Every recorded broadcast in arrival order; JUnit makes a new test object per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Body of every response. Byte 7 is set in setUp, so comparing it with the cached file checks
     * content and not only length.
     */
    private final byte[] audio = new byte[3000];
    // What /slow sends once released: past the downloader's first progress check at 2 MB.
    private final byte[] rest = new byte[4 << 20];
    /**
     * Counted down by the /slow handler once its first 3000 bytes are flushed, telling the test
     * the download is under way.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Holds the /slow handler until opened. tearDown opens it too, so a held handler thread is
     * never left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Requests the server has handled, counted on the server's thread; a repeat download that hits
     * the cache leaves it unchanged.
     */
    private int fetches;
    private String accept;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted to code that checks its state before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work on the calling thread, so a task has finished by the time the call
        // that queued it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio[7] = 7;
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /slow paths send the body in two parts with a pause; .html paths are served as a web
            // page so the download is refused by type.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length covers both parts (3000 + 4 MiB), so the client
            // expects more than it has when the handler pauses.
            exchange.sendResponseHeaders(200, slow ? audio.length + rest.length : audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                if (slow) {
                    // Flush so the client actually receives the first part before the handler
                    // blocks.
                    out.flush();
                    started.countDown();
                    // The wait is bounded at 10 s; the rest is written after it either way.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(rest);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every action the tests look for, cache and downloader alike, goes to one receiver.
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts tagged with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Open the latch before stopping the server so a /slow handler still waiting can finish.
        release.countDown();
        server.stop(0);
        // The registry of cache maps is static: a new test is a new process.
        for (String file : new String[] {"audio_cache.dat", "Audio551130_cache.dat", "Audio551210_cache.dat"}) {
            // One entry for each cache file name the tests select.
            AudioCacheService.putCache(file, null);
        }
    }

    private String url(String path) {
        return ScreenTestSupport.url(server, path);
    }

    /**
     * Matches on the full prefixed action, e.g. P + "AudioCache.broadcast.DELETED".
     */
    private List<Intent> seen(String action) {
        return broadcasts.stream().filter(i -> (P + action).equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Explicit intent to AudioCacheService with FROM_URI set; the URI is null for START and
     * SAVE_CACHE.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    /** As a screen does: bind, and take the service from the binder. */
    private AudioCacheManager bind() {
        Intent bind = request("START", null);
        // onBind returns a ServiceBinder whose serviceRef yields the running instance. The first
        // test checks it is the same object service() returns.
        return (AudioCacheManager) ((ServiceBinder<?>) host.service(AudioCacheService.class, bind).get().onBind(bind)).serviceRef.get();
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class, null).get();
    }

    /**
     * Robolectric's startService only records the intent; runStartedWork is what delivers it and
     * runs the work it triggers.
     */
    private void send(Intent intent) {
        host.app.startService(intent);
        host.runStartedWork();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndFiresAutoplay() throws Exception {
        String uri = url("/a.mp3");
        // A PendingIntent broadcast goes through the application, so its send shows up in the
        // shadow's broadcast list, not in the local receiver.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), 0);
        send(request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        AudioCacheManager cache = bind();
        assertSame(service(), cache);
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.saved && cache.isCached(uri));
        assertTrue(item.filename.startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(1, seen("FileDownloader.broadcast.DOWNLOADING").size());
        Intent progress = seen("FileDownloader.broadcast.PROGRESS").get(0);
        // A 3000-byte body is far below the first progress check, so the first progress report
        // already carries the whole length.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(uri, seen("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download ran in the foreground under this notification id, then left the foreground
        // and the notification manager holds nothing.
        assertEquals(R.id.audio_download_notification, shadowOf(service()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = url("/a.mp3");
        send(request("DOWNLOAD", uri));
        send(request("DOWNLOAD", uri));

        assertEquals(1, fetches);
        assertEquals(uri, seen("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.READY, bind().getCacheItem(uri).state);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws IOException {
        int closedPort;
        // Closing the socket at once leaves a port with nothing listening, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/a.mp3";
        String page = url("/page.html");
        send(request("DOWNLOAD", unreachable));
        send(request("DOWNLOAD", page));

        AudioCacheManager cache = bind();
        List<Intent> errors = seen("AudioCache.broadcast.ERROR");
        // One error per request, in the order the requests were sent.
        assertEquals(2, errors.size());
        assertEquals(unreachable, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertFalse(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        assertEquals(page, errors.get(1).getStringExtra(P + "extra.FILE"));
        // The page fails after connecting; its message names the served content type.
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        for (String uri : new String[] {unreachable, page}) {
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).state);
            // Neither failure leaves a file behind or a cached entry.
            assertFalse(cache.isCached(uri) || new File(cache.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        Intent download = request("DOWNLOAD", uri);
        // Delivered by hand instead of send(): the FileDownloader intent this starts is then taken
        // and run with its own start id.
        host.service(AudioCacheService.class, download).withIntent(download).startCommand(0, 100);
        Intent fetch = shadowOf(host.app).getNextStartedService();
        host.service(FileDownloader.class, fetch).withIntent(fetch).startCommand(0, 101);
        // Wait until the server is holding the rest, so the cancel arrives mid-transfer.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // cancelDownload starts FileDownloader with a CANCEL action. It is delivered to the same
        // downloader with the next start id.
        bind().cancelDownload(uri);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        host.service(FileDownloader.class, cancel).withIntent(cancel).startCommand(0, 102);
        // Release the held bytes so the server thread can finish, then run whatever work is still
        // queued.
        release.countDown();
        host.runStartedWork();

        // A cancelled download reports CANCELLED and no downloader ERROR.
        assertEquals(1, seen("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(seen("FileDownloader.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.Status.CANCELLED, bind().getCacheItem(uri).state);
        assertFalse(bind().isCached(uri));
        // The partial file is shorter than the full declared length, so the transfer stopped
        // before the end.
        assertTrue(new File(bind().getFilePath(uri)).length() < audio.length + rest.length);
        assertTrue(shadowOf(service()).isForegroundStopped());
        // The cancel ends only that download: the downloader takes the next one.
        send(request("DOWNLOAD", url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, bind().getCacheItem(url("/a.mp3")).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/a.mp3");
        send(request("DOWNLOAD", uri));
        String path = bind().getFilePath(uri);
        send(request("DELETE", uri));

        assertFalse(new File(path).exists());
        Intent deleted = seen("AudioCache.broadcast.DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(bind().isCached(uri));
        assertEquals(CacheItem.Status.READY, bind().getCacheItem(uri).state);

        // A delete that ends after the service is gone still marks the map that it was made in.
        send(request("DOWNLOAD", uri));
        // Keep the service's map now; the service is destroyed before the delete's task runs.
        AudioCacheMap map = service().cache;
        String again = map.getFilePath(uri);
        List<Runnable> deleting = new ArrayList<>();
        // Queue AsyncTasks instead of running them, so the delete's file work can be held until
        // after destroy.
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        Intent delete = request("DELETE", uri);
        host.service(AudioCacheService.class, delete).withIntent(delete).startCommand(0, 100);
        // Remove the controller and destroy the service while its delete task is still queued.
        host.services.remove(AudioCacheService.class).destroy();
        // Run the held delete; the assertions below read the map taken before destroy.
        deleting.forEach(Runnable::run);
        host.runStartedWork();
        assertFalse(new File(again).exists() || map.isCached(uri));
        assertEquals(CacheItem.Status.READY, map.getStatus(uri));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws IOException {
        String uri = url("/a.mp3");
        // Selects the file the service's map is saved to.
        bind().setCurrentFile("audio_cache.dat");
        send(request("DOWNLOAD", uri));
        Intent save = request("SAVE_CACHE", null);
        // SAVE_CACHE is delivered by hand so the AudioCacheSaver it starts can be run on its own.
        host.service(AudioCacheService.class, save).withIntent(save).startCommand(0, 100);
        Intent saver = shadowOf(host.app).getNextStartedService();
        host.service(AudioCacheSaver.class, saver).withIntent(saver).startCommand(0, 101);
        // Idle every looper except the main one: the saver's writing finishes while work posted to
        // the main thread stays queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // The map is written; before its SAVED arrives, a new download request marks the entry READY.
        SystemClock.sleep(10);
        bind().download(uri, false, false, null);
        SystemClock.sleep(10);
        // With ONLY_IF_CHANGED the service saves only a map changed since its last save; the READY
        // change must count as one.
        send(request("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));

        // A fresh map read from the file shows what the second save wrote.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(host.app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.Status.READY, saved.getStatus(uri));
    }

    @Test
    public void savedCacheIsLoadedAndMergedByANewService() {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        AudioCacheManager cache = bind();
        // b's download is recorded in the Audio551130_cache.dat map, a's in audio_cache.dat.
        cache.setCurrentFile("Audio551130_cache.dat");
        send(request("DOWNLOAD", b));
        cache.setCurrentFile("audio_cache.dat");
        send(request("DOWNLOAD", a));
        send(request("SAVE_CACHE", null));
        // Destroying the service and running the work it starts leaves both map files written, as
        // the next checks show.
        host.services.remove(AudioCacheService.class).destroy();
        host.runStartedWork();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(host.app.getFileStreamPath("Audio551130_cache.dat").exists());

        // A new process: nothing registered, a new service instance, set up as a screen does.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio551130_cache.dat", null);
        cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        ((AudioCacheService) cache).loadAndMerge("Audio551130_cache.dat");
        host.runStartedWork();

        assertTrue(cache.isCached(a));
        assertTrue(cache.isCached(b));
        assertTrue(new File(cache.getFilePath(b)).exists());
        assertFalse(host.app.getFileStreamPath("Audio551130_cache.dat").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsMarkedThereByTheUpdater() throws IOException {
        String uri = url("/a.mp3");
        AudioCacheManager cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        // Let the selection of audio_cache.dat finish before the download starts.
        host.runStartedWork();
        Intent download = request("DOWNLOAD", uri);
        // Started but not yet run: the cache file is switched before the download work is
        // delivered.
        host.service(AudioCacheService.class, download).withIntent(download).startCommand(0, 100);
        cache.setCurrentFile("Audio551210_cache.dat");
        host.runStartedWork();

        // The current map, now Audio551210_cache.dat, has no entry for the URI.
        assertFalse(cache.isTracked(uri));
        AudioCacheMap other = new AudioCacheMap(null);
        // The file the download was requested under holds it as cached and DOWNLOADED.
        other.readFrom(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        assertEquals(uri, seen("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
