/*
 * Static helpers for Android runtime permissions: a granted check, and a wrapper that runs an
 * action right away when the permission is already held.
 */
package com.fennetec.easylogsms.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public interface Action {
        void run();
    }

    public static boolean hasPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static void performActionWithPermission(Activity context, String permission, int requestCode, Action action) {
        if(hasPermission(context.getApplicationContext(), permission)) {
            action.run();
        } else {
            // Otherwise only the request is made and the action does not run; the outcome reaches
            // the activity's onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(context,
                    new String[]{permission},
                    requestCode);
        }
    }
}
