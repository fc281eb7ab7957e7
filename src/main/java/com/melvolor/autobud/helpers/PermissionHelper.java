/*
 * Checks runtime permissions for fine location, camera and external storage. The location check
 * only reports. The camera and storage methods also start a permission request when the permission
 * is missing, so they need an Activity as context. The caller learns the user's answer later,
 * through its permission-result callback for the given request code.
 */
package com.melvolor.autobud.helpers;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public static boolean canAccessLocation(Context context) {
        return(hasPermission(context));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private static boolean hasPermission(Context context) {
        // Below API 23 (M), permissions are granted at install time, so the check short-circuits
        // to true. From M on, only ACCESS_FINE_LOCATION is checked.
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) );
    }


    /**
     * Returns true when the permission is already granted. Otherwise it returns false right after
     * asking, because requestPermissions does not wait for the user's answer.
     */
    public static boolean getCameraPermission(Context context, int requestCode){
        boolean result = true;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            // Request the permission
            ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.CAMERA},
                    requestCode);
        }
        return result;
    }

    public static boolean getExternalDataPermission(Context context, int requestCode){
        boolean result = true;


        // READ_EXTERNAL_STORAGE exists from API 16 (Jelly Bean). On older versions the method
        // reports true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
                // Request the permission
                ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        return result;
    }

    /**
     * Same pattern as the camera method: false means a request for WRITE_EXTERNAL_STORAGE is now
     * pending.
     */
    public static boolean getWriteExternalDataPermission(Context context, int requestCode){
        boolean result = true;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            // Request the permission
            ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        return result;
    }
}
