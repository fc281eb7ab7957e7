/*
 * Retrofit declarations for the trip endpoints, relative to the base URL of DrivianRestApi's
 * generator. Lists use either a search and limit query or an absolute next-page URL. Edit and
 * delete take a full trip URL. Upload is multipart, with one file part and two part maps. Likes
 * are added and removed with POST and DELETE on one path.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.PatchTripBody;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.TripResponse;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Interface for online info trips API
 */
public interface TripsApiInterface {

    /**
     * The id fills the path, and the query asks for the trip's samples in the same response.
     */
    @GET("trips/{id}/?&with_samples=true&format=json")
    Call<Trip> getTrip(@Path("id") long id);

    @GET("trips/?format=json")
    Call<ListResponse<Trip>> getTrips(@Query("search") String search, @Query("limit") int limit);

    @GET
    Call<ListResponse<Trip>> getTrips(@Url String url);

    @PATCH
    Call<String> patchTrip(@Url String tripUrl, @Body PatchTripBody patchTripBody);

    @Multipart
    @POST("trips/")
    Call<String> postTrip(@Part MultipartBody.Part file, @PartMap Map<String, Object> form, @PartMap Map<String, String> stringsForm);

    @DELETE()
    Call<TripResponse> deleteTrip(@Url String url);

    @POST("trips/{id}/likes/")
    Call<String> likeTrip(@Path("id") long id);

    @DELETE("trips/{id}/likes/")
    Call<String> dislikeTrip(@Path("id") long id);

}
