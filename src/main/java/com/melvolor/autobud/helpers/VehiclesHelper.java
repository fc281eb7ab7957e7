/*
 * Fetches the vehicle list through VehicleApi, saves each returned Vehicle with Sugar ORM, and
 * reports the outcome to the caller's OfflineCallback. When the request fails, the callback
 * instead receives every Vehicle already stored locally. The other helpers look up one stored
 * vehicle by its resource URI and build a logo image URL from the API base URL.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;

import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.OfflineCallback;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;

import java.util.List;

import retrofit2.Response;

public class VehiclesHelper {

    /**
     * On success each vehicle is saved before the callback runs, so the list handed over matches
     * what is now stored. A non-success response is passed through untouched, and a failure
     * delivers SugarRecord.listAll, which may be an empty list.
     */
    public static void getAndUpdateVehicles(Context context, final OfflineCallback<Vehicle> offlineCallback) {
        VehicleApi.getInstance(context).getVehicles(context, new ResponseHandler<ListResponse<Vehicle>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Vehicle>> response) {
                List<Vehicle> vehicles = response.body().getObjects();
                for(Vehicle v: vehicles) {
                    v.save();
                }
                offlineCallback.handleSuccess(vehicles);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Vehicle>> response) {
                offlineCallback.handleInSuccess(response);
            }

            @Override
            public void handleFailure() {
                // Fall back to the locally stored vehicles
                offlineCallback.handleFailure(SugarRecord.listAll(Vehicle.class));
            }
        });
    }

    /**
     * Same request as getAndUpdateVehicles, but it only refreshes the local store: non-success and
     * failure are swallowed and the caller is never told the outcome.
     */
    public static void updateVehicles(Context context) {
        VehicleApi.getInstance(context).getVehicles(context,new ResponseHandler<ListResponse<Vehicle>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Vehicle>> response) {
                List<Vehicle> vehicles = response.body().getObjects();
                for(Vehicle v: vehicles) {
                    v.save();
                }
            }

            @Override
            public void handleFailure() {}

            @Override
            public void handleInSuccess(Response<ListResponse<Vehicle>> response) { }
        });
    }

    /**
     * A null URI returns null before any query runs.
     */
    public static Vehicle getVehicleWithResourceURI(String resourceUri) {
        if(resourceUri == null)
            return null;

        // The URI is bound to the "?" placeholder rather than concatenated into the SQL; if
        // several rows share a resource_uri, the first one the query returns is used.
        List<Vehicle> vehicles = SugarRecord.findWithQuery(Vehicle.class,"Select * from Vehicle where resource_uri = ?",resourceUri);

        if(vehicles != null && vehicles.size() > 0)
            return vehicles.get(0);

        return null;
    }

    /**
     * The make is inserted exactly as given, with no case change or encoding; a make of X gives a
     * URL ending in static/app/img/carlogos/X.png.
     */
    public static String getVehicleLogoUrl(String vehicleMake) {
        return DrivianRestApi.getApiBaseUrl()+"static/app/img/carlogos/"+vehicleMake+".png";
    }

}
