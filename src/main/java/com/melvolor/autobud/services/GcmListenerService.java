/*
 * Handles incoming Firebase messages. A message with a notification part is shown as a local
 * notification built from a string resource, and a message without one is ignored. The current
 * user is then fetched from the server. On success, the getMessNNotif, getSocialNNotif and
 * getRequestsNNotif values are copied onto the user kept in shared preferences, and a
 * REFRESH_NOTIFICATIONS broadcast is sent only to receivers holding the app's BROADCAST
 * permission.
 */
package com.melvolor.autobud.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvolor.autobud.Manifest;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.NotificationsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

public class GcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        final Map<String, String> data = remoteMessage.getData();

        if (notification != null) {
            // The body localization key is lowercased and used as a string resource name in this
            // package, so a key "NEW_TRIP" looks up R.string.new_trip. The localization args then
            // fill that string's format placeholders.
            int resourceId = getResources().getIdentifier(
                    notification.getBodyLocalizationKey().toLowerCase(Locale.ROOT), "string", getPackageName());
            List<String> args = new ArrayList<String>(Arrays.asList(notification.getBodyLocalizationArgs()));

            Log.e(getClass().getName(), Boolean.toString(data.keySet().contains("GOTO")));

            NotificationsHelper.sendDefaultNotification(
                    this,
                    getResources().getString(resourceId, args.toArray()),
                    data);

        } else {
            return;
        }

        // The fetch is reached only after a notification was shown, because the else branch
        // returns early.
        UsersApi.getInstance(this).getUser(this, new ResponseHandler<User>() {
            @Override
            public void handleSuccess(Response<User> response) {
                User user = response.body();
                User userFromPref = UserHelper.getUser(GcmListenerService.this);
                // Only these three fields are copied, so the rest of the locally stored user stays
                // as it was.
                userFromPref.setMessNNotif(user.getMessNNotif());
                userFromPref.setSocialNNotif(user.getSocialNNotif());
                userFromPref.setRequestsNNotif(user.getRequestsNNotif());
                UserHelper.saveUserOnSharedPreferences(GcmListenerService.this, userFromPref);
                Intent intent = new Intent("com.sentilant.autobud.REFRESH_NOTIFICATIONS");
                intent.putExtra("key", notification.getBodyLocalizationKey());
                // The broadcast carries the user as fetched from the server, serialized to JSON,
                // not the merged local copy.
                intent.putExtra("user", SerializationHelper.getGsonBuilder().toJson(user));
                sendBroadcast(intent, Manifest.permission.BROADCAST);
            }

            @Override
            public void handleInSuccess(Response<User> response) {

            }

            @Override
            public void handleFailure() {

            }
        });
    }

}
