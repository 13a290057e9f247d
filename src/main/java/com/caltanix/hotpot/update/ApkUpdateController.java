/*
 * Opens an update page in an external viewer, trying a primary URL and then a backup, and shows a
 * short toast when neither can be opened. init must supply an activity before openUpdateUrl is
 * called, because the URL check and the toast both use it.
 */
package com.caltanix.hotpot.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class ApkUpdateController {
    private static ApkUpdateController _instance = null;

    private Activity activity = null;

    public static ApkUpdateController getInstance() {
        if (_instance == null)
            _instance = new ApkUpdateController();

        return _instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    private void showUpdateUrl(String url, String backupUrl) {
        if (!openUrl(url)) {
            if (!openUrl(backupUrl)) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), "sorry,update failed", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private boolean openUrl(String url) {
        // An empty URL counts as unopenable, so the backup is tried. The URL must not be null.
        if (url.equals(""))
            return false;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

    public static void openUpdateUrl(String url, String backupUrl) {
        ApkUpdateController.getInstance().showUpdateUrl(url, backupUrl);
    }

}
