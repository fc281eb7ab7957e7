package com.melvolor.autobud.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvolor.autobud.helpers.TripsHelper;

public class BluetoothConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only users with autostart enabled get past this check.
        if (!TripsHelper.userHasAutostart(context)) {
            return;
        }
    }
}
