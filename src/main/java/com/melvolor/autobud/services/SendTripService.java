/*
 * Uploads one locally stored Trip, named by the long extra "id", through TripsHelper.finishTrip
 * and updates the local row from the server's answer. On success the trip is marked saved. On a
 * non-success response the row is deleted, unless the error body contains "already exists". On a
 * failure the row is left untouched.
 */
package com.melvolor.autobud.services;

import android.app.IntentService;
import android.content.Intent;

import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.models.Trip;
import com.orm.SugarRecord;

import java.io.IOException;

import retrofit2.Response;

public class SendTripService extends IntentService {

    public SendTripService() {
        super("Send Trip Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long id = intent.getLongExtra("id", -1);

        // A missing extra yields the default -1, so the intent is dropped without a database
        // lookup.
        if (id == -1) return;

        final Trip trip = Trip.findById(Trip.class, id);

        TripsHelper.finishTrip(this, trip, new ResponseHandler<String>() {
            @Override
            public void handleSuccess(Response<String> response) {
                trip.setIsSaved(true);
                trip.save();
            }

            @Override
            public void handleInSuccess(Response<String> response) {
                try {
                    if (response.errorBody().string().contains("already exists")) return;
                    SugarRecord.deleteAll(Trip.class, "id = ?", Long.toString(id));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleFailure() {

            }
        });
    }
}
