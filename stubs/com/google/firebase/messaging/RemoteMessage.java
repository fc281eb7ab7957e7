// Stand-in for Firebase's RemoteMessage, read from the push extras: "gcm.notification.body_loc_key"
// and "gcm.notification.body_loc_args" (a JSON array) make the notification, other extras the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && value != null) {
                data.put(key, value.toString());
            }
        }
        String bodyLocKey = bundle.getString("gcm.notification.body_loc_key");
        if (bodyLocKey != null) {
            String[] args = new String[0];
            try {
                JSONArray array = new JSONArray(bundle.getString("gcm.notification.body_loc_args", "[]"));
                args = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    args[i] = array.getString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notification = new Notification(bodyLocKey, args);
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String bodyLocalizationKey;
        private final String[] bodyLocalizationArgs;

        Notification(String bodyLocalizationKey, String[] bodyLocalizationArgs) {
            this.bodyLocalizationKey = bodyLocalizationKey;
            this.bodyLocalizationArgs = bodyLocalizationArgs;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }
    }
}
