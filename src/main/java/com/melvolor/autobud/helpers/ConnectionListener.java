/*
 * Re-sends any broadcast it receives as the app's CONNECTION broadcast, but only when
 * WifiListener.isNetworkOnline reports the device online.
 */
package com.melvolor.autobud.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionListener extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if(WifiListener.isNetworkOnline(context)){
            Intent sendConnection = new Intent("com.sentilant.autobud.CONNECTION");
            context.sendBroadcast(sendConnection);
        }
    }
}
