/*
 * Reacts to a refreshed Firebase instance ID token by starting RegistrationIntentService, which
 * reads the current token and sends it to the server.
 */
package com.melvolor.autobud.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AutobudInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "Refreshed token received");
        Log.e(getClass().getName(), "TOKEN REFRESH");
        // The token is not passed along, because the started service fetches it itself.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
