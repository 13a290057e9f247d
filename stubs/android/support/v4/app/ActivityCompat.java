/*
 * Stand-in for the Android support library's ActivityCompat (not served by the registries here),
 * on the platform API.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    /**
     * Below 23 this stub does nothing; the library instead reports the result through a callback.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
