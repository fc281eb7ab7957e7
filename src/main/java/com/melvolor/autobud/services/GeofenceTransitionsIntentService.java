/*
 * IntentService that receives geofencing events and starts TripsService when the device leaves a
 * geofence. An event that reports an error also starts it, and every other transition is ignored.
 */
package com.melvolor.autobud.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("FENCE", "FENCE service");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On error no transition is read, and the service is started anyway rather than dropping
        // the event.
        if (geofencingEvent.hasError()) {
            startService(new Intent(GeofenceTransitionsIntentService.this, TripsService.class));
        } else {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                startService(new Intent(GeofenceTransitionsIntentService.this, TripsService.class));
            }
        }
    }
}
