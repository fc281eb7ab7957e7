/*
 * Declares the Retrofit endpoints behind VehicleApi; relative paths resolve against the base URL
 * of the client that creates the interface. Most paths already contain format=json, so Retrofit
 * appends the @Query parameters after it with &. The two PATCH paths carry no format parameter.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.api.VehicleApi.PatchBluetoothVehicleBody;
import com.melvolor.autobud.api.VehicleApi.PostVehicleBody;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Vehicle;
import com.melvolor.autobud.models.Vehicle.Make;
import com.melvolor.autobud.models.Vehicle.VehiculumSpecs;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface VehicleApiInterface {

    @GET("vehicles/?format=json")
    Call<ListResponse<Vehicle>> getVehiclesOfUser();

    @GET("vehicles/?format=json")
    Call<ListResponse<Vehicle>> getVehicles(@Query("limit") int limit);

    /**
     * Takes an address that replaces the base URL and path, so a paging link from an earlier
     * response can be fetched as is.
     */
    @GET
    Call<ListResponse<Vehicle>> getVehicles(@Url String url);

    @DELETE("vehicles/{id}/?format=json")
    Call<String> deleteVehicle(@Path("id") Long id);

    @GET("makes/?format=json")
    Call<ListResponse<Make>> getMakes(@Query("year") String year);

    @GET("vehicles_specs/?format=json")
    Call<ListResponse<VehiculumSpecs>> getModels(@Query("year") String year, @Query("make") String make, @Query("limit") int limit);

    @GET("vehicles_specs/?format=json")
    Call<ListResponse<VehiculumSpecs>> getBodyStyle(@Query("year") String year, @Query("make") String make, @Query("model") String model, @Query("limit") int limit);

    /**
     * The query names bodystyle and fuel_type are what the server receives, so renaming the Java
     * parameters changes nothing on the wire but renaming these strings does.
     */
    @GET("vehicles_specs/?format=json")
    Call<ListResponse<VehiculumSpecs>> getFuelType(@Query("year") String year, @Query("make") String make, @Query("model") String model, @Query("bodystyle") String bodyStyle, @Query("limit") int limit);

    @GET("vehicles_specs/?format=json")
    Call<ListResponse<VehiculumSpecs>> getEngine(@Query("year") String year, @Query("make") String make, @Query("model") String model, @Query("bodystyle") String bodyStyle, @Query("fuel_type") String fuelType, @Query("limit") int limit);

    @POST("vehicles/?format=json")
    Call<Vehicle> postVehicle(@Body PostVehicleBody postVehicleBody);

    /**
     * Shares its path with patchVehicleBluetooth; only the body type differs.
     */
    @PATCH("vehicles/{id}/")
    Call<Vehicle> patchVehicle(@Path("id") Long id, @Body PostVehicleBody postVehicleBody);

    @PATCH("vehicles/{id}/")
    Call<Vehicle> patchVehicleBluetooth(@Path("id") Long id, @Body PatchBluetoothVehicleBody patchBluetoothVehicleBody);

}
