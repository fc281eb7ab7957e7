/*
 * Starts TripsService when a broadcast carries a Bluetooth device whose name matches a stored
 * Vehicle's bluetooth_identifier, but only if the user has autostart enabled.
 */
package com.melvolor.autobud.services;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;

public class BluetoothConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!TripsHelper.userHasAutostart(context)) {
            return;
        }

        // The garage's Bluetooth link stores the device name as the vehicle's identifier.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The name is checked for null before it is bound as the query argument. A count above
        // zero means at least one vehicle row matches, and several matching rows still start the
        // service once.
        if (device != null && device.getName() != null
                && SugarRecord.count(Vehicle.class, "bluetooth_identifier = ?", new String[]{device.getName()}) > 0) {
            context.startService(new Intent(context, TripsService.class));
        }
    }
}
