package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission and service calls that work on every API level the app supports.
 */
public final class PermissionCompat {

    private PermissionCompat() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED (0) when the permission is held; before API 23 an install-time
     * permission is always held.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Starts a service that will call startForeground, as a foreground service from API 26 on.
     */
    public static void startForegroundService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
