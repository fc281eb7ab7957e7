/*
 * Sends trip requests (list, read, edit, upload, delete, like) through one Retrofit
 * TripsApiInterface created from DrivianRestApi and held in a static singleton. Each public method
 * builds a call and enqueues it with CustomCallback, so results reach the caller's ResponseHandler
 * asynchronously. An upload goes through postTrip, which needs a stored user, and then doPost.
 * doPost saves the trip, writes its samples as gzip-compressed JSON to a cache temp file, and
 * posts that file as multipart with the trip's form fields.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.melvolor.autobud.helpers.GzipHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.PatchTripBody;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.TripResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * Interface for online info trips API
 */
public class TripsApi {

    private static TripsApi api;
    private final TripsApiInterface tripsApiInterface;

    private TripsApi(Context context) {
        tripsApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(TripsApiInterface.class);
    }

    /**
     * The context given on the first call builds the instance; later contexts are not used.
     */
    public static TripsApi getInstance(Context context) {
        if (api == null) {
            api = new TripsApi(context);
        }
        return api;
    }

    public void getTrips(Context context, String range, ResponseHandler<ListResponse<Trip>> responseHandler) {
        // The range string travels as the search query parameter, and the page size is fixed at
        // 10; later pages come from getNextTrips.
        Call<ListResponse<Trip>> tripsResponseCall = tripsApiInterface.getTrips(range, 10);
        tripsResponseCall.enqueue(new CustomCallback<ListResponse<Trip>>(context, responseHandler));
    }

    public void getTrip(Context context, Long id, ResponseHandler<Trip> responseHandler) {
        Call<Trip> tripsResponseCall = tripsApiInterface.getTrip(id);
        tripsResponseCall.enqueue(new CustomCallback<Trip>(context, responseHandler));
    }

    public void getNextTrips(Context context, ListResponse<Trip> tripListResponse, ResponseHandler<ListResponse<Trip>> responseHandler) {
        // Uses the meta's next link as a full URL, replacing the base URL and path.
        Call<ListResponse<Trip>> tripsResponseCall = tripsApiInterface.getTrips(tripListResponse.getMeta().getNext());
        tripsResponseCall.enqueue(new CustomCallback<ListResponse<Trip>>(context, responseHandler));
    }

    /**
     * Patch edition of a trip
     * @param context
     * @param patchTripBody Contains the trip parameters that are edited.
     * @param tripUrl The aimed trip.
     * @param responseHandler
     */
    public void patchTrip(Context context, PatchTripBody patchTripBody, String tripUrl, ResponseHandler responseHandler) {
        Call<String> patchTripCall = tripsApiInterface.patchTrip(tripUrl, patchTripBody);
        patchTripCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void postTrip(Context context, Trip trip, ResponseHandler responseHandler) {

        // With no stored user the method returns at once and never calls the handler.
        if (UserHelper.getUser(context) == null) return;

        try {
            doPost(context, trip, responseHandler);
        } catch (IOException e) {
            e.printStackTrace();
            responseHandler.handleFailure();
        }
    }

    private void doPost(Context context, Trip trip, ResponseHandler responseHandler) throws IOException {
        trip.setStartAndEndLocation(context);
        // save runs before the timestamps are scaled, so the saved trip keeps its unscaled values.
        trip.save();
        // The timestamps are multiplied by 1000 only while the form maps are built, so getForm and
        // getStringsForm read the scaled values. For example, 1500 becomes 1500000 here and is
        // divided back to 1500 below.
        trip.setStartTimestamp(trip.getStartTimestamp() * 1000);
        trip.setEndTimestamp(trip.getEndTimestamp() * 1000);
        // The sample list is serialized with the shared Gson builder and then gzip-compressed; the
        // compressed bytes are what gets uploaded.
        byte[] jsonbytes = GzipHelper.compress(DrivianRestApi.getGsonBuilder().toJson(trip.getSampleList()));

        // The temp file lives in the app cache directory; the suffix has no dot, so the name looks
        // like "samples" plus a random number plus "zip".
        File samplesTempFile = File.createTempFile("samples", "zip", context.getCacheDir());

        try {
            FileOutputStream fos = new FileOutputStream(samplesTempFile.getPath());
            fos.write(jsonbytes);
            fos.close();
        } catch (IOException e) {
            // A failed write is only logged to Crashlytics; the method goes on and builds the
            // request from the file as it stands.
            Crashlytics.logException(e);
        }

        RequestBody fbody = RequestBody.create(MediaType.parse("application/zip"), samplesTempFile);
        // The multipart part is named "file" and carries the temp file's generated name.
        MultipartBody.Part samplezip = MultipartBody.Part.createFormData("file", samplesTempFile.getName(), fbody);

        Map<String, Object> form = trip.getForm();
        Map<String, String> stringsForm = trip.getStringsForm();

        // Restores the in-memory trip's timestamps once both form maps exist, before the request
        // is enqueued.
        trip.setStartTimestamp(trip.getStartTimestamp()/1000);
        trip.setEndTimestamp(trip.getEndTimestamp()/1000);

        Call<String> postTripsCall = tripsApiInterface.postTrip(samplezip, form, stringsForm);
        postTripsCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void deleteTrip(Context context, String url, ResponseHandler responseHandler) {
        // The caller supplies the full trip URL rather than an id.
        Call<TripResponse> deleteTripsCall = tripsApiInterface.deleteTrip(url);
        deleteTripsCall.enqueue(new CustomCallback<TripResponse>(context, responseHandler));
    }

    public void postTripLike(Context context, long tripId, ResponseHandler<String> responseHandler) {
        // Liking and unliking hit the same trips/{id}/likes/ path, with POST here and DELETE
        // below.
        Call<String> postTripLikeCall = tripsApiInterface.likeTrip(tripId);
        postTripLikeCall.enqueue(new CustomCallback<String>(context,responseHandler));

    }

    public void deleteTripLike(Context context, long tripId, ResponseHandler<String> responseHandler) {
        Call<String> deleteTripLikeCall = tripsApiInterface.dislikeTrip(tripId);
        deleteTripLikeCall.enqueue(new CustomCallback<String>(context,responseHandler));

    }

}
