/*
 * Robolectric tests that drive the trip screens of the app against the backend that `Host`
 * supplies, from the Trips tab through search, detail, maps, edit, delete and share. Each test
 * uploads trips with `seed` or stores unsent ones with `localTrip`, signs in, and slides the pager
 * to the Trips tab with `showTrips`. It then works the screens through the helpers and checks both
 * the views and what the server stored. The static helpers and `SignInJobsTest` hold no state of
 * their own beyond the activity and dialog records of Robolectric. Where a screen is to be caught
 * afterwards with `awaitNext` or `Host.next`, `forgetStarted` comes first.
 */
package com.melvolor.autobud.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.TripsFragment;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.awaitNext;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.findList;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 to 19: trip history, search, trip detail with its maps, edit, delete and share as image. */
@RunWith(RobolectricTestRunner.class)
public class TripsJobsTest {

    /**
     * Read when the class loads, before `setUp` changes the default zone, so `tearDown` can put
     * the machine's own zone back.
     */
    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();
    /**
     * Backend the tests seed with users and trips and read back to check what the app sent; taken
     * from `Host` in `setUp`.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.resetApis();
        // Runs before any test builds timestamps, because `at` reads the default zone when it is
        // called.
        onAPhoneInSpain();
    }

    @After
    public void tearDown() {
        // Lets calls still in flight finish under the Madrid zone before the machine zone returns.
        settle();
        TimeZone.setDefault(MACHINE_ZONE);
    }

    /**
     * A phone in Madrid's time zone, whatever the machine's, as it is when tapped on: in touch mode (out of it, a
     * list keeps a selection and scrolls after it).
     */
    public static void onAPhoneInSpain() {
        // The dates and times the tests expect, such as "12:00" and "Mar 18, 2026", are Madrid
        // clock readings, so they hold whatever zone the build machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    // ------------------------------------------------------------------ steps

    /** Epoch seconds of a time of 2026 on the phone's clock. */
    public static long at(int month, int day, int hour, int minute) {
        // The wall time is resolved in the default zone at call time. For example, at(3, 20, 12,
        // 0) in Madrid, which is still on UTC+1 in mid-March, is 11:00 UTC.
        return LocalDateTime.of(2026, month, day, hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static long noon(int month, int day) {
        return at(month, day, 12, 0);
    }

    /**
     * Uploads a trip of 10 + n km in (n + 1) * 10 minutes from Avila to Toledo, recorded in the phone's zone: five
     * samples north-east at 100 km/h, with a hard brake on the third.
     */
    public static JsonObject seed(String email, long start, int n, String from) {
        // Insertion order keeps the upload fields in the order they are put.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("start_timestamp", start);
        // For example, n = 1 gives an end 1200 s after start, which is 20 minutes, and a distance
        // of 11 km.
        f.put("end_timestamp", start + (n + 1) * 600);
        f.put("travel_time", (n + 1) * 600);
        f.put("distance_km", 10 + n);
        f.put("max_speed", 100.0);
        f.put("average_speed", 60.0);
        f.put("safety", 80);
        f.put("economy", 70);
        f.put("hard_braking_events", 1);
        f.put("start_location_road", from);
        f.put("start_location_region", "Avila");
        f.put("end_location_road", "End " + n);
        f.put("end_location_region", "Toledo");
        f.put("description", "");
        // The trip carries the zone it was recorded in, which is Madrid once `onAPhoneInSpain` has
        // run.
        f.put("timezone", TimeZone.getDefault().getID());
        JsonArray samples = new JsonArray();
        // The samples sit one minute apart, from latitude 40.00 to 40.04 and longitude -3.700 to
        // -3.692. Only sample 2, at latitude 40.02, is flagged as a hard brake, which is the
        // braking marker the detail test looks for.
        for (int i = 0; i < 5; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("timestamp", start + i * 60);
            s.addProperty("location_latitude", 40.0 + i * 0.01);
            s.addProperty("location_longitude", -3.7 + i * 0.002);
            s.addProperty("instant_speed", 100.0);
            s.addProperty("hard_braking_event", i == 2 ? 1 : 0);
            samples.add(s);
        }
        return Host.uploadTrip(email, f, samples);
    }

    /**
     * Stores a finished trip of the signed-in user in their default vehicle, not uploaded yet, as the recording leaves
     * it; with samples a kilometre apart going north.
     */
    public static Trip localTrip(String road, long start, int samples) {
        // A user must already be signed in with a default vehicle, or these lookups have nothing
        // to read.
        User user = UserHelper.getUser(RuntimeEnvironment.getApplication());
        Trip trip = new Trip();
        trip.setUserId(user.getId());
        trip.setVehiculumId(user.getDefaultVehicle().getVehicle().getId());
        trip.setStartTimestamp(start);
        trip.setStartLocationRoad(road);
        trip.setIsFinished(true);
        // The trip is saved before its samples so that `trip.getId()` gives the samples an id to
        // point at.
        trip.save();
        for (int i = 0; i < samples; i++) {
            Sample sample = new Sample();
            sample.setTrip(trip.getId());
            // Sample i is i seconds after the start, at latitude 41.0 + 0.01·i. With `samples` = 0
            // the trip has no samples at all.
            sample.setTimestamp(start + i);
            sample.setLocationLatitude(41.0 + i * 0.01);
            sample.save();
        }
        return trip;
    }

    /** A new user with trips from these roads, two days apart, newest first; signed in on the Trips tab. */
    private Activity tripsTab(String email, String... roads) {
        server.addUser("Tia", email, "secret1");
        // The trip for roads[i] is seeded at noon on March 20 minus 2·i days with n = i. So
        // roads[1] is on March 18 and is 11 km long.
        for (int i = 0; i < roads.length; i++) seed(email, noon(3, 20) - i * 2 * 86400L, i, roads[i]);
        return showTrips(signedIn(email));
    }

    /** Signs the user in with password "secret1", from the launcher; returns the main screen. */
    public static Activity signedIn(String email) {
        return signIn(email, "secret1");
    }

    /** Lets the calls the screens made come back. */
    public static void settled() {
        settle();
    }

    /** Taps the Trips tab, and draws the screen while the pager slides to it. */
    public static Activity showTrips(Activity main) {
        // Lets the sign-in calls answer before the views are touched.
        settle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        ((View) ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getCustomView().getParent()).performClick();
        View root = main.getWindow().getDecorView();
        // An off-screen frame the decor view is drawn into on each poll. The drawing drives the
        // pager's scroll animation forward.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(Host.await(() -> {
            root.draw(new Canvas(frame));
            // The slide has ended once the left edge of the trips page lines up with the pager's
            // scroll offset.
            return tripsView(main).getLeft() == pager.getScrollX();
        }));
        settle();
        return main;
    }

    public static View tripsView(Activity main) {
        // `main` must be a `MainActivity`. The first `TripsFragment` among its support fragments
        // gives the page, and an `AssertionError` is thrown if none exists.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof TripsFragment) return f.getView();
        }
        throw new AssertionError("no trips tab");
    }

    static StickyListHeadersListView list(View tripsView) {
        return (StickyListHeadersListView) tripsView.findViewById(R.id.listview);
    }

    /** The start roads of the trips in the list, top to bottom. */
    public static List<String> rows(View tripsView) {
        List<String> roads = new ArrayList<>();
        // The adapter is read rather than the laid-out children, so rows that are loaded but
        // scrolled off screen are counted too.
        for (int i = 0; i < list(tripsView).getAdapter().getCount(); i++) {
            roads.add(((Trip) list(tripsView).getAdapter().getItem(i)).getStartLocationRoad());
        }
        return roads;
    }

    /** Scrolls the list down as a finger does, until it holds that many trips and shows its end. */
    static void scrollUntil(View tripsView, int trips) {
        // Each pass scrolls 100 px and then settles so an older page can load. The loop stops
        // after 50 passes, or once the adapter holds `trips` rows and the last visible position
        // reaches `trips` itself, one past the last trip's index.
        for (int i = 0; i < 50 && (rows(tripsView).size() < trips || list(tripsView).getLastVisiblePosition() < trips); i++) {
            list(tripsView).getWrappedList().scrollListBy(100);
            settle();
        }
    }

    /** Clicks the nearest clickable view around the text that starts so on screen. */
    static void clickText(View root, String text) {
        // Matches by prefix, so "Road 0" also finds a label such as "Road 0, Avila".
        View view = find(root, text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // `performClick` returns true only when a listener handled the click.
        assertTrue(view.performClick());
    }

    private static View find(View view, String text) {
        // Hidden views and everything under them are skipped. The search is depth-first in child
        // order, and the first match wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the "more" menu of the row that shows the road, and picks the item. */
    static void rowMenu(View tripsView, String road, int item) {
        // The road label sits inside a row, so the walk climbs to the nearest ancestor that holds
        // the row's more button.
        View row = find(tripsView, road);
        while (row.findViewById(R.id.moreButtonLayout) == null) row = (View) row.getParent();
        row.findViewById(R.id.moreButtonLayout).performClick();
        pick(item);
    }

    /** Clicks the item of the popup menu on screen. */
    static void pick(int item) {
        // The popup is taken from Robolectric's record of the latest popup window. Items are
        // matched by menu id rather than by position.
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /** Clicks an action of the screen's toolbar. */
    static void toolbar(Activity activity, int item) {
        // Called before the click, as before other screen-starting actions, so the screen a save
        // or menu opens can be caught next.
        forgetStarted();
        assertTrue(activity.findViewById(R.id.toolbar).findViewById(item).performClick());
    }

    /**
     * Presses the positive button of the most recent dialog, which is the confirmation in the
     * delete tests.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks an item of the list dialog on screen. */
    static void choose(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The child view is passed as well, so `index` must be one of the list's laid-out
        // children.
        items.performItemClick(items.getChildAt(index), index, index);
    }

    /** Hands the finished screen's result to the screen that asked for it, as the system does. */
    static void returnResult(Activity parent, Activity child) {
        // The child must have finished before its result code and data can be read.
        assertTrue(Host.await(child::isFinishing));
        // Robolectric does not route results between activities by itself. The parent receives the
        // result under the child's starting intent, which lets it match the request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Gives the parent 100 ms of idle time to act on the result.
        Host.idle(100);
    }

    /** Opens the trip of the row and waits until its map is drawn. */
    static TripDetailActivity detail(View tripsView, String road) {
        forgetStarted();
        clickText(tripsView, road);
        TripDetailActivity detail = (TripDetailActivity) awaitNext();
        // A polyline on the map shows that the trip's route has been drawn, not just that the
        // screen has opened.
        assertTrue(Host.await(() -> !map(detail).getPolylines().isEmpty()));
        settle();
        return detail;
    }

    static GoogleMap map(Activity activity) {
        // A one-slot array is used because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The idle lets `getMapAsync` deliver its callback. If it has not run by then, `null` is
        // returned.
        Host.idle(10);
        return map[0];
    }

    /** Adds a car from the catalogue to the user's garage through the server's route; returns its make and model. */
    private String addCar(String email) {
        // The catalogue is read without a user (`null` email), and its first 2015 spec is taken.
        JsonObject spec = Host.call(null, "GET", "api/v1/vehicles_specs/?year=2015&limit=1", null).getAsJsonArray("objects").get(0).getAsJsonObject();
        // The new vehicle points at the spec through its `resource_uri`.
        String car = "{\"vehiculum_specs\":\"" + spec.get("resource_uri").getAsString() + "\",\"year\":\"2015\"}";
        Host.call(email, "POST", "api/v1/vehicles/", car);
        // Returns the make and model joined by one space, which is how the vehicle list and the
        // trip detail show the car.
        return spec.getAsJsonObject("make").get("name").getAsString() + " " + spec.getAsJsonObject("model").get("name").getAsString();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tripHistoryShowsMonthsWithTotalsLocalTripsAndOlderPagesOnScroll() {
        server.addUser("Tia", "tia@trips.example.com", "secret1");
        // Road i is seeded 5·i days before March 20 with n = i. That puts Roads 0 to 3 in March,
        // Roads 4 to 9 in February, and Roads 10 and 11 on January 29 and 24.
        for (int i = 0; i < 12; i++) seed("tia@trips.example.com", noon(3, 20) - i * 5 * 86400L, i, "Road " + i);
        Activity main = signedIn("tia@trips.example.com");
        // The local trip is stored after sign-in because `localTrip` needs the signed-in user. Its
        // date of March 22 puts it above every uploaded trip.
        localTrip("Local road", noon(3, 22), 0);
        View trips = tripsView(showTrips(main));

        // The first load shows the local trip and the ten newest uploaded trips. Roads 10 and 11
        // only come in with scrolling.
        assertEquals(Arrays.asList("Local road", "Road 0", "Road 1", "Road 2", "Road 3", "Road 4", "Road 5", "Road 6", "Road 7",
                "Road 8", "Road 9"), rows(trips));
        String top = texts(main);
        // The March header counts the four uploaded March trips: 10 + 11 + 12 + 13 = 46 km ≈ 28.6
        // mi, and 10 + 20 + 30 + 40 = 100 min = 1h40min. The local trip is not in these totals.
        assertTrue(top, top.matches("(?s).*Local road\n.*March\n2026\n4 trips  •  28.6mi  •  1h40min\n.*Friday, 03/20/2026\n12:00\nRoad 0, Avila\n.*"));

        scrollUntil(trips, 13);
        assertEquals(Arrays.asList("Road 10", "Road 11"), rows(trips).subList(11, 13));
        String bottom = texts(main);
        // January holds Road 10 and Road 11: 20 + 21 = 41 km ≈ 25.5 mi, and 110 + 120 = 230 min =
        // 3h50min.
        assertTrue(bottom.replace('\n', '|'), bottom.contains("January\n2026\n2 trips  •  25.5mi  •  3h50min"));
        // Back at the top, the sticky header must show March's totals again rather than January's.
        list(trips).setSelection(0);
        Host.idle(100);
        assertTrue(texts(main).contains("March\n2026\n4 trips  •  28.6mi  •  1h40min"));
        // Viewing the list leaves the server with only the 12 seeded trips, so the local trip has
        // not been uploaded.
        assertEquals(12, server.trips("tia@trips.example.com").size());
    }

    @Test
    public void searchShowsOnlyTheMatchingTripsOrTheEmptyState() {
        Activity main = tripsTab("tif@trips.example.com", "Madrid Road", "Lisbon Road", "Madrid Street");
        forgetStarted();
        tripsView(main).findViewById(R.id.searchTripButton).performClick();
        Activity search = Host.next();
        assertTrue(search instanceof TripsSearchResultsActivity);
        // Before anything is typed, the search screen shows its empty state.
        assertTrue(texts(search).contains(search.getString(R.string.empty_search_trips_title)));

        // The query is lower case while the roads are capitalised, so the match ignores case.
        type(search, R.id.searchView, "madrid");
        // Lets 600 ms of clock pass after typing before the results are settled and read.
        Host.idle(600);
        settle();
        // `rows` works here too because the search layout holds a list under the same `listview`
        // id.
        assertEquals(Arrays.asList("Madrid Road", "Madrid Street"), rows(search.findViewById(R.id.tripsLayout)));
        assertTrue(texts(search).contains("Madrid Road, Avila"));
        assertFalse(texts(search).contains("Lisbon"));

        type(search, R.id.searchView, "porto");
        Host.idle(600);
        settle();
        // A query that matches no trip shows the no-results state rather than the empty state.
        assertTrue(texts(search).contains(search.getString(R.string.no_results_trip_title)));
    }

    @Test
    public void tripDetailShowsTheStatisticsTheRouteAndTheFullScreenMap() {
        Activity main = tripsTab("tib@trips.example.com", "Road 0", "Road 1");
        // Road 1 is the trip seeded on March 18 with n = 1, the source of every value checked
        // below.
        TripDetailActivity detail = detail(tripsView(main), "Road 1");
        assertEquals("Mar 18, 2026", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Road 1, Avila", text(detail, R.id.startLocation));
        assertEquals("70", text(detail, R.id.economyValue));
        assertEquals("80", text(detail, R.id.safetyValue));
        // 11 km is 6.835 mi, shown to one decimal as 6.8.
        assertEquals("6.8 mi", text(detail, R.id.distanceInformation));
        // The 100 km/h top speed is about 62.1 mph, shown as a whole number.
        assertEquals("62 mph", text(detail, R.id.maxSpeedInformation));
        assertEquals("1", text(detail, R.id.numberEventsInformation));

        GoogleMap map = map(detail);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route has one point per seeded sample, ending at sample 4's latitude of 40.04.
        assertEquals(5, route.size());
        assertEquals(40.04, route.get(4).latitude, 1e-9);
        assertEquals(3, map.getMarkers().size());
        // Marker 1 sits on sample 2, the hard brake. Its snippet is that sample's 100 km/h.
        assertEquals(40.02, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(detail.getString(R.string.braking), map.getMarkers().get(1).getTitle());
        assertEquals("62 mph", map.getMarkers().get(1).getSnippet());

        forgetStarted();
        detail.findViewById(R.id.map).performClick();
        Activity full = Host.next();
        assertTrue(full instanceof MapFullscreenActivity);
        assertTrue(Host.await(() -> !map(full).getPolylines().isEmpty()));
        // The points are compared as strings, so the full-screen map must draw the same route in
        // the same order.
        assertEquals(route.toString(), map(full).getPolylines().get(0).getPoints().toString());
        assertEquals(3, map(full).getMarkers().size());
        assertEquals("Mar 18, 2026", ((Toolbar) full.findViewById(R.id.toolbar)).getTitle().toString());

        // Turning the phone recreates the full-screen map, which still draws the route
        ActivityController<MapFullscreenActivity> shown = Robolectric.buildActivity(MapFullscreenActivity.class, full.getIntent()).setup();
        Bundle state = new Bundle();
        // A destroyed activity and a saved state bundle, which a rotation would leave behind.
        shown.pause().saveInstanceState(state).stop().destroy();
        MapFullscreenActivity turned = Robolectric.buildActivity(MapFullscreenActivity.class, full.getIntent()).setup(state).get();
        assertTrue(Host.await(() -> !map(turned).getPolylines().isEmpty()));
        assertEquals(route.toString(), map(turned).getPolylines().get(0).getPoints().toString());
    }

    @Test
    public void editATripFromTheListAndFromTheDetail() {
        server.addUser("Tic", "tic@trips.example.com", "secret1");
        // The car is added before sign-in so that the vehicle picker lists it.
        String car = addCar("tic@trips.example.com");
        seed("tic@trips.example.com", noon(3, 20), 0, "Road 0");
        Activity main = showTrips(signedIn("tic@trips.example.com"));
        View trips = tripsView(main);
        forgetStarted();
        rowMenu(trips, "Road 0", R.id.moreEdit);
        Activity edit = awaitNext();
        assertTrue(edit instanceof EditTripActivity);

        edit.findViewById(R.id.tripType).performClick();
        // Item 1 of the trip type list, which the second edit screen later shows as "Work".
        choose(1);
        Activity vehicles = click(edit, R.id.tripVehicle);
        // Lets the vehicle list load before its row is looked for by make and model.
        settle();
        clickText(vehicles.getWindow().getDecorView(), car);
        returnResult(edit, vehicles);
        Activity start = click(edit, R.id.tripStart);
        type(start, R.id.road, "New Road");
        type(start, R.id.region, "Segovia");
        type(start, R.id.country, "Spain");
        toolbar(start, R.id.menu_save);
        returnResult(edit, start);
        Activity notes = click(edit, R.id.tripNotes);
        type(notes, R.id.notesField, "Windy");
        toolbar(notes, R.id.menu_save);
        returnResult(edit, notes);
        edit.findViewById(R.id.tripVisibleBy).performClick();
        choose(1);
        edit.findViewById(R.id.saveButton).performClick();
        // The edit screen's result goes to the main screen, which then shows the new start
        // location in its row.
        returnResult(main, edit);

        JsonObject stored = server.trips("tic@trips.example.com").get(0).getAsJsonObject();
        assertEquals(1, stored.get("trip_type").getAsInt());
        assertEquals(1, stored.get("viewable_by").getAsInt());
        assertEquals("Windy", stored.get("description").getAsString());
        assertEquals("Segovia", stored.get("start_location_region").getAsString());
        // The server keeps the vehicle nested twice, with make and model as separate fields.
        assertEquals(car, stored.getAsJsonObject("vehicle").getAsJsonObject("vehicle").get("make").getAsString() + " "
                + stored.getAsJsonObject("vehicle").getAsJsonObject("vehicle").get("model").getAsString());
        assertTrue(texts(main).contains("New Road, Segovia"));

        // The row is now found by its new road, so the list has taken the edit.
        TripDetailActivity detail = detail(trips, "New Road");
        assertEquals(car, text(detail, R.id.carInformation));
        assertEquals("Windy", text(detail, R.id.notesInformation));
        toolbar(detail, R.id.menu_more);
        pick(R.id.moreEdit);
        Activity again = awaitNext();
        // A second edit screen, opened from the detail's more menu, starts from the saved trip
        // type.
        assertTrue(texts(again).contains("Work"));
        Activity moreNotes = click(again, R.id.tripNotes);
        type(moreNotes, R.id.notesField, "Calm");
        toolbar(moreNotes, R.id.menu_save);
        returnResult(again, moreNotes);
        again.findViewById(R.id.saveButton).performClick();
        // The detail takes the edit screen's result and shows the new notes without being
        // reopened.
        returnResult(detail, again);
        assertEquals("Calm", text(detail, R.id.notesInformation));
        assertEquals("Calm", server.trips("tic@trips.example.com").get(0).getAsJsonObject().get("description").getAsString());
    }

    /** A changed type stays a change when another field is set back to what it was: leaving asks first. */
    @Test
    public void leavingAnEditedTripAsksBeforeDiscarding() {
        server.addUser("Tij", "tij@trips.example.com", "secret1");
        seed("tij@trips.example.com", noon(3, 20), 0, "Road 0");
        // The visibility the server stored, read so it can be picked again. This relies on the
        // list index being equal to the stored value.
        int visible = server.trips("tij@trips.example.com").get(0).getAsJsonObject().get("viewable_by").getAsInt();
        Activity main = showTrips(signedIn("tij@trips.example.com"));
        forgetStarted();
        rowMenu(tripsView(main), "Road 0", R.id.moreEdit);
        Activity edit = awaitNext();
        edit.findViewById(R.id.tripType).performClick();
        choose(1);
        edit.findViewById(R.id.tripVisibleBy).performClick();
        choose(visible);
        // Pressing Up with a changed type must hold the screen open and ask before discarding.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        Host.idle(100);
        assertFalse(edit.isFinishing());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(edit.getString(R.string.discard_changes_title)));
    }

    @Test
    public void deleteATripFromTheListTheDetailAndTheEditScreen() {
        Activity main = tripsTab("tid@trips.example.com", "Road 0", "Road 1", "Road 2", "Road 3");
        View trips = tripsView(main);
        // Deleting from a row opens no screen, so `forgetStarted` is not needed first.
        rowMenu(trips, "Road 0", R.id.moreDelete);
        Host.idle(100);
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.delete_trip_title)));
        confirm();
        settle();
        assertEquals(Arrays.asList("Road 1", "Road 2", "Road 3"), rows(trips));
        // The server drops the trip too, not only the list.
        assertEquals(3, server.trips("tid@trips.example.com").size());

        TripDetailActivity detail = detail(trips, "Road 1");
        toolbar(detail, R.id.menu_more);
        pick(R.id.moreDelete);
        confirm();
        Activity list = awaitNext();
        // Deleting from the detail starts a fresh main screen that clears the task, so the Trips
        // tab is reached again through `showTrips`.
        assertTrue((list.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(Arrays.asList("Road 2", "Road 3"), rows(tripsView(showTrips(list))));

        forgetStarted();
        rowMenu(tripsView(list), "Road 2", R.id.moreEdit);
        Activity edit = awaitNext();
        // The edit screen's own delete action behaves like the detail's and opens a new screen
        // afterwards.
        toolbar(edit, R.id.menu_delete);
        confirm();
        Activity after = awaitNext();
        assertEquals(Arrays.asList("Road 3"), rows(tripsView(showTrips(after))));
        assertEquals(1, server.trips("tid@trips.example.com").size());
    }

    @Test
    public void shareATripAsAnImageFromTheDetail() throws IOException {
        Activity main = tripsTab("tie@trips.example.com", "Road 0");
        TripDetailActivity detail = detail(tripsView(main), "Road 0");
        toolbar(detail, R.id.menu_more);
        pick(R.id.moreShare);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests. The test grants the permission on the
        // shadow application and then delivers the result itself.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The share goes through a chooser that wraps the real send intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(detail.getString(R.string.share_trip_title), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.melvolor.autobud.fileprovider/shared/com.melvolor.autobud/share.png", picture.toString());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding bounds only reads the image size without loading its pixels.
        size.inJustDecodeBounds = true;
        // The picture is written to external storage under the app package's folder, the same path
        // the content URI names.
        BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "com.melvolor.autobud/share.png").getPath(), size);
        assertEquals(251, size.outWidth);
        assertEquals(315, size.outHeight);
    }

    // ------------------------------------------------------------------ rules

    /** A trip that answers after the map has loaded still gets its route drawn, with no server error. */
    @Test
    public void aTripThatAnswersAfterTheMapLoadedIsDrawn() {
        Activity main = tripsTab("tis@trips.example.com", "Road 0");
        forgetStarted();
        TripDetailActivity detail;
        // The lock is held across a 1000 ms idle, so the map loads before the trip's answer. Once
        // the block ends, the await gives the answer time to arrive.
        synchronized (server) {   // the server answers nothing until the map has loaded
            clickText(tripsView(main), "Road 0");
            detail = (TripDetailActivity) awaitNext();
            Host.idle(1000);
        }
        assertTrue(Host.await(() -> !map(detail).getPolylines().isEmpty()));
        // All five seeded samples make it into the late-drawn route.
        assertEquals(5, map(detail).getPolylines().get(0).getPoints().size());
        assertFalse(texts(detail).contains(detail.getString(R.string.server_error_title)));
    }

    /**
     * A recreated detail (a turn of the phone) shows the same trip, from the phone for a local one, and reports to its
     * row; a local trip is not edited but says that it is not uploaded yet.
     */
    @Test
    public void recreatedDetailKeepsItsTripAndItsRow() {
        server.addUser("Tig", "tig@trips.example.com", "secret1");
        seed("tig@trips.example.com", noon(3, 20), 0, "Road 0");
        // Road 1 is 1 km longer and lasts 20 minutes.
        seed("tig@trips.example.com", noon(3, 18), 1, "Road 1");
        Activity main = signedIn("tig@trips.example.com");
        // The local trip, dated March 2 with three samples, sorts below both uploaded trips, in
        // row position 2.
        localTrip("Local Road", noon(3, 2), 3);
        View trips = tripsView(showTrips(main));
        assertEquals(Arrays.asList("Road 0", "Road 1", "Local Road"), rows(trips));
        // Scrolls the list until the local row is shown, since `clickText` skips views that are
        // not shown.
        scrollUntil(trips, 3);
        forgetStarted();
        clickText(trips, "Local Road");
        // The intent is taken directly so that the detail can be built, destroyed and rebuilt from
        // the same intent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<TripDetailActivity> opened = Robolectric.buildActivity(TripDetailActivity.class, open).setup();
        Bundle state = new Bundle();
        opened.pause().saveInstanceState(state).stop().destroy();
        TripDetailActivity turned = Robolectric.buildActivity(TripDetailActivity.class, open).setup(state).get();
        assertTrue(Host.await(() -> !map(turned).getPolylines().isEmpty()));
        // The three local samples are read from the phone, since the server has no such trip.
        assertEquals(3, map(turned).getPolylines().get(0).getPoints().size());
        assertEquals("Local Road", text(turned, R.id.startLocation));
        assertEquals("Mar 2, 2026", ((Toolbar) turned.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(turned.findViewById(R.id.toolbar).findViewById(R.id.menu_more));

        toolbar(turned, R.id.menu_more);
        pick(R.id.moreEdit);
        // Edit on a trip that is not uploaded opens no editor. The detail shows the not-uploaded
        // message instead.
        assertTrue(texts(turned).contains(turned.getString(R.string.trip_not_uploaded_title)));

        shadowOf(turned).clickMenuItem(android.R.id.home);
        // The result tells the list which row the trip is in. Here that is 2, its index in the
        // rows above.
        assertEquals(2, shadowOf(turned).getResultIntent().getIntExtra("position", -1));
    }
}
