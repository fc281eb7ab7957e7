package com.melvolor.autobud.helpers;

import android.content.Context;
import android.content.Intent;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.TripsApi;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.services.SendTripService;

import java.util.List;

/**
 * Trip state as the local database holds it, the stored user's trip settings, and the upload of
 * finished trips. TripsService writes the rows; everything here only reads them.
 */
public class TripsHelper {

    /**
     * Samples shown by the live charts while driving: one minute at one fix a second.
     */
    public static final int N_SAMPLES_TO_SHOW_ON_DRIVING = 60;

    /**
     * Events per ten minutes of samples (one sample a second) from which the events chart shows
     * the medium and the high level. The first ten minutes count as ten minutes.
     */
    private static final double EVENTS_MEDIUM = 1;
    private static final double EVENTS_HIGH = 3;

    /**
     * The trip being recorded: not finished and not stopped (no end timestamp yet).
     */
    public static Trip getRunningTrip() {
        List<Trip> trips = Trip.find(Trip.class, "is_finished = ? AND end_timestamp = ?", new String[]{"0", "0"}, "", "start_timestamp DESC", "1");
        return trips.isEmpty() ? null : trips.get(0);
    }

    /**
     * The newest trip not finished yet, whether it is still recording or already stopped.
     */
    public static Trip getCurrentTrip() {
        List<Trip> trips = Trip.find(Trip.class, "is_finished = ?", new String[]{"0"}, "", "start_timestamp DESC", "1");
        return trips.isEmpty() ? null : trips.get(0);
    }

    public static boolean isAnyTripRunning() {
        return getRunningTrip() != null;
    }

    public static boolean userHasAutostart(Context context) {
        Settings settings = getSettings(context);
        return settings != null && Boolean.TRUE.equals(settings.getHasAutostart());
    }

    public static boolean userHasSoundAlerts(Context context) {
        Settings settings = getSettings(context);
        return settings != null && Boolean.TRUE.equals(settings.getHasSoundNotifications());
    }

    public static boolean userHasVisualAlerts(Context context) {
        Settings settings = getSettings(context);
        return settings != null && Boolean.TRUE.equals(settings.getHasVisualNotifications());
    }

    private static Settings getSettings(Context context) {
        User user = UserHelper.getUser(context);
        return user == null ? null : user.getSettings();
    }

    /**
     * Background of an events tile: low, medium or high by the events per ten minutes of samples.
     */
    public static int getEventsChartBackground(int count, long nSamples) {
        double perTenMinutes = count * 600.0 / Math.max(nSamples, 600);
        if (perTenMinutes >= EVENTS_HIGH) {
            return R.drawable.bg_events_high;
        }
        if (perTenMinutes >= EVENTS_MEDIUM) {
            return R.drawable.bg_events_medium;
        }
        return R.drawable.bg_events_low;
    }

    /**
     * Starts SendTripService for every finished trip of the stored user that is not saved yet.
     */
    public static void sendFinishedTrips(Context context) {
        User user = UserHelper.getUser(context);
        if (user == null) return;

        List<Trip> trips = Trip.find(Trip.class, "user_id = ? AND is_finished = ? AND is_saved = ?", Long.toString(user.getId()), "1", "0");
        for (Trip trip : trips) {
            Intent intent = new Intent(context, SendTripService.class);
            intent.putExtra("id", trip.getId());
            context.startService(intent);
        }
    }

    /**
     * Uploads the trip with its samples; the handler gets the server's answer.
     */
    public static void finishTrip(Context context, Trip trip, ResponseHandler<String> handler) {
        // The trip can be gone when it was deleted after its upload was asked for.
        if (trip == null) return;
        TripsApi.getInstance(context).postTrip(context, trip, handler);
    }
}
