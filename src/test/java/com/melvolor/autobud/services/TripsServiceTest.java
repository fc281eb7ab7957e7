/*
 * Drives TripsService under Robolectric. storeUser saves the user and settings the service reads,
 * and startService builds and starts the service. fix feeds one GPS fix northward per simulated
 * second and then advances the main looper, so the service's timers run. Each test reads the trip
 * back through TripsHelper or the stored Trip rows and checks the broadcasts the service sent,
 * filtered by action. Trips, samples and events persist across calls within a test, so the order
 * of fixes decides which samples exist and what index each sample has.
 */
package com.melvolor.autobud.services;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.DrivingEvent;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules trip recording rests on, with GPS fixes fed through Robolectric's location shadow. */
@RunWith(RobolectricTestRunner.class)
public class TripsServiceTest {

    /**
     * This is the length of one degree of latitude on a sphere of mean Earth radius: 6,371 km × π
     * / 180 ≈ 111,195 m.
     */
    private static final double METERS_PER_DEGREE = 111195;
    private Application app;
    /**
     * Each fix moves this latitude north by the distance driven in that second.
     */
    private double latitude = 40.0;
    private long time;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Only the hour is set, so the minutes and seconds are those of the moment the test runs.
        time = noon.getTimeInMillis();
    }

    /**
     * Sound alerts are on and visual alerts off, so the helper test can tell the two apart;
     * viewableBy 1 is expected on new trips.
     */
    private void storeUser(boolean autostart) {
        Settings settings = new Settings();
        settings.setHasAutostart(autostart);
        settings.setHasSoundNotifications(true);
        settings.setHasVisualNotifications(false);
        settings.setDefaultViewableBy(1);
        User user = new User();
        user.setId(7);
        user.setSettings(settings);
        UserHelper.saveUserOnSharedPreferences(app, user);
    }

    private ServiceController<TripsService> startService(boolean startTrip) {
        Intent intent = new Intent(app, TripsService.class);
        // Without the "startTrip" extra, the service only watches for driving, which is what the
        // autostart test relies on.
        if (startTrip) intent.putExtra("startTrip", true);
        return Robolectric.buildService(TripsService.class, intent).create().startCommand(0, 1);
    }

    /** One GPS fix a second, driving north; speed null leaves the speed to the positions. */
    private void fix(Float speedKmh, float bearing) {
        // With a null speed the fix carries no speed value, so the service must work out speed
        // from the positions 10 m apart.
        double metersPerSecond = speedKmh == null ? 10 : speedKmh / 3.6;
        // For example, 36 km/h is 10 m/s, which adds 10 / 111,195 ≈ 0.00009 degrees.
        latitude += metersPerSecond / METERS_PER_DEGREE;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-3.7);
        location.setAltitude(600 + (latitude - 40) * 10000); // climbs 0.9 m every 10 m
        location.setAccuracy(5);
        if (speedKmh != null) location.setSpeed(speedKmh / 3.6f);
        location.setBearing(bearing);
        // The time is advanced before it is used, so the first fix is stamped one second after the
        // starting time.
        location.setTime(time += 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Advancing the looper one second per fix keeps the service's clock in step with the fix
        // timestamps.
        idle(Duration.ofSeconds(1));
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The service's broadcast actions all carry this package-style prefix.
            if (("com.sentilant.autobud." + action).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    @Test
    public void distanceAndSpeedComeFromTheFixes() {
        storeUser(false);
        ServiceController<TripsService> service = startService(true);
        // The trip does not exist until the first fix arrives.
        assertNull("the trip waits for the first fix", TripsHelper.getRunningTrip());

        for (int i = 0; i <= 60; i++) fix(null, 0); // 10 m a second, no speed given by the GPS
        Trip trip = TripsHelper.getRunningTrip();
        assertNotNull(trip);
        // The loop runs i from 0 to 60, so 61 fixes produce 61 samples with 60 gaps of 10 m each.
        assertEquals(61, trip.countSamples());
        assertEquals(0.6, trip.getDistanceKm(), 0.005);
        // 10 m per second is 36 km/h, both as the peak and as the average over 60 seconds.
        assertEquals(36, trip.getMaxSpeed(), 0.5);
        assertEquals(60, trip.getTravelTime());
        assertEquals(36, trip.getAverageSpeed(), 0.5);
        // After 61 steps the latitude is 40 + 610 / 111,195 ≈ 40.00549, so the altitude is 600 +
        // 54.86 ≈ 654.9.
        assertEquals(654.9, trip.getMaxAltitude(), 0.1);
        assertEquals(Long.valueOf(7), trip.getUserId());
        assertEquals(1, trip.getViewableBy());
        assertEquals(100, trip.getSafety());
        assertEquals(36, trip.getLastSample().getInstantSpeed(), 0.5);
        assertEquals(1, broadcasts("NEW_TRIP").size());
        // Index 60 is the broadcast for the last of the 61 fixes.
        assertEquals(36, broadcasts("NEW_SPEED").get(60).getDoubleExtra("speed", 0), 0.5);
        assertEquals(0.6, broadcasts("NEW_DISTANCE").get(60).getDoubleExtra("distance", 0), 0.005);
        assertEquals(654.9, broadcasts("NEW_ALTITUDE").get(60).getDoubleExtra("altitude", 0), 0.1);
        assertEquals(2, broadcasts("NEW_ACCURACY").get(0).getIntExtra("accuracy", 0));
        assertEquals(61, broadcasts("NEW_SAMPLE").size());
        assertTrue(broadcasts("TICK").size() >= 59);

        // The finish screen saves its edits and marks the trip finished, then stops the service.
        trip.setDescription("to work");
        trip.setDistanceKm(0.1);
        trip.save();
        trip.update("is_finished", "1");
        app.sendBroadcast(new Intent("com.sentilant.autobud.STOP_TRIP"));
        idle(Duration.ofMillis(10));
        Trip stored = Trip.findById(Trip.class, trip.getId());
        assertTrue(stored.isFinished());
        assertEquals("to work", stored.getDescription());
        // After STOP_TRIP the stored distance is 0.6 again, not the 0.1 the test saved, while the
        // edited description survives.
        assertEquals(0.6, stored.getDistanceKm(), 0.005);
        // The extra second over 60 comes from the time idled after the last fix, and the travel
        // time equals the end timestamp minus the start timestamp.
        assertEquals(61, stored.getTravelTime(), 1);
        assertEquals(stored.getTravelTime(), stored.getEndTimestamp() - stored.getStartTimestamp());
        assertNull(TripsHelper.getCurrentTrip());
        assertEquals(1, broadcasts("TRIP_STOPPED").size());
        assertTrue("without autostart the service ends", shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void harshBrakingAccelerationAndCorneringAreEvents() {
        storeUser(false);
        startService(true);
        // Five fixes at 50 km/h fill samples 0 to 4, so the fixes that follow are samples 5 to 9.
        for (int i = 0; i < 5; i++) fix(50f, 0);
        fix(48f, 0);   // gentle: no event
        fix(28f, 0);   // -20 km/h in a second: 0.57 g braking
        fix(44f, 0);   // +16 km/h in a second: 0.45 g acceleration
        fix(44f, 30);  // 30 degrees in a second at 44 km/h: 0.65 g cornering
        fix(44f, 35);

        Trip trip = TripsHelper.getRunningTrip();
        assertEquals(1, trip.getHardBrakingEvents());
        assertEquals(1, trip.getAbruptAccelerationEvents());
        assertEquals(1, trip.getHardCorneringEvents());
        // 20 km/h is 5.56 m/s lost in one second; divided by 9.81 m/s² that gives 0.57 g. 16 km/h
        // gained is 4.44 m/s, or 0.45 g.
        assertEquals(0.57, trip.getAccelMaxBrake(), 0.01);
        assertEquals(0.45, trip.getAccelMaxAccel(), 0.01);
        // 44 km/h is 12.2 m/s. Turning 30° (0.524 rad) in one second gives 12.2 × 0.524 = 6.4
        // m/s², or 0.65 g.
        assertEquals(0.65, trip.getAccelMaxTurn(), 0.01);
        assertTrue(trip.getSafety() < 100 && trip.getEconomy() < 100);
        List<Sample> samples = trip.getSampleList();
        assertEquals(1, samples.get(6).getHardBrakingEvent());
        assertEquals(1, samples.get(7).getAbruptAccelerationEvent());
        assertEquals(1, samples.get(8).getHardCorneringEvent());
        // Neither the 2 km/h slowdown at sample 5 nor the 5° turn at sample 9 counts as an event.
        assertEquals(0, samples.get(5).getHardBrakingEvent() + samples.get(9).getHardCorneringEvent());
        List<DrivingEvent> events = trip.getDrivingEvents();
        assertEquals(3, events.size());
        assertEquals(DrivingEvent.BRAKING, events.get(0).getType());
        assertEquals(1, broadcasts("NEW_BRAKE_EVENT").size());
        assertEquals(1, broadcasts("NEW_ACCEL_EVENT").size());
        assertEquals(1, broadcasts("NEW_TURN_EVENT").size());
        Intent last = broadcasts("NEW_SAMPLE").get(9);
        // The cumulativeSafety extra is the safety score as a fraction from 0 to 1; index 9 is the
        // last fix's sample.
        assertEquals(trip.getSafety() / 100.0, last.getDoubleExtra("cumulativeSafety", 1), 0.005);

        // The finish screen deletes the trip: its samples and events go with it.
        trip.delete();
        app.sendBroadcast(new Intent("com.sentilant.autobud.DELETE_TRIP"));
        idle(Duration.ofMillis(10));
        // No Sample or DrivingEvent rows remain after the delete broadcast.
        assertEquals(0, Sample.count(Sample.class));
        assertEquals(0, DrivingEvent.count(DrivingEvent.class));
    }

    @Test
    public void autostartStartsWhenDrivingAndFinishesAfterALongStop() {
        storeUser(true);
        ServiceController<TripsService> service = startService(false);
        fix(6f, 0);
        fix(30f, 0);
        fix(30f, 0);
        fix(10f, 0); // not yet three fast fixes in a row
        assertNull(TripsHelper.getRunningTrip());
        // The trip starts with the first of these 40 fast fixes.
        for (int i = 0; i < 40; i++) fix(40f, 0);
        assertNotNull(TripsHelper.getRunningTrip());
        for (int i = 0; i < 10; i++) fix(0f, 0);
        fix(30f, 0);
        for (int i = 0; i < 20; i++) fix(0f, 0);
        // After the parked fixes, five more idle minutes let the service finish the trip on its
        // own.
        idle(Duration.ofMinutes(5));

        Trip trip = Trip.listAll(Trip.class).get(0);
        assertTrue(trip.isFinished());
        assertNull(TripsHelper.getCurrentTrip());
        assertEquals("the parked samples are cut", 51, trip.countSamples());
        assertEquals(1, trip.getNumberOfStops());
        assertEquals(10, trip.getIdleTime());
        // The trip keeps 40 moving fixes, 10 stopped and 1 at 30 km/h, which is 51 samples. It
        // covers 50 seconds, including 10 idle seconds around a single stop.
        assertEquals(50, trip.getTravelTime());
        // Each fix at v km/h moves v / 3600 km; 39 gaps at 40 km/h plus one at 30 km/h come to
        // 1590 / 3600 ≈ 0.44 km.
        assertEquals((39 * 40 + 30) / 3600.0, trip.getDistanceKm(), 0.005);
        assertEquals(1, broadcasts("TRIP_STOPPED").size());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(SendTripService.class.getName(), upload.getComponent().getClassName());
        // The finished trip is handed to SendTripService by its id.
        assertEquals((long) trip.getId(), upload.getLongExtra("id", -1));
        assertFalse("with autostart the service goes on watching", shadowOf(service.get()).isStoppedBySelf());

        // A short drive is no trip.
        for (int i = 0; i < 10; i++) fix(40f, 0);
        assertNotNull(TripsHelper.getRunningTrip());
        idle(Duration.ofMinutes(6));
        // After six idle minutes the ten-second drive is dropped: only the first trip is stored,
        // and nothing is running.
        assertEquals(1, Trip.count(Trip.class));
        assertNull(TripsHelper.getRunningTrip());
    }

    @Test
    public void helperReportsTheStoredState() {
        // With no stored user, autostart reads as off.
        assertFalse(TripsHelper.userHasAutostart(app));
        storeUser(true);
        assertTrue(TripsHelper.userHasAutostart(app));
        assertTrue(TripsHelper.userHasSoundAlerts(app));
        assertFalse(TripsHelper.userHasVisualAlerts(app));

        assertFalse(TripsHelper.isAnyTripRunning());
        Trip trip = new Trip();
        trip.setUserId(7L);
        trip.save();
        // A saved trip with no end timestamp counts as running.
        assertTrue(TripsHelper.isAnyTripRunning());
        trip.setEndTimestamp(trip.getStartTimestamp() + 60);
        trip.save();
        // With an end timestamp the trip is no longer running but is still current, until it is
        // marked finished.
        assertNull("stopped is not running", TripsHelper.getRunningTrip());
        assertEquals(trip.getId(), TripsHelper.getCurrentTrip().getId());
        trip.setIsFinished(true);
        trip.save();
        assertNull(TripsHelper.getCurrentTrip());

        Trip saved = new Trip();
        saved.setUserId(7L);
        saved.setIsFinished(true);
        saved.setIsSaved(true);
        saved.save();
        TripsHelper.sendFinishedTrips(app);
        Intent upload = shadowOf(app).getNextStartedService();
        // Only the finished trip that is not yet saved is sent; the one already marked saved is
        // not started again.
        assertEquals((long) trip.getId(), upload.getLongExtra("id", -1));
        assertNull("saved trips are not sent again", shadowOf(app).getNextStartedService());

        // The band depends on both the event count and the second argument: one event is medium
        // against 100 but low against 1200.
        assertEquals(R.drawable.bg_events_low, TripsHelper.getEventsChartBackground(0, 100));
        assertEquals(R.drawable.bg_events_medium, TripsHelper.getEventsChartBackground(1, 100));
        assertEquals(R.drawable.bg_events_high, TripsHelper.getEventsChartBackground(3, 600));
        assertEquals(R.drawable.bg_events_low, TripsHelper.getEventsChartBackground(1, 1200));
    }
}
