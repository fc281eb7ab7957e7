/*
 * Reports whether the GPS location provider was enabled when the object was created. It can also
 * show a non-cancelable dialog that either opens the system location settings or just closes.
 */
package com.melvolor.autobud.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.melvolor.autobud.R;

public class LocationManagerCheck {

    // LOCATION VARIABLES
    private Boolean locationServiceBoolean = false;
    /**
     * Static, so every instance shares it, and both button handlers dismiss whichever dialog was
     * created last.
     */
    private static AlertDialog locationServiceError;

    public LocationManagerCheck(Context context) {
        final LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so a device with only network location enabled still
        // reports false. The value is read once here and is not refreshed if the setting changes
        // later.
        if (locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationServiceBoolean = true;
        }
    }

    // PUBLIC GET
    public Boolean isLocationServiceAvailable() {
        // Returns the snapshot taken in the constructor.
        return locationServiceBoolean;
    }

    //---------------------------- LOCATION ERROR DIALOG ---------------------------------------//
    public void createLocationServiceError(final Activity activityObj) {
        // setCancelable(false) means the back key or a tap outside does not close the dialog, so
        // the user has to pick a button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activityObj);
        builder.setMessage(activityObj.getResources().getString(R.string.location_setting_error))
                .setTitle(activityObj.getResources().getString(R.string.location_setting))
                .setCancelable(false)
                .setPositiveButton(activityObj.getResources().getString(R.string.settings_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent settingInfo = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The settings screen is launched first, and the dialog is
                                // dismissed afterwards.
                                activityObj.startActivity(settingInfo);
                                locationServiceError.dismiss();
                            }
                        })
                .setNegativeButton(activityObj.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                locationServiceError.dismiss();
                            }
                        });

        locationServiceError = builder.create();
        locationServiceError.show();
    }
}
