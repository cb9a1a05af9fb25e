package com.mivorio.dev413647.app993486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, as a launcher does: every MAIN/LAUNCHER activity of the
 * manifest, with the services that the screens start run as the system would, then prints what
 * each screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        System.out.println(launchers.size() + " screens in the launcher");
        bindAudioService();
        for (ResolveInfo launcher : launchers) {
            String name = launcher.activityInfo.name;
            Class<? extends Activity> screen = load(name, Activity.class);
            if (screen == null) {
                System.out.println("== " + name + ": not joined yet");
                continue;
            }
            Intent launch = new Intent(main).setClassName(app.getPackageName(), name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            runStartedWork();
            System.out.println("== " + name + ": " + activity.getTitle());
            printRows(activity.getWindow().getDecorView());
        }
    }

    /** The screens bind AudioService; the system hands them the binder of one running instance. */
    private void bindAudioService() {
        Class<? extends Service> audioService = load(AudioService_NAME, Service.class);
        if (audioService == null) {
            System.out.println(AudioService_NAME + ": not joined yet, so no screen gets it bound");
            return;
        }
        Intent intent = new Intent().setClassName(app, AudioService_NAME);
        Service service = serviceFor(audioService, intent).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService_NAME), service.onBind(intent));
    }

    private static final String AudioService_NAME = "com.mivorio.dev413647.app993486.AudioService";

    /**
     * Runs what the screen set going: posted work on the main looper, each started service
     * (IntentService workers run on their own loopers, which are idled too), until nothing is left.
     */
    private void runStartedWork() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            boolean busy = false;
            while (intent != null) {
                busy = true;
                Class<? extends Service> cls = load(intent.getComponent().getClassName(), Service.class);
                if (cls == null) {
                    System.out.println("   service " + intent.getComponent().getShortClassName() + ": not joined yet");
                } else {
                    serviceFor(cls, intent).withIntent(intent).startCommand(0, ++startId);
                }
                intent = shadowOf(app).getNextStartedService();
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

    private ServiceController<? extends Service> serviceFor(Class<? extends Service> cls, Intent intent) {
        return services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create());
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void printRows(View view) {
        if (view instanceof RecyclerView) {
            ViewGroup rows = (ViewGroup) ((RecyclerView) view).getChildAt(0);
            System.out.println("   " + rows.getChildCount() + " rows");
            for (int i = 0; i < rows.getChildCount(); i++) {
                StringBuilder text = new StringBuilder();
                texts(rows.getChildAt(i), text);
                System.out.println("   " + (i + 1) + ". " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printRows(group.getChildAt(i));
            }
        }
    }

    private static void texts(View view, StringBuilder text) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
