/*
 * Sends the current Firebase instance ID token to the server through UsersApi.editUserToken, but
 * only when a user is stored locally, and the three handler callbacks only log the outcome.
 * AutobudInstanceIDListenerService starts it when the token is refreshed.
 */
package com.melvolor.autobud.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.UserHelper;

import retrofit2.Response;

public class RegistrationIntentService extends IntentService {

    /**
     * The no-argument constructor lets the system instantiate the service from an Intent.
     */
    public RegistrationIntentService(){
        super("RegistrationIntentService");
    }

    public RegistrationIntentService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Without a stored user, the method returns before the token is read and no request is
        // made.
        if (UserHelper.getUser(this) == null) return;

        String token = FirebaseInstanceId.getInstance().getToken();

        UsersApi.getInstance(this).editUserToken(this, token, new ResponseHandler<String>() {
            @Override
            public void handleSuccess(Response response) {
                Log.e(getClass().getName(), "TOKEN OK");
            }

            @Override
            public void handleInSuccess(Response response) {
                Log.e(getClass().getName(), "TOKEN FAIL");
            }

            @Override
            public void handleFailure() {
                Log.e(getClass().getName(), "TOKEN FAIL 2");
            }
        });
    }
}
