/*
 * Drives trip recording end to end under Robolectric. A test signs in against the local
 * BackendServer, runs TripsService as the system would from the starts the app queued, and feeds
 * simulated GPS fixes that move the clock forward. The trip is then checked on screen, in the
 * local Trip and Sample tables, and on the server after SendTripService uploads it. The latitude
 * and time fields persist across helper calls, so fixes keep moving north within one test, and
 * recording keeps the TripsService controller for tests that inspect it. Service starts are read
 * from a consuming queue, so older starts must be dropped before a step whose start is checked.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.CustomCallback;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.fragments.DrivingEventsChartFragment;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.melvolor.autobud.services.GeofenceTransitionsIntentService;
import com.melvolor.autobud.services.SendTripService;
import com.melvolor.autobud.services.TripsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.app;
import static com.melvolor.autobud.activities.SignInJobsTest.awaitNext;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.clickAndAwait;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 13: record a trip by hand, record automatically, finish and save a trip, upload it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * Meters in one degree of latitude on a sphere of 6371 km radius. drive divides each
     * one-second distance by it to get a latitude step.
     */
    private static final double METERS_PER_DEGREE = 111195;
    private BackendServer server;
    /**
     * Current latitude of the simulated car; each fix moves it north, and the altitude is derived
     * from it.
     */
    private double latitude = 40.0;
    /**
     * Fix timestamp in milliseconds, raised by 1000 before each fix so that timestamps strictly
     * increase across drive calls.
     */
    private long time = System.currentTimeMillis();
    /**
     * Controller of the last TripsService run by drivenTrip or the chart test; deleteAnUnsavedTrip
     * reads it to check that the service stopped itself.
     */
    private ServiceController<TripsService> recording;

    @Before
    public void setUp() {
        // Each test keeps the backend handle, which helpers use to add users and to read back
        // settings and trips.
        server = Host.server();
        Host.resetApis();
    }

    @After
    public void tearDown() {
        settle();
    }

    /** Runs the service of the given class that the app asked for last, as the system would. */
    private static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // A one-slot array lets the lambda store the intent it finds, since a lambda cannot assign
        // a local variable.
        Intent[] intent = new Intent[1];
        // Host.await repeats the lookup; each try consumes starts of other classes from the queue,
        // so those are lost to later calls.
        assertTrue("no " + type.getSimpleName() + " started", Host.await(() -> (intent[0] = started(type)) != null));
        // Robolectric does not run services the app asks for, so the service is built from the
        // start intent and given create and one start command (flags 0, start id 1).
        ServiceController<T> service = Robolectric.buildService(type, intent[0]).create().startCommand(0, 1);
        // Gives the newly started service a short idle before the caller continues.
        Host.idle(10);
        return service;
    }

    /** The next service start of the given class that the app asked for; the starts before it are dropped. */
    private static Intent started(Class<?> type) {
        Intent intent;
        // getNextStartedService removes each start it returns, so a start of another class read on
        // the way is gone for good.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts without an explicit component cannot be matched by class name and are
            // skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        // Returns null once the queue is empty; callers use that to assert that no matching start
        // happened.
        return null;
    }

    /** Drops the service starts that the app asked for so far. */
    private static void forgetServices() {
        // Drains the queue; the loop body is empty because the removal happens in the condition.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            continue;
        }
    }

    /** GPS fixes, one a second, driving north at the speed given (km/h). */
    private void drive(float kmh, int seconds) {
        // One fix per second; for example, drive(36, 30) gives 30 fixes 10 m apart, 300 m in all.
        for (int i = 0; i < seconds; i++) {
            // Dividing km/h by 3.6 gives m/s, and dividing by meters per degree gives degrees per
            // one-second fix: at 36 km/h the step is 10 / 111195, about 0.00009 degrees.
            latitude += kmh / 3.6 / METERS_PER_DEGREE;
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(-3.7);
            // Altitude rises 10000 m per degree north of 40, about 0.9 m for each 10 m driven, so
            // the elevation chart gets changing values.
            location.setAltitude(600 + (latitude - 40) * 10000);
            // A 5 m accuracy, which recordATripByHand expects the screen to rate as good.
            location.setAccuracy(5);
            // Location speed is in m/s, so km/h is divided by 3.6.
            location.setSpeed(kmh / 3.6f);
            location.setTime(time += 1000);
            // Elapsed realtime comes from the test's system clock, so each fix is current when the
            // app receives it.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The shadow LocationManager hands the fix to the listeners the app registered.
            shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(location);
            // Lets the app process each fix for one simulated second before the next fix arrives.
            Host.idle(1000);
        }
    }

    /** A new user signed in from the launcher; returns the main screen. */
    private Activity signedIn(String email) {
        // The user must exist on the backend before signIn can authenticate; each test uses its
        // own email.
        server.addUser("Dan", email, "secret1");
        Activity main = signIn(email, "secret1");
        settle();
        return main;
    }

    private static String dialogText() {
        // Collects the texts of the latest dialog's window, for substring checks.
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Signs in, opens the driving screen from the home tab and drives for the given time; returns the driving screen. */
    private Activity drivenTrip(String email, int seconds) {
        // click returns the screen that the button opened, here the driving screen.
        Activity driving = click(signedIn(email), R.id.startTripButton);
        // Runs the recording service by hand, since only the start request is queued; without this
        // no fix would reach a trip.
        recording = runStarted(TripsService.class);
        // 40 km/h with one fix per second, so the trip gets as many fixes as seconds.
        drive(40, seconds);
        return driving;
    }

    /** Picks a row of the list dialog on screen. */
    private static void pick(int position) {
        // Works only with AlertDialog list dialogs; any other latest dialog makes the cast fail.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No row view is passed, only the position and an id equal to it, which is what the
        // dialog's item listener uses.
        list.performItemClick(null, position, position);
    }

    /** Presses a toolbar menu item of the screen. */
    private static void menu(Activity activity, int id) {
        // Fails the test when no menu item with that id exists or none handled the action.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    /** The sub-screen is done: its result goes back to the screen that asked for it. */
    private static void returnTo(Activity caller, Activity done) {
        // The sub-screen must already be finishing, or its result would not be final.
        assertTrue(done.isFinishing());
        // Results are not routed back on their own, so the result code and data go to the caller
        // by hand; the finished screen's intent identifies the request.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Adds a vehicle to the user's garage on the server; returns it. */
    private JsonObject addVehicle(String email) {
        // Takes the first 2015 spec the server lists, so the test does not depend on which spec
        // that is.
        JsonObject specs = Host.call(email, "GET", "api/v1/vehicles_specs/?year=2015&limit=1", null).getAsJsonArray("objects").get(0).getAsJsonObject();
        // The vehicle refers to the spec by its resource URI; the server's reply, with the new id
        // and make, is returned.
        return Host.call(email, "POST", "api/v1/vehicles/", "{\"vehiculum_specs\":\"" + specs.get("resource_uri").getAsString() + "\",\"year\":\"2015\"}");
    }

    @Test
    public void recordATripByHand() {
        Activity driving = click(signedIn("dan@example.com"), R.id.startTripButton);
        assertTrue(driving instanceof DrivingActivity);
        // The waiting dialog must show until the first fixes start a trip.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains(driving.getString(R.string.l2_waiting_for_trip)));

        runStarted(TripsService.class);
        // 36 km/h is 10 m/s; 30 fixes give 30 samples, 30 seconds of travel time and a 30-point
        // elevation chart.
        drive(36, 30);
        assertFalse("the trip started", waiting.isShowing());
        Trip trip = TripsHelper.getRunningTrip();
        assertEquals(30, trip.countSamples());
        assertEquals("00:00:30", text(driving, R.id.travelTime));
        assertEquals(UserUnitsHelper.getSpeed(driving, 36), text(driving, R.id.travelSpeed));
        assertEquals(UserUnitsHelper.getDistanceWithUnitsWithTwoDecimal(driving, trip.getDistanceKm()), text(driving, R.id.travelDistance));
        assertEquals(driving.getString(R.string.good), text(driving, R.id.accuracy));
        assertEquals(30, ((LineChart) driving.findViewById(R.id.elevationChart)).getData().getDataSets().get(0).getEntryCount());
        // No event has happened yet, so the score is full.
        assertEquals("100", text(driving, R.id.drivingScore));

        // 50 km/h then 28 km/h one second later is a drop of about 6.1 m/s in one second, which
        // must count as one hard brake.
        drive(50, 3);
        drive(28, 1);
        assertEquals("1", text(driving, R.id.hardBrakesNumber));
        assertTrue(dialogText().contains(driving.getString(R.string.hard_brake_tts)));
        // The warning must also be spoken through the last TextToSpeech instance created.
        assertEquals(driving.getString(R.string.hard_brake_tts), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(Integer.parseInt(text(driving, R.id.drivingScore)) < 100);

        // Tapping the details area switches the widget, and the new position must reach the user's
        // settings on the server.
        driving.findViewById(R.id.drivingDetailsLayout).performClick();
        assertTrue(Host.await(() -> server.user("dan@example.com").getAsJsonObject("settings").get("driving_widget_position").getAsInt() == 1));
    }

    /** Closing the driving screen lets go of its speech engine. */
    @Test
    public void closingTheDrivingScreenShutsItsSpeechEngine() {
        Activity main = signedIn("tts@example.com");
        // Clears earlier activity starts, so the start read below is the one the button makes.
        forgetStarted();
        main.findViewById(R.id.startTripButton).performClick();
        // The driving screen is built from its start intent by hand, so its lifecycle can be
        // driven to destroy.
        ActivityController<DrivingActivity> driving = Robolectric.buildActivity(DrivingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Taking the screen through pause, stop and destroy must shut down the speech engine it
        // created.
        driving.pause().stop().destroy();
        assertTrue(shadowOf(speech).isShutdown());
    }

    /**
     * Back on the driving screen of a running trip, the altitude chart starts from its samples, oldest first and in the
     * user's units as the new points; a chart page whose view comes again counts each event once.
     */
    @Test
    public void theDrivingChartsFollowTheTripWhenTheirViewsComeAgain() {
        server.addUser("Al", "alt@example.com", "secret1");
        // Sets the distance preference on the server before sign-in, so the app loads it with the
        // user.
        Host.call("alt@example.com", "POST", "edit_preferences/", "{\"distance\":1}");
        Activity main = signIn("alt@example.com", "secret1");
        settle();
        // The first driving screen only triggers recording; the second, opened after 10 fixes,
        // must rebuild its chart from the stored samples.
        click(main, R.id.startTripButton);
        recording = runStarted(TripsService.class);
        drive(40, 10);
        Activity driving = click(main, R.id.startTripButton);
        List<Entry> points = ((LineChart) driving.findViewById(R.id.elevationChart)).getData().getDataSets().get(0).getYVals();
        List<Sample> samples = TripsHelper.getRunningTrip().getLastSamples();
        // Ten fixes give ten chart points.
        assertEquals(10, points.size());
        for (int i = 0; i < 10; i++) {
            // The samples list runs newest first, so chart point i is matched with sample 9 - i
            // after conversion to the user's altitude unit.
            assertEquals(UserUnitsHelper.getAltitude(driving, (float) samples.get(9 - i).getLocationAltitude()), points.get(i).getVal(), 0.01);
        }

        FragmentManager pages = ((FragmentActivity) driving).getSupportFragmentManager();
        // Detaching and then attaching each events chart page recreates its view, as happens when
        // the page comes back.
        for (Fragment page : pages.getFragments()) {
            if (page instanceof DrivingEventsChartFragment) {
                pages.beginTransaction().detach(page).commitNow();
                pages.beginTransaction().attach(page).commitNow();
            }
        }
        // The same 50 to 28 km/h drop as before; the count must stay at 1 even though the page
        // view was recreated.
        drive(50, 3);
        drive(28, 1);
        assertEquals("1", text(driving, R.id.hardBrakesNumber));
    }

    @Test
    public void finishAndSaveATrip() {
        server.addUser("Eva", "eva@example.com", "secret1");
        // The vehicle is added before sign-in, so the vehicles list can contain it.
        JsonObject car = addVehicle("eva@example.com");
        Activity driving = click(signIn("eva@example.com", "secret1"), R.id.startTripButton);
        settle();
        runStarted(TripsService.class);
        drive(40, 20);
        Activity finish = click(driving, R.id.finishTripButton);
        assertTrue(finish instanceof FinishTripActivity);

        finish.findViewById(R.id.tripType).performClick();
        // pick(1) takes the second row; the checks below expect it to read Work and to save trip
        // type 1.
        pick(1);
        Activity vehicles = click(finish, R.id.tripVehicle);
        ListView list = vehicles.findViewById(R.id.listview);
        // Waits until the list has loaded more than two items, then searches it for the added car
        // by id; null items are skipped.
        assertTrue(Host.await(() -> list.getAdapter().getCount() > 2));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Vehicle vehicle = (Vehicle) list.getAdapter().getItem(i);
            // Clicking the matching row's view picks the vehicle and finishes the list screen.
            if (vehicle != null && vehicle.getId() == car.get("id").getAsLong()) list.getAdapter().getView(i, null, list).performClick();
        }
        // Each sub-screen's result is handed back to the finish screen before the next one opens.
        returnTo(finish, vehicles);
        Activity start = click(finish, R.id.tripStart);
        // Country, region and road are typed; the start summary shows only road and region, as
        // "road, region".
        type(start, R.id.country, "Spain");
        type(start, R.id.region, "Madrid");
        type(start, R.id.road, "Gran Via");
        menu(start, R.id.menu_save);
        returnTo(finish, start);
        Activity end = click(finish, R.id.tripFinish);
        type(end, R.id.road, "Calle Mayor");
        menu(end, R.id.menu_save);
        returnTo(finish, end);
        Activity notes = click(finish, R.id.tripNotes);
        type(notes, R.id.notesField, "to the office");
        menu(notes, R.id.menu_save);
        returnTo(finish, notes);
        finish.findViewById(R.id.tripVisibleBy).performClick();
        // The second visibility row is shown as No and saved as viewable-by 1.
        pick(1);
        assertEquals("Work", text(finish, R.id.tripTypeInformation));
        assertTrue(text(finish, R.id.tripVehicleInformation).startsWith(car.get("make").getAsString()));
        assertEquals("Gran Via, Madrid", text(finish, R.id.tripStartInformation));
        assertTrue(text(finish, R.id.tripFinishInformation).startsWith("Calle Mayor"));
        assertEquals("to the office", text(finish, R.id.tripNotesInformation));
        assertEquals("No", text(finish, R.id.tripVisibleByInformation));

        // Saving returns to the main screen and stops the recording; the idle lets the driving
        // screen finish.
        Activity main = click(finish, R.id.saveButton);
        assertTrue(main instanceof MainActivity);
        Host.idle(100);
        assertTrue("the recording stopped", driving.isFinishing());
        assertNull(TripsHelper.getCurrentTrip());
        // The only stored trip holds every edit, and its 20 samples match the 20 fixes.
        Trip trip = Trip.listAll(Trip.class).get(0);
        assertTrue(trip.isFinished());
        assertEquals(1, trip.getTripType());
        assertEquals(car.get("id").getAsLong(), (long) trip.getVehiculumId());
        assertEquals("Gran Via", trip.getStartLocationRoad());
        assertEquals("Madrid", trip.getStartLocationRegion());
        assertEquals("Calle Mayor", trip.getEndLocationRoad());
        assertEquals("to the office", trip.getDescription());
        assertEquals(1, trip.getViewableBy());
        assertEquals(20, trip.countSamples());
    }

    @Test
    public void deleteAnUnsavedTrip() {
        Activity driving = drivenTrip("del@example.com", 10);
        Activity finish = click(driving, R.id.finishTripButton);
        menu(finish, R.id.menu_delete);
        // Clears earlier starts, so awaitNext sees the screen that the confirmation opens.
        forgetStarted();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitNext() instanceof MainActivity);
        Host.idle(100);
        assertTrue("the recording stopped", driving.isFinishing());
        // Deleting removes the trip and all its samples, so both counts together are zero.
        assertEquals(0, Trip.count(Trip.class) + Sample.count(Sample.class));
        // recording was set by drivenTrip; with autostart off, the service must stop itself once
        // the trip is gone.
        assertTrue("without autostart the service ends", shadowOf(recording.get()).isStoppedBySelf());

        // Opening the finish screen again with no current trip must close it at once.
        Activity again = Host.start(new Intent(app(), FinishTripActivity.class));
        assertTrue("no trip is left to finish", again.isFinishing());
    }

    @Test
    public void uploadFinishedTrips() {
        Activity driving = drivenTrip("ula@example.com", 20);
        // Finishes and saves at once, with no edits.
        Activity main = click(click(driving, R.id.finishTripButton), R.id.saveButton);
        Trip trip = Trip.listAll(Trip.class).get(0);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the main screen's second tab must make the app ask for SendTripService, which
        // is then run by hand.
        runStarted(SendTripService.class);
        // The local trip is read again until the upload marks it saved.
        assertTrue(Host.await(() -> Trip.findById(Trip.class, trip.getId()).isSaved()));

        // The server must hold exactly this one trip, with the same start, distance and travel
        // time.
        JsonArray trips = Host.call("ula@example.com", "GET", "api/v1/trips/?format=json&search=&limit=10", null).getAsJsonArray("objects");
        assertEquals(1, trips.size());
        JsonObject uploaded = trips.get(0).getAsJsonObject();
        assertEquals(trip.getStartTimestamp(), uploaded.get("start_timestamp").getAsLong());
        assertEquals(trip.getDistanceKm(), uploaded.get("distance_km").getAsDouble(), 1e-9);
        assertEquals(trip.getTravelTime(), uploaded.get("travel_time").getAsLong());
        // Asking for samples yields a download link with its signing headers instead of the
        // samples themselves.
        JsonObject detail = Host.call("ula@example.com", "GET", "api/v1/trips/" + uploaded.get("id").getAsLong() + "/?&with_samples=true", null);
        JsonObject link = detail.getAsJsonObject("samples");
        Request samples = new Request.Builder().url(link.get("url").getAsString() + link.get("filename").getAsString())
                .header("Authorization", link.get("auth").getAsString()).header("X-Amz-Date", link.get("date").getAsString())
                .header("X-Amz-Magic", link.get("magic").getAsString()).build();
        // Fetches the sample file with the headers the link gave.
        try (Response response = new OkHttpClient().newCall(samples).execute()) {
            JsonArray stored = JsonParser.parseString(response.body().string()).getAsJsonArray();
            // The stored file must hold every sample, and its last entry must match the trip's
            // last sample.
            assertEquals(trip.countSamples(), stored.size());
            Sample last = trip.getLastSample();
            JsonObject lastStored = stored.get(stored.size() - 1).getAsJsonObject();
            assertEquals(last.getTimestamp(), lastStored.get("timestamp").getAsLong());
            assertEquals(last.getInstantSpeed(), lastStored.get("instant_speed").getAsDouble(), 1e-9);
        } catch (IOException e) {
            // An I/O failure fails the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Autostart switched on in Settings: after a boot the service watches the GPS, driving starts a trip, a long stop
     * finishes and uploads it and leaves a geofence there; leaving it starts the service again, which records anew.
     */
    @Test
    public void recordAutomatically() {
        Activity settings = click(signedIn("ali@example.com"), R.id.settings);
        settings.findViewById(R.id.autoRecordTripsSwitch).performClick();
        // The switch must reach the server's settings before the boot is simulated.
        assertTrue(Host.await(() -> server.user("ali@example.com").getAsJsonObject("settings").get("has_autostart").getAsBoolean()));

        // Drops earlier starts, so the start read next is the one the boot broadcast causes.
        forgetServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceController<TripsService> service = runStarted(TripsService.class);
        // 10 km/h for 5 s must not start a trip; 40 km/h for 40 s must.
        drive(10, 5);
        assertNull(TripsHelper.getRunningTrip());
        drive(40, 40);
        assertNotNull("driving started a trip", TripsHelper.getRunningTrip());
        // Zero speed for 20 s and then five idle minutes make a stop long enough to finish the
        // trip.
        drive(0, 20);
        Host.idle(5 * 60 * 1000);
        assertNull(TripsHelper.getCurrentTrip());
        Trip trip = Trip.listAll(Trip.class).get(0);
        assertTrue(trip.isFinished());
        // The finished trip is uploaded, and the server copy keeps the same start time.
        runStarted(SendTripService.class);
        assertTrue(Host.await(() -> server.trips("ali@example.com").size() == 1));
        assertEquals(trip.getStartTimestamp(), server.trips("ali@example.com").get(0).getAsJsonObject().get("start_timestamp").getAsLong());

        // The system ends the service; Play services tells of the exit through the app's PendingIntent.
        PendingIntent exit = PendingIntent.getService(app(), 0, new Intent(app(), GeofenceTransitionsIntentService.class), PendingIntent.FLAG_NO_CREATE);
        // With FLAG_NO_CREATE the lookup returns null unless the app already made this
        // PendingIntent, so non-null shows that one was made for the geofence service.
        assertNotNull("a geofence where the trip stopped", exit);
        // The service is destroyed first, so only the geofence exit can bring it back.
        service.destroy();
        try {
            // The fill-in intent carries an exit transition under the extra key that the
            // geofencing event reads.
            exit.send(app(), 0, new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The geofence service must in turn start TripsService, which then records a new trip.
        runStarted(GeofenceTransitionsIntentService.class);
        runStarted(TripsService.class);
        drive(40, 5);
        assertNotNull("the service watches again", TripsHelper.getRunningTrip());
    }

    /** When the save interstitial shows, the trip is saved as the ad closes, with the finish screen's edits. */
    @Test
    public void savingBehindTheSaveInterstitialKeepsTheEdits() {
        // Backdates the stored first-use time by one hour (3,600,000 ms), setting up the case in
        // which the save interstitial shows.
        app().getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE).edit()
                .putLong("firstTimeTimestamp", System.currentTimeMillis() - 3600_000).commit();
        // Binding this billing intent is answered by a locally built InAppBillingService, so the
        // app's billing connection works inside the test.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class).create().get().onBind(billing));
        Activity driving = drivenTrip("ads@example.com", 10);
        Activity finish = click(driving, R.id.finishTripButton);
        finish.findViewById(R.id.tripType).performClick();
        pick(2);
        finish.findViewById(R.id.tripVisibleBy).performClick();
        pick(1);
        // clickAndAwait waits for the main screen, which opens only after the ad closes and the
        // save runs.
        assertTrue(clickAndAwait(finish, R.id.saveButton) instanceof MainActivity);
        Host.idle(100);
        assertTrue(driving.isFinishing());
        Trip trip = Trip.listAll(Trip.class).get(0);
        assertTrue(trip.isFinished());
        // Trip type 2 and visibility 1 show that the edits made before the ad were kept.
        assertEquals(2, trip.getTripType());
        assertEquals(1, trip.getViewableBy());
    }

    /** A finished trip waits while the server is down, goes up once it answers, and is refused when sent twice. */
    @Test
    public void uploadWaitsForTheServerAndIsRefusedTwice() {
        click(click(drivenTrip("dup@example.com", 10), R.id.finishTripButton), R.id.saveButton);
        Trip trip = Trip.listAll(Trip.class).get(0);
        // The finally puts the server back up even if a step throws, so later steps and tests are
        // not left with it down.
        server.setDown(true);
        try {
            TripsHelper.sendFinishedTrips(app());
            runStarted(SendTripService.class);
            settle();
        } finally {
            server.setDown(false);
        }
        // The trip stays unsaved, so a later send retries it.
        assertFalse(Trip.findById(Trip.class, trip.getId()).isSaved());

        TripsHelper.sendFinishedTrips(app());
        runStarted(SendTripService.class);
        assertTrue(Host.await(() -> Trip.findById(Trip.class, trip.getId()).isSaved()));

        // Clearing the saved flag makes the app send the same trip again.
        Trip.findById(Trip.class, trip.getId()).update("is_saved", "0");
        TripsHelper.sendFinishedTrips(app());
        runStarted(SendTripService.class);
        settle();
        // The server refuses the duplicate: it keeps one trip, and the local copy is not removed.
        assertNotNull("a duplicate keeps the local copy", Trip.findById(Trip.class, trip.getId()));
        assertEquals(1, server.trips("dup@example.com").size());
    }

    /** With autostart on, only the device linked to one of the user's vehicles starts the service when it connects. */
    @Test
    public void onlyTheLinkedCarsBluetoothStartsRecording() {
        server.addUser("Bo", "bo@example.com", "secret1");
        // Autostart is switched on on the server before sign-in, so the app loads it with the
        // user.
        Host.call("bo@example.com", "POST", "edit_preferences/", "{\"has_autostart\":true}");
        // The id of the user's default vehicle, to which a Bluetooth name is then linked.
        long car = server.user("bo@example.com").getAsJsonObject("default_vehicle").getAsJsonObject("vehicle").get("id").getAsLong();
        Host.call("bo@example.com", "PATCH", "api/v1/vehicles/" + car + "/", "{\"bluetooth_identifier\":\"My car\",\"bluetooth_name\":\"My car\"}");
        signIn("bo@example.com", "secret1");
        settle();

        forgetServices();
        // The device name does not match the vehicle's Bluetooth entry, so no start may follow.
        connect("Headphones");
        assertNull(started(TripsService.class));
        connect("My car");
        assertNotNull(started(TripsService.class));

        // Autostart is turned off only in the locally stored user; the linked device must then
        // start nothing.
        User user = UserHelper.getUser(app());
        user.getSettings().setHasAutostart(false);
        UserHelper.saveUserOnSharedPreferences(app(), user);
        connect("My car");
        assertNull("not without autostart", started(TripsService.class));
    }

    private static void connect(String deviceName) {
        // Every call uses the same address and only the name differs, so the different outcomes
        // come from the name alone.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(deviceName);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // A short idle lets the receiver handle the broadcast before the caller checks for a
        // start.
        Host.idle(10);
    }

    /** A server error (500) during an upload reaches SendTripService's handler instead of crashing the app. */
    @Test
    public void serverErrorReachesTheUploadHandler() {
        // One-slot holder for the response that handleInSuccess receives; the generic array is
        // created raw.
        retrofit2.Response<String>[] answer = new retrofit2.Response[1];
        // The callback's context is a SendTripService that Robolectric has set up.
        CustomCallback<String> callback = new CustomCallback<>(Robolectric.setupService(SendTripService.class), new ResponseHandler<String>() {
            @Override
            public void handleSuccess(retrofit2.Response<String> response) {
            }

            @Override
            public void handleInSuccess(retrofit2.Response<String> response) {
                answer[0] = response;
            }

            @Override
            public void handleFailure() {
            }
        });
        // A null call and a 500 response; the error must reach handleInSuccess with its code
        // intact instead of throwing.
        callback.onResponse(null, retrofit2.Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "down")));
        assertEquals(500, answer[0].code());
    }
}
