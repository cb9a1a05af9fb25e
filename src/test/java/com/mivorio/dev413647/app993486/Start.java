package com.mivorio.dev413647.app993486;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a launcher does: every MAIN/LAUNCHER activity of the
 * manifest, with the services that the screens start run as the system would, then prints what
 * each screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // One support for all screens, so AudioService is built once and shared by every launch.
        ScreenTestSupport support = new ScreenTestSupport();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(support.app.getPackageName());
        List<ResolveInfo> launchers = support.app.getPackageManager().queryIntentActivities(main, 0);
        System.out.println(launchers.size() + " screens in the launcher");
        for (ResolveInfo launcher : launchers) {
            String name = launcher.activityInfo.name;
            // The screens start in the order the package manager lists them.
            Activity activity = support.launch(Class.forName(name).asSubclass(Activity.class), null).get();
            System.out.println("== " + name + ": " + activity.getTitle());
            ViewGroup rows = ScreenTestSupport.rows(activity);
            System.out.println("   " + rows.getChildCount() + " rows");
            for (int i = 0; i < rows.getChildCount(); i++) {
                StringBuilder text = new StringBuilder();
                texts(rows.getChildAt(i), text);
                // Rows are numbered from 1.
                System.out.println("   " + (i + 1) + ". " + text);
            }
        }
    }

    private static void texts(View view, StringBuilder text) {
        // Empty TextViews are skipped; groups are walked depth-first and texts joined with " | ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
