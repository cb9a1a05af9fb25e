package com.mivorio.dev413647.app993486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Helpers the screen tests share: start a screen from its launcher entry with the services it
 * starts or binds run as the system would, wait for work on other threads, name an asset as a
 * media data source, read and press a screen's views, save a screen's playlist, switch the
 * write-settings permission, and serve pages from 127.0.0.1.
 */
public class ScreenTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public ScreenTestSupport() {
        // An asset's descriptor is new at each open: name it by its place in the package instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** The media data source of an asset, as MediaPlayer and MediaMetadataRetriever see it. */
    public DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            // Offset and length place the asset in the package; with the transform above this
            // gives the same source at every open.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Registers the screen's clip1-4.wav with ShadowMediaPlayer, as a device knows them: 65 s each. */
    public void clips(Class<? extends Activity> screen) throws IOException {
        for (int clip = 1; clip <= 4; clip++) {
            // MediaInfo(65000, 0): 65000 ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(asset(screen.getSimpleName() + "/clip" + clip + ".wav"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
    }

    /** Starts the screen as the launcher does, AudioService bound to it, and runs what it starts. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        // The screen must be a MAIN/LAUNCHER activity of this package, or launch stays null.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // NEW_TASK, as a launcher starts an activity.
                launch = new Intent(main).setClassName(app, screen.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (extras != null) {
            launch.putExtras(extras);
        }
        Intent bind = new Intent().setClassName(app, AudioService.class.getName());
        // The service is built before the screen, so the screen's bindService gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class, bind).get().onBind(bind));
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        runStartedWork();
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> ServiceController<S> service(Class<S> cls, Intent intent) {
        // One controller per class: later starts reuse the same service, as the system keeps one
        // instance.
        return (ServiceController<S>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create());
    }

    public AudioService service() {
        return (AudioService) services.get(AudioService.class).get();
    }

    /** The views of the screen's list rows. */
    public static ViewGroup rows(Activity screen) {
        // The recycler's first child holds the rows.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    public static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            titles.add(text(rows(screen).getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runStartedWork();
    }

    /** Long-presses the row and picks the entry of its context menu with that title. */
    public static void pick(Activity screen, int row, String entry) {
        rows(screen).getChildAt(row).performLongClick();
        // The long press shows the context menu as the latest dialog.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(entry)) {
                entries.performItemClick(null, i, i);
            }
        }
        // The entry's handler posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track-info dialog once the lookup has answered: its title and shown rows. */
    public String trackInfo(Activity screen) throws InterruptedException {
        // The track-info dialog is kept under id 2 and appears only after the lookup answers.
        await(() -> shadowOf(screen).getDialogById(2) != null);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        StringBuilder shown = new StringBuilder(text(dialog.getWindow().getDecorView(), R.id.title_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView row = dialog.findViewById(id);
            if (row.getVisibility() == View.VISIBLE) {
                shown.append(" | ").append(row.getText());
            }
        }
        dialog.dismiss();
        // A device prepares a kept dialog at each showDialog; Robolectric only when it makes one.
        screen.removeDialog(2);
        return shown.toString();
    }

    /** Saves the screen's playlist as on an earlier run: type, uri and title of each track, described "About " + title. */
    public void savePlaylist(Class<? extends Activity> screen, String... tracks) throws IOException {
        // For Audio551121, the key is "Audio551121/playlist_993486_413647_551121" and the file is
        // "Audio551121_playlist.json".
        String name = screen.getSimpleName(), key = name + "/playlist_993486_413647_" + name.substring(5);
        // Tracks come in triples of type, uri and title; entries past the last full triple are
        // ignored.
        int n = tracks.length / 3;
        String[] types = new String[n], files = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = tracks[3 * i];
            files[i] = tracks[3 * i + 1];
            titles[i] = tracks[3 * i + 2];
            descriptions[i] = "About " + titles[i];
        }
        // The key serves as both id and name.
        new Playlist.Loader(new Playlist.Builder(key, key).addTracks(files, titles, descriptions, types).build()).save(app, name + "_playlist.json");
    }

    /** Gives (AppOpsManager.MODE_ALLOWED) or refuses (MODE_ERRORED) the app the write-settings permission. */
    public void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs posted work, the services started meanwhile and their worker loopers, until all is idle. */
    public void runStartedWork() {
        // At most 50 rounds, so work that keeps restarting cannot loop forever; the method then
        // returns without failing.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // Each started service marks the round busy, since its work may post more.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // A later start of the same class reuses the service with the new intent.
                    service(cls, intent).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled at the top of each round.
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Done only when nothing started, no worker ran, and nothing new reached the main
            // looper.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Runs started work until the condition holds (work on other threads gets up to 10 s). */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms between checks so threads outside the loopers can progress, for up to 10000
        // ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runStartedWork();
        }
    }

    /** A server on 127.0.0.1 answering each path with its page; stop it after the test. */
    public static HttpServer serve(String... pathsAndPages) throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in path/page pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndPages.length; i += 2) {
            page(server, pathsAndPages[i], pathsAndPages[i + 1]);
        }
        server.start();
        return server;
    }

    /** Answers the path with this page from now on. */
    public static void page(HttpServer server, String path, String text) {
        byte[] page = text.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            // The length is the UTF-8 byte count of the page.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
