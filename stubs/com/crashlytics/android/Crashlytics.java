// Stand-in for Crashlytics: reports go to the log instead of the crash service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static String userEmail;

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception (user " + userEmail + ")", throwable);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
