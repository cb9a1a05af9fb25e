// Replaces the Android support library's ContextCompat, which no registry serves.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike ContextCompat, no fallback to startService on older platforms.
        context.startForegroundService(intent);
    }
}
