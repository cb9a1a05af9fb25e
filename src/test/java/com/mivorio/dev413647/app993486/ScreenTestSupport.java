package com.mivorio.dev413647.app993486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

/**
 * Helpers the screen tests share: start a screen from its launcher entry with the services it
 * starts or binds run as the system would, wait for work on other threads, name an asset as a
 * media data source, and serve pages from 127.0.0.1.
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
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Starts the screen as the launcher does, AudioService bound to it, and runs what it starts. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                launch = new Intent(main).setClassName(app, screen.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (extras != null) {
            launch.putExtras(extras);
        }
        Intent bind = new Intent().setClassName(app, AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class, bind).get().onBind(bind));
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        runStartedWork();
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> ServiceController<S> service(Class<S> cls, Intent intent) {
        return (ServiceController<S>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create());
    }

    /** Runs posted work, the services started meanwhile and their worker loopers, until all is idle. */
    public void runStartedWork() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls, intent).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Runs started work until the condition holds (work on other threads gets up to 10 s). */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runStartedWork();
        }
    }

    /** A server on 127.0.0.1 answering each path with its page; stop it after the test. */
    public static HttpServer serve(String... pathsAndPages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
