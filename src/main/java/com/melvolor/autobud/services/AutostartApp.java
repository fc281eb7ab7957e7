/*
 * Broadcast receiver that starts TripsService only when a user is stored and that user's settings
 * have autostart enabled, and otherwise does nothing.
 */
package com.melvolor.autobud.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

public class AutostartApp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        User user = UserHelper.getUser(context);

        // The null check runs first, so getSettings is never called without a user.
        if(user==null || !user.getSettings().getHasAutostart()) {
            return;
        }

        Log.e(getClass().getName(), "ENTROU");
        context.startService(new Intent(context, TripsService.class));

    }
}
