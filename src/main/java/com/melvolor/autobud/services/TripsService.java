package com.melvolor.autobud.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.melvolor.autobud.helpers.ConvertUnitsHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.DrivingEvent;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Records trips from the GPS. Started with "startTrip" it records a trip from the first good fix;
 * started plain it watches the GPS while the user has autostart on, starts a trip by itself when
 * the car drives, and stops and finishes that trip after a long stop. With autostart on it leaves a
 * geofence where a trip stops. Speeds are km/h, distances km, altitudes m, times s and
 * accelerations g.
 */
public class TripsService extends Service {

    // Fixes less accurate than this (m) are not recorded
    private static final float MAX_ACCURACY = 50;
    // Accuracy levels sent with NEW_ACCURACY: up to GOOD_ACCURACY good, up to REGULAR_ACCURACY regular
    private static final float GOOD_ACCURACY = 10;
    private static final float REGULAR_ACCURACY = 25;

    // Autostart: this many fixes in a row faster than AUTO_START_SPEED (km/h) start a trip
    private static final double AUTO_START_SPEED = 20;
    private static final int AUTO_START_FIXES = 3;
    // Autostop: no fix faster than Trip.MIN_VALID_SPEED for this long ends the trip
    private static final long AUTO_STOP_MILLIS = 5 * 60 * 1000;
    // An automatic trip with fewer valid samples than this is dropped
    private static final int MIN_VALID_SAMPLES = 30;
    // A stop counts when the car stood this long and then drove on
    private static final long MIN_STOP_MILLIS = 5000;

    // Harsh events in g; cornering is judged only above TURN_MIN_SPEED (km/h)
    private static final double G = 9.81;
    private static final double ACCEL_G = 0.3;
    private static final double BRAKE_G = 0.35;
    private static final double TURN_G = 0.4;
    private static final double TURN_MIN_SPEED = 20;
    // Fixes further apart than this give no event; the same event counts once in EVENT_GAP_MILLIS
    private static final long MAX_EVENT_GAP_MILLIS = 3000;
    private static final long EVENT_GAP_MILLIS = 3000;

    // Scores: an event costs as much as this many samples of bad driving; idling and speed above
    // ECONOMY_SPEED (km/h) cost economy every sample. Scores count at least MIN_SCORE_SAMPLES samples.
    private static final double EVENT_PENALTY = 20;
    private static final double IDLE_PENALTY = 0.5;
    private static final double ECONOMY_SPEED = 110;
    private static final int MIN_SCORE_SAMPLES = 300;
    // CO2 of a car driven with a perfect economy score, g/km; a score of 0 emits half as much again
    private static final double CO2_G_PER_KM = 120;

    // Leaving this circle (m) around the place where a trip stopped starts the service again
    private static final float GEOFENCE_RADIUS = 200;

    // Night: from NIGHT_START_HOUR to NIGHT_END_HOUR, local time of the fix
    private static final int NIGHT_START_HOUR = 22;
    private static final int NIGHT_END_HOUR = 6;

    private LocationManager locationManager;
    private boolean listening;
    private final Handler handler = new Handler();
    private TripsReceiver receiver;

    private boolean startRequested;
    private final List<Location> drivingFixes = new ArrayList<>();

    private Trip trip;
    private boolean autoStarted;
    private long startElapsed;
    private long baseTravelTime;
    private Location lastLocation;
    private double lastSpeed;
    private boolean lastSpeedKnown;
    private double lastBearing;
    private Sample lastSample;
    private long samples;
    private double safetyPenalties;
    private double economyPenalties;
    private double idleTime;
    private double nightTime;
    private double idleTimeWhenMoving;
    private double nightTimeWhenMoving;
    private long lastMovingElapsed;
    private long stoppedSince;
    private boolean moved;
    private final long[] lastEventTimes = new long[3];

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (trip == null) return;
            long now = SystemClock.elapsedRealtime();
            trip.setTravelTime(baseTravelTime + (now - startElapsed) / 1000);
            Intent intent = new Intent("com.sentilant.autobud.TICK");
            intent.putExtra("time", trip.getTravelTime());
            sendBroadcast(intent);
            if (autoStarted && now - lastMovingElapsed >= AUTO_STOP_MILLIS) {
                autoStop();
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            newLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sentilant.autobud.STOP_TRIP");
        filter.addAction("com.sentilant.autobud.DELETE_TRIP");
        filter.addAction("com.sentilant.autobud.CHANGED_SETTINGS");
        receiver = new TripsReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startTrip = intent != null && intent.getBooleanExtra("startTrip", false);
        if (trip == null) {
            // A trip left running (the process was killed) is recorded on.
            Trip running = TripsHelper.getRunningTrip();
            if (running != null) {
                startRecording(running, !startTrip && TripsHelper.userHasAutostart(this), null);
            } else if (startTrip) {
                startRequested = true;
            }
        } else if (startTrip) {
            sendBroadcast(new Intent("com.sentilant.autobud.NEW_TRIP"));
        }
        if (trip == null && !startRequested && !TripsHelper.userHasAutostart(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!listening) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                listening = true;
            } catch (SecurityException e) {
                // no location permission: nothing can be recorded
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(locationListener);
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void newLocation(Location location) {
        Intent accuracy = new Intent("com.sentilant.autobud.NEW_ACCURACY");
        accuracy.putExtra("accuracy", location.getAccuracy() <= GOOD_ACCURACY ? 2 : location.getAccuracy() <= REGULAR_ACCURACY ? 1 : 0);
        sendBroadcast(accuracy);
        if (location.getAccuracy() > MAX_ACCURACY) return;

        if (trip == null && startRequested) {
            startRequested = false;
            startRecording(newTrip(), false, location);
        }
        if (trip != null) {
            record(location);
            return;
        }

        // Monitoring: a few fast fixes in a row mean the car drives.
        double speed = getSpeed(location, lastLocation);
        lastLocation = location;
        if (speed > AUTO_START_SPEED) {
            drivingFixes.add(location);
        } else {
            drivingFixes.clear();
        }
        if (drivingFixes.size() >= AUTO_START_FIXES) {
            List<Location> fixes = new ArrayList<>(drivingFixes);
            drivingFixes.clear();
            startRecording(newTrip(), true, fixes.get(0));
            for (Location fix : fixes) {
                record(fix);
            }
        }
    }

    private Trip newTrip() {
        User user = UserHelper.getUser(this);
        Trip newTrip = new Trip();
        newTrip.setSafety(100);
        newTrip.setEconomy(100);
        newTrip.setTimezone(TimeZone.getDefault().getID());
        if (user != null) {
            newTrip.setUserId(user.getId());
            if (user.getDefaultVehicle() != null && user.getDefaultVehicle().getVehicle() != null) {
                newTrip.setVehiculumId(user.getDefaultVehicle().getVehicle().getId());
            }
            Settings settings = user.getSettings();
            if (settings != null && settings.getDefaultViewableBy() != null) {
                newTrip.setViewableBy(settings.getDefaultViewableBy());
            }
            if (settings != null && settings.getDefaultVisibleFields() != null) {
                newTrip.setVisibleFields(settings.getDefaultVisibleFields());
            }
        }
        return newTrip;
    }

    /**
     * Starts recording into the trip. first is the fix a new trip starts with, null when a trip
     * already stored is taken up again.
     */
    private void startRecording(Trip recordedTrip, boolean automatic, Location first) {
        trip = recordedTrip;
        autoStarted = automatic;
        if (first != null) {
            trip.setStartTimestamp(first.getTime() / 1000);
            // An automatic trip starts with the first of its fast fixes, which came a little earlier.
            startElapsed = SystemClock.elapsedRealtime() - (lastLocation == null ? 0 : Math.max(0, lastLocation.getTime() - first.getTime()));
        } else {
            startElapsed = SystemClock.elapsedRealtime();
        }
        trip.save();
        baseTravelTime = trip.getTravelTime();
        samples = trip.countSamples();
        lastSample = samples > 0 ? trip.getLastSample() : null;
        // Penalty sums that give the stored scores again
        safetyPenalties = (1 - trip.getSafety() / 100.0) * Math.max(samples, MIN_SCORE_SAMPLES);
        economyPenalties = (1 - trip.getEconomy() / 100.0) * Math.max(samples, MIN_SCORE_SAMPLES);
        idleTime = trip.getIdleTime();
        nightTime = trip.getNightTravelTime();
        idleTimeWhenMoving = idleTime;
        nightTimeWhenMoving = nightTime;
        lastMovingElapsed = startElapsed;
        lastLocation = null;
        lastSpeedKnown = false;
        stoppedSince = -1;
        moved = false;
        drivingFixes.clear();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        sendBroadcast(new Intent("com.sentilant.autobud.NEW_TRIP"));
    }

    private static double getSpeed(Location location, Location previous) {
        if (location.hasSpeed()) {
            return ConvertUnitsHelper.convertMetersPerSecondToKilometersPerHour(location.getSpeed());
        }
        if (previous == null) return 0;
        double seconds = (location.getTime() - previous.getTime()) / 1000.0;
        return seconds <= 0 ? 0 : ConvertUnitsHelper.convertMetersPerSecondToKilometersPerHour(previous.distanceTo(location) / seconds);
    }

    private void record(Location location) {
        // Intervals between fixes come from their GPS times, trip times from the device clock.
        long fixTime = location.getTime();
        long now = SystemClock.elapsedRealtime();
        long millis = lastLocation == null ? 0 : fixTime - lastLocation.getTime();
        // A fix not newer than the last one adds nothing.
        if (lastLocation != null && millis <= 0) return;
        double seconds = millis / 1000.0;
        double speed = getSpeed(location, lastLocation);
        double bearing = location.hasBearing() ? location.getBearing() : lastLocation != null ? lastLocation.bearingTo(location) : 0;

        Sample sample = new Sample();
        sample.setTrip(trip.getId());
        sample.setTimestamp(location.getTime() / 1000);
        sample.setLocationLatitude(location.getLatitude());
        sample.setLocationLongitude(location.getLongitude());
        sample.setLocationAltitude(location.getAltitude());
        sample.setInstantSpeed(speed);
        sample.setHeading(bearing);

        double safetyPenalty = 0;
        double economyPenalty = 0;
        List<String> events = new ArrayList<>();
        // The first fix without a GPS speed has none to compare with.
        if (lastSpeedKnown && millis <= MAX_EVENT_GAP_MILLIS) {
            // Along the road from the change of speed, across it from the turn rate times speed
            double accel = (speed - lastSpeed) / 3.6 / seconds / G;
            double turn = 0;
            if (speed > TURN_MIN_SPEED && lastSpeed > TURN_MIN_SPEED) {
                double degrees = ((bearing - lastBearing) % 360 + 540) % 360 - 180;
                turn = Math.abs(Math.toRadians(degrees) / seconds * (speed + lastSpeed) / 2 / 3.6) / G;
            }
            trip.setAccelMaxAccel(Math.max(trip.getAccelMaxAccel(), accel));
            trip.setAccelMaxBrake(Math.max(trip.getAccelMaxBrake(), -accel));
            trip.setAccelMaxTurn(Math.max(trip.getAccelMaxTurn(), turn));

            if (accel >= ACCEL_G && isNewEvent(DrivingEvent.ACCELERATION, fixTime)) {
                sample.setAbruptAccelerationEvent(1);
                trip.incrementAbruptAccelerationEvents();
                new DrivingEvent(trip.getId(), sample.getTimestamp(), DrivingEvent.ACCELERATION, accel).save();
                safetyPenalty += EVENT_PENALTY / 2;
                economyPenalty += EVENT_PENALTY;
                events.add("com.sentilant.autobud.NEW_ACCEL_EVENT");
            }
            if (-accel >= BRAKE_G && isNewEvent(DrivingEvent.BRAKING, fixTime)) {
                sample.setHardBrakingEvent(1);
                trip.incrementHardBrakingEvents();
                new DrivingEvent(trip.getId(), sample.getTimestamp(), DrivingEvent.BRAKING, -accel).save();
                safetyPenalty += EVENT_PENALTY;
                economyPenalty += EVENT_PENALTY / 2;
                events.add("com.sentilant.autobud.NEW_BRAKE_EVENT");
            }
            if (turn >= TURN_G && isNewEvent(DrivingEvent.CORNERING, fixTime)) {
                sample.setHardCorneringEvent(1);
                trip.incrementHardCorneringEvents();
                new DrivingEvent(trip.getId(), sample.getTimestamp(), DrivingEvent.CORNERING, turn).save();
                safetyPenalty += EVENT_PENALTY;
                events.add("com.sentilant.autobud.NEW_TURN_EVENT");
            }
        }

        // Standing still is idle time; a stop counts when the car drives on after it.
        if (speed <= Trip.MIN_VALID_SPEED) {
            idleTime += seconds;
            economyPenalty += IDLE_PENALTY;
            if (stoppedSince == -1) stoppedSince = fixTime;
        } else {
            if (moved && stoppedSince != -1 && fixTime - stoppedSince >= MIN_STOP_MILLIS) {
                trip.setNumberOfStops(trip.getNumberOfStops() + 1);
            }
            stoppedSince = -1;
            moved = true;
        }
        economyPenalty += Math.min(1, Math.max(0, speed - ECONOMY_SPEED) / 50);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(location.getTime());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR) {
            nightTime += seconds;
        }
        if (speed > Trip.MIN_VALID_SPEED) {
            lastMovingElapsed = now;
            idleTimeWhenMoving = idleTime;
            nightTimeWhenMoving = nightTime;
        }

        samples++;
        safetyPenalties += safetyPenalty;
        economyPenalties += economyPenalty;
        sample.setSafetyPenalty(safetyPenalty);
        sample.setEconomyPenalty(economyPenalty);
        sample.setSafety(1 - Math.min(1, safetyPenalty));
        sample.setEconomy(1 - Math.min(1, economyPenalty));
        sample.setCumulativeSafety(Math.max(0, 1 - safetyPenalties / Math.max(samples, MIN_SCORE_SAMPLES)));
        sample.setCumulativeEconomy(Math.max(0, 1 - economyPenalties / Math.max(samples, MIN_SCORE_SAMPLES)));
        sample.save();

        if (lastSample == null) {
            trip.setFirstLatitude(location.getLatitude());
            trip.setFirstLongitude(location.getLongitude());
        } else {
            trip.setDistanceKm(trip.getDistanceKm() + sample.getDistanceTo(lastSample));
        }
        trip.setLastLatitude(location.getLatitude());
        trip.setLastLongitude(location.getLongitude());
        trip.setMaxSpeed(Math.max(trip.getMaxSpeed(), speed));
        if (location.hasAltitude()) {
            trip.setMaxAltitude(lastSample == null ? location.getAltitude() : Math.max(trip.getMaxAltitude(), location.getAltitude()));
        }
        trip.setSafety((int) Math.round(sample.getCumulativeSafety() * 100));
        trip.setEconomy((int) Math.round(sample.getCumulativeEconomy() * 100));
        setTotals(now, idleTime, nightTime);

        lastSpeedKnown = location.hasSpeed() || lastLocation != null;
        lastLocation = location;
        lastSpeed = speed;
        lastBearing = bearing;
        lastSample = sample;
        if (!saveTrip()) return;

        sendBroadcast(new Intent("com.sentilant.autobud.NEW_SPEED").putExtra("speed", speed));
        sendBroadcast(new Intent("com.sentilant.autobud.NEW_DISTANCE").putExtra("distance", trip.getDistanceKm()));
        if (location.hasAltitude()) {
            sendBroadcast(new Intent("com.sentilant.autobud.NEW_ALTITUDE").putExtra("altitude", location.getAltitude()));
        }
        for (String event : events) {
            sendBroadcast(new Intent(event));
        }
        Intent newSample = new Intent("com.sentilant.autobud.NEW_SAMPLE");
        newSample.putExtra("cumulativeSafety", sample.getCumulativeSafety());
        newSample.putExtra("cumulativeEconomy", sample.getCumulativeEconomy());
        sendBroadcast(newSample);
    }

    private boolean isNewEvent(int type, long fixTime) {
        if (fixTime - lastEventTimes[type] < EVENT_GAP_MILLIS) return false;
        lastEventTimes[type] = fixTime;
        return true;
    }

    /**
     * Travel, idle and night time up to the given moment, and what follows from them.
     */
    private void setTotals(long elapsed, double idle, double night) {
        trip.setTravelTime(baseTravelTime + Math.max(0, elapsed - startElapsed) / 1000);
        trip.setIdleTime(Math.round(idle));
        trip.setNightTravelTime(Math.round(night));
        trip.setAverageSpeed(trip.getTravelTime() > 0 ? trip.getDistanceKm() * 3600 / trip.getTravelTime() : 0);
        trip.setCo2Emissions(CO2_G_PER_KM * (1.5 - trip.getEconomy() / 200.0));
        trip.setCo2EmissionsG(trip.getCo2Emissions() * trip.getDistanceKm());
    }

    /**
     * Writes the recorded values into the stored row, so that what another screen saved in it
     * (notes, type, vehicle, finished) stays. Returns false, and ends the recording, when the row
     * is gone or finished.
     */
    private boolean saveTrip() {
        Trip stored = Trip.findById(Trip.class, trip.getId());
        if (stored == null) {
            deleteRecording();
            return false;
        }
        stored.setStartTimestamp(trip.getStartTimestamp());
        stored.setTravelTime(trip.getTravelTime());
        stored.setDistanceKm(trip.getDistanceKm());
        stored.setAverageSpeed(trip.getAverageSpeed());
        stored.setMaxSpeed(trip.getMaxSpeed());
        stored.setMaxAltitude(trip.getMaxAltitude());
        stored.setIdleTime(trip.getIdleTime());
        stored.setNightTravelTime(trip.getNightTravelTime());
        stored.setNumberOfStops(trip.getNumberOfStops());
        stored.setAbruptAccelerationEvents(trip.getAbruptAccelerationEvents());
        stored.setHardBrakingEvents(trip.getHardBrakingEvents());
        stored.setHardCorneringEvents(trip.getHardCorneringEvents());
        stored.setAccelMaxAccel(trip.getAccelMaxAccel());
        stored.setAccelMaxBrake(trip.getAccelMaxBrake());
        stored.setAccelMaxTurn(trip.getAccelMaxTurn());
        stored.setSafety(trip.getSafety());
        stored.setEconomy(trip.getEconomy());
        stored.setCo2Emissions(trip.getCo2Emissions());
        stored.setCo2EmissionsG(trip.getCo2EmissionsG());
        stored.setFirstLatitude(trip.getFirstLatitude());
        stored.setFirstLongitude(trip.getFirstLongitude());
        stored.setLastLatitude(trip.getLastLatitude());
        stored.setLastLongitude(trip.getLastLongitude());
        stored.setEndTimestamp(trip.getEndTimestamp());
        stored.save();
        trip = stored;
        if (stored.isFinished()) {
            stopRecording();
            return false;
        }
        return true;
    }

    /**
     * Ends an automatic trip after the long stop: the stop is taken off, a trip too short to count
     * is dropped, and the rest is finished and uploaded.
     */
    private void autoStop() {
        if (trip.countValidSamples() < MIN_VALID_SAMPLES) {
            deleteRecording();
            return;
        }
        if (!saveTrip()) return;
        trip.cut();
        // The scores and times as they were at the last valid sample
        Sample last = trip.getLastSample();
        trip.setSafety((int) Math.round(last.getCumulativeSafety() * 100));
        trip.setEconomy((int) Math.round(last.getCumulativeEconomy() * 100));
        setTotals(lastMovingElapsed, idleTimeWhenMoving, nightTimeWhenMoving);
        trip.setEndTimestamp(trip.getStartTimestamp() + trip.getTravelTime());
        trip.setStartAndEndLocationCoordinates();
        trip.setIsFinished(true);
        trip.save();
        stopRecording();
        TripsHelper.sendFinishedTrips(this);
    }

    /**
     * Drops the trip being recorded with its samples and events.
     */
    private void deleteRecording() {
        String id = Long.toString(trip.getId());
        Sample.deleteAll(Sample.class, "trip = ?", id);
        DrivingEvent.deleteAll(DrivingEvent.class, "trip = ?", id);
        Trip.deleteAll(Trip.class, "id = ?", id);
        stopRecording();
    }

    private void stopRecording() {
        if (lastLocation != null && TripsHelper.userHasAutostart(this)) {
            addGeofence(lastLocation);
        }
        trip = null;
        startRequested = false;
        lastLocation = null;
        drivingFixes.clear();
        handler.removeCallbacks(tick);
        sendBroadcast(new Intent("com.sentilant.autobud.TRIP_STOPPED"));
        if (!TripsHelper.userHasAutostart(this)) {
            stopSelf();
        }
    }

    /**
     * Registers the geofence around the place where the trip stopped: Play services starts
     * GeofenceTransitionsIntentService when the phone leaves it, and that service starts this one.
     */
    private void addGeofence(Location location) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId("tripStop")
                .setCircularRegion(location.getLatitude(), location.getLongitude(), GEOFENCE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(0).addGeofence(geofence).build();
        PendingIntent exit = PendingIntent.getService(this, 0, new Intent(this, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.getGeofencingClient(this).addGeofences(request, exit);
        } catch (SecurityException e) {
            // no location permission: no geofence
        }
    }

    private class TripsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sentilant.autobud.STOP_TRIP":
                    if (trip != null) {
                        setTotals(SystemClock.elapsedRealtime(), idleTime, nightTime);
                        trip.setEndTimestamp(trip.getStartTimestamp() + trip.getTravelTime());
                        if (saveTrip()) stopRecording();
                    } else {
                        startRequested = false;
                        if (!TripsHelper.userHasAutostart(context)) stopSelf();
                    }
                    break;
                case "com.sentilant.autobud.DELETE_TRIP":
                    // The finish screen has deleted the trip row; its samples and events go too.
                    if (trip != null) deleteRecording();
                    break;
                case "com.sentilant.autobud.CHANGED_SETTINGS":
                    if (trip == null && !startRequested && !TripsHelper.userHasAutostart(context)) stopSelf();
                    break;
            }
        }
    }
}
