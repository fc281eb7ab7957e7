/*
 * Robolectric tests that drive the garage screens end to end: the default-vehicle chooser, the
 * garage list, the add/edit vehicle form with its chain of pickers, deleting, and linking a
 * Bluetooth device, all against a backend test server. Each test seeds users and vehicles on the
 * server, signs in through the shared steps imported from SignInJobsTest, walks the screens by
 * clicking views, and then checks both the screen text and what the server stored. The private
 * steps near the top wrap the recurring screen moves. The most important is back(), which hands a
 * finished screen's result to its parent, because the test runner does not do that on its own.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.app;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 39 to 44: the default vehicle, the garage, adding, editing and deleting vehicles, and the Bluetooth link. */
@RunWith(RobolectricTestRunner.class)
public class GarageJobsTest {

    /**
     * Fetched afresh for each test in setUp; tests read and change users and vehicles on it
     * directly, beside the app's own calls.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        // Called after taking the server, so every test starts its app-side API clients from a
        // fresh state.
        Host.resetApis();
    }

    @After
    public void tearDown() {
        settle();
    }

    // ------------------------------------------------------------------ steps

    /** Signs a new user in; returns the main screen. */
    private Activity main(String email) {
        // Every account in these tests uses the same password, so this only works for users added
        // with that password.
        Activity main = signIn(email, "secret1");
        settle();
        return main;
    }

    /** Opens Settings from the home tab. */
    private static Activity settings(Activity main) {
        Activity settings = click(main, R.id.settings);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** The screen closed itself: its result goes back to the screen that asked for it, as the system does. */
    private static void back(Activity child, Activity parent) {
        // The await result is asserted, so a screen that never finishes fails the test here
        // instead of delivering a stale result.
        assertTrue(Host.await(child::isFinishing));
        // Robolectric does not route results between activities, so the child's own start intent,
        // result code and result data are passed to the parent's shadow, which then calls the
        // parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.idle(100);
    }

    /** Opens the garage from Settings and waits for its rows. */
    private static Activity garage(Activity settings, int rows) {
        Activity garage = click(settings, R.id.garage);
        assertTrue(garage instanceof MyGarageActivity);
        // The list adapter holds one more item than there are vehicle rows, so count minus one is
        // compared with the expected rows; for a new account plus one added vehicle, rows is 2.
        assertTrue(Host.await(() -> list(garage).getAdapter().getCount() - 1 == rows));
        Host.idle(300);
        return garage;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** The row on screen that shows the text. */
    private static View row(Activity activity, String text) {
        ListView list = list(activity);
        // Only rows currently laid out as children of the list are searched, so a row scrolled off
        // screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in\n" + texts(activity));
    }

    /** Picks an item of the row's "more" menu; returns the screen it opens, if any. */
    private static Activity more(Activity garage, String rowText, int itemId) {
        // Clears the record of started screens first, so Host.next below returns the screen opened
        // by this menu item and not an earlier one.
        forgetStarted();
        assertTrue(row(garage, rowText).findViewById(R.id.moreButtonLayout).performClick());
        // The row's more button shows its menu in a popup window; the newest popup known to the
        // application is taken as that menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // The click goes through the list's item click path with the child at the same
                // position, so the item must be laid out as a child at index i.
                items.performItemClick(items.getChildAt(i), i, adapter.getItemId(i));
                Host.idle(100);
                return Host.next();
            }
        }
        throw new AssertionError("no such menu item");
    }

    /** The options a picker screen offers once loaded: section headers in brackets, then the rows. */
    private static List<String> options(Activity picker) {
        ListView list = list(picker);
        // Waits until the picker has more than its one trailing item, meaning at least one real
        // option has loaded.
        assertTrue(Host.await(() -> list.getAdapter().getCount() > 1));
        List<String> out = new ArrayList<>();
        // The trailing adapter item is skipped, as in the garage row count. Each position is built
        // with a fresh view, so headers and options keep their adapter positions and the returned
        // index can be clicked directly.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View item = list.getAdapter().getView(i, null, list);
            TextView header = item.findViewById(R.id.name);
            // A header item is told apart by having a name view; for example a make list comes out
            // as "[B]", "BMW", "[F]", "Ford".
            out.add(header != null ? "[" + header.getText() + "]" : ((TextView) item.findViewById(R.id.vehicle)).getText().toString());
        }
        return out;
    }

    /** Opens the picker of a row of the vehicle form, taps the option and brings the choice back. */
    private static void choose(Activity form, int rowId, String option) {
        Activity picker = click(form, rowId);
        ListView list = list(picker);
        // The index in the options list equals the adapter position because section headers are
        // kept in that list, which is why options() includes them.
        int at = options(picker).indexOf(option);
        assertTrue(option + " not offered in " + options(picker), at >= 0);
        assertTrue(list.getAdapter().getView(at, null, list).performClick());
        back(picker, form);
    }

    private static void pickYear(Activity form, int year) {
        assertTrue(form.findViewById(R.id.year).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The year picker is found by walking the dialog's view tree for its first NumberPicker
        // and is set directly, as a user scroll would.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(year);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private static void pickDate(Activity form, int rowId, int year, int month, int day) {
        assertTrue(form.findViewById(rowId).performClick());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here as in Calendar, so month 4 is May and month 10 is November.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private static void writeNotes(Activity form, String notes) {
        Activity notesScreen = click(form, R.id.notes);
        assertTrue(notesScreen instanceof SetNotesActivity);
        type(notesScreen, R.id.notesField, notes);
        // Saves through the toolbar menu action rather than a button; the assertion fails if the
        // save item is absent or not handled.
        assertTrue(menu(notesScreen).performIdentifierAction(R.id.menu_save, 0));
        back(notesScreen, form);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Saves the vehicle form and brings the garage up to date. */
    private static void saveVehicle(Activity form, Activity garage) {
        assertTrue(menu(form).performIdentifierAction(R.id.menu_save, 0));
        back(form, garage);
    }

    private static void awaitShown(Activity activity, String text) {
        assertTrue(texts(activity), Host.await(() -> texts(activity).contains(text)));
    }

    /** Presses OK in the dialog on screen. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private static BluetoothDevice device(String name) {
        // The last byte of the address is the name's length in hex, so "Headset" (7 letters) gets
        // 07 and "My Car" (6) gets 06; names of equal length would share an address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format(Locale.ROOT, "00:11:22:33:44:%02X", name.length()));
        shadowOf(device).setName(name);
        return device;
    }

    private static String shortDate(int year, int month, int day) {
        // Formats with the default locale's short style, matching what the form shows for the same
        // zero-based month.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(year, month, day).getTime());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JsonArray objects(String email, String path) {
        // List routes of the server answer with their items under an "objects" array.
        return Host.call(email, "GET", path, null).getAsJsonArray("objects");
    }

    /** Adds a vehicle of the server's catalogue through its routes, the first engine of the make and model. */
    private JsonObject addVehicle(String email, String make, String model, String year) {
        String makeId = null;
        // Looks up the make's id by name in the year's catalogue; if the name recurs, the last
        // match wins, and if none matches, makeId stays null and the spec query below finds
        // nothing.
        for (JsonElement m : objects(email, "api/v1/makes/?year=" + year)) {
            if (m.getAsJsonObject().get("name").getAsString().equals(make)) makeId = m.getAsJsonObject().get("id").getAsString();
        }
        // Spec entries are scanned in server order and the first whose model name matches is used,
        // so the vehicle gets the first engine listed for that model.
        for (JsonElement s : objects(email, "api/v1/vehicles_specs/?year=" + year + "&make=" + makeId)) {
            if (s.getAsJsonObject().getAsJsonObject("model").get("name").getAsString().equals(model)) {
                JsonObject body = new JsonObject();
                // The new vehicle points at its spec by resource URI; the year is sent as a
                // string, as the catalogue queries use it.
                body.addProperty("vehiculum_specs", s.getAsJsonObject().get("resource_uri").getAsString());
                body.addProperty("year", year);
                return Host.call(email, "POST", "api/v1/vehicles/", body.toString());
            }
        }
        // Reached when the make or the model is missing for that year, so a typo in a test fails
        // with a clear message.
        throw new AssertionError("no " + make + " " + model + " in " + year);
    }

    private static String day(long epochSeconds) {
        // Server dates are epoch seconds, multiplied by 1000 for Date; for example 1700000000
        // seconds formats as a day in November 2023, depending on the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(epochSeconds * 1000));
    }

    private String defaultVehicleId(String email) {
        // Read from the server's own user record, not through the app, so it shows what the app
        // actually saved.
        return server.user(email).getAsJsonObject("default_vehicle").getAsJsonObject("vehicle").get("id").getAsString();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 40: the garage lists the user's vehicles with their car logos from the server. */
    @Test
    public void theGarageListsTheVehiclesWithTheirLogos() {
        server.addUser("Gus", "gus@example.com", "secret1");
        addVehicle("gus@example.com", "Ford", "Focus", "2015");
        // Expects two rows: the vehicle every new account starts with, shown as "Default vehicle",
        // plus the added Ford.
        Activity garage = garage(settings(main("gus@example.com")), 2);
        String shown = texts(garage);
        assertTrue(shown, shown.contains("Default vehicle"));
        assertTrue(shown, shown.contains("Ford Focus 1.2"));
        assertTrue(shown, shown.contains("2015 • Petrol • 1200cc • Hatchback"));
        ImageView logo = row(garage, "Ford Focus").findViewById(R.id.vehicleLogo);
        // The logo loads asynchronously, so the test waits until the image view holds a drawable
        // set by Picasso.
        assertTrue(Host.await(() -> logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")));
    }

    /** Job 39: the default vehicle is chosen in Settings and from the garage row; both show it. */
    @Test
    public void chooseTheDefaultVehicleFromSettingsAndFromTheGarage() {
        server.addUser("Dee", "dee@example.com", "secret1");
        // Captured before anything changes, so the test can later check that choosing the first
        // row restores this same vehicle as the default.
        String first = defaultVehicleId("dee@example.com");
        JsonObject seat = addVehicle("dee@example.com", "Seat", "Ibiza", "2012");
        Activity main = main("dee@example.com");
        Activity settings = settings(main);

        Activity chooser = click(settings, R.id.defaultVehicle);
        assertTrue(chooser instanceof EditVehicleActivity);
        assertTrue(Host.await(() -> list(chooser).getAdapter().getCount() - 1 == 2));
        Host.idle(100);
        assertTrue(row(chooser, "Seat Ibiza").performClick());
        // Tapping a chooser row is expected to save the default on the server and close the
        // chooser; both are checked.
        assertTrue(Host.await(() -> seat.get("id").getAsString().equals(defaultVehicleId("dee@example.com"))));
        assertTrue(chooser.isFinishing());
        // Settings is opened again so the check reads the screen after the change instead of the
        // view built before it.
        settings = settings(main);
        assertEquals("Seat Ibiza", text(settings, R.id.defaultVehicleInformation));

        Activity garage = garage(settings, 2);
        assertEquals(View.VISIBLE, row(garage, "Seat Ibiza").findViewById(R.id.defaultVehicleImage).getVisibility());
        // The menu choice is expected to make the tapped row the default again, which moves the
        // default marker off the Seat row.
        more(garage, "Default vehicle", R.id.moreDefaultVehicle);
        assertTrue(Host.await(() -> first.equals(defaultVehicleId("dee@example.com"))));
        assertTrue(Host.await(() -> row(garage, "Default vehicle").findViewById(R.id.defaultVehicleImage).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row(garage, "Seat Ibiza").findViewById(R.id.defaultVehicleImage).getVisibility());
        assertEquals("Default vehicle", text(settings(main), R.id.defaultVehicleInformation));
    }

    /** Job 41: a vehicle is added through year, make, model, body style, fuel and engine, with dates and notes. */
    @Test
    public void addAVehicleThroughTheSpecChainWithDatesAndNotes() {
        server.addUser("Ada", "ada@example.com", "secret1");
        Activity garage = garage(settings(main("ada@example.com")), 1);
        forgetStarted();
        assertTrue(garage.findViewById(R.id.addVehicleButtonLayout).performClick());
        Activity form = Host.next();
        assertTrue(form instanceof AddOrEditVehicleActivity);

        pickYear(form, 2015);
        choose(form, R.id.make, "Ford");
        choose(form, R.id.model, "Focus");
        choose(form, R.id.bodystyle, "Saloon");
        choose(form, R.id.fueltype, "Diesel");
        // With the engine not yet chosen, saving is only offered through the blocked item, whose
        // action is not handled.
        assertFalse(menu(form).performIdentifierAction(R.id.menu_save_blocked, 0));
        choose(form, R.id.engine, "2.0d (150 hp)");
        pickDate(form, R.id.inspect, 2026, 4, 12);
        pickDate(form, R.id.secure, 2026, 10, 3);
        writeNotes(form, "Winter tyres in the boot");
        assertEquals(shortDate(2026, 4, 12), text(form, R.id.inspectionInformation));
        assertEquals(shortDate(2026, 10, 3), text(form, R.id.insuranceInformation));
        assertEquals("Winter tyres in the boot", text(form, R.id.notesInformation));
        saveVehicle(form, garage);

        awaitShown(garage, "Ford Focus 2.0d");
        assertTrue(texts(garage).contains("2015 • Diesel • 2000cc • Saloon"));
        // Index 1 is the new vehicle, which assumes the server lists the account's starting
        // vehicle first.
        JsonObject added = objects("ada@example.com", "api/v1/vehicles/").get(1).getAsJsonObject();
        assertEquals("Winter tyres in the boot", added.get("notes").getAsString());
        assertEquals("2015", added.get("year").getAsString());
        assertEquals(150, added.getAsJsonObject("vehiculum_specs").get("engine_power").getAsInt());
        // The zero-based month 4 picked above is stored as May, checked as a calendar day.
        assertEquals("2026-05-12", day(added.get("inspection_date").getAsLong()));
        assertEquals("2026-11-03", day(added.get("insurance_expiration_date").getAsLong()));
    }

    /** Job 42: the row's "more → edit" opens the vehicle filled in; the changes are saved and shown. */
    @Test
    public void editAVehicleAndSeeTheChanges() {
        server.addUser("Eve", "eve@example.com", "secret1");
        long id = addVehicle("eve@example.com", "Toyota", "Corolla", "2010").get("id").getAsLong();
        Activity garage = garage(settings(main("eve@example.com")), 2);
        assertTrue(texts(garage).contains("2010 • Petrol • 1200cc • Hatchback"));

        Activity form = more(garage, "Toyota Corolla", R.id.moreEdit);
        assertTrue(form instanceof AddOrEditVehicleActivity);
        // The edit form is checked to open pre-filled with every step of the stored spec, in the
        // order the form shows them.
        assertEquals("2010 Toyota Corolla Hatchback Petrol 1.2 (90 hp)", String.join(" ", text(form, R.id.yearInformation),
                text(form, R.id.makeInformation), text(form, R.id.modelInformation), text(form, R.id.bodystyleInformation),
                text(form, R.id.fueltypeInformation), text(form, R.id.engineInformation)));
        choose(form, R.id.fueltype, "Hybrid");
        // Changing the fuel type also asks for a new engine, the next step in the chain.
        choose(form, R.id.engine, "1.8 hybrid (122 hp)");
        writeNotes(form, "Bought second hand");
        saveVehicle(form, garage);

        awaitShown(garage, "Toyota Corolla 1.8 hybrid");
        assertTrue(texts(garage).contains("2010 • Hybrid • 1800cc • Hatchback"));
        JsonObject stored = Host.call("eve@example.com", "GET", "api/v1/vehicles/" + id + "/", null);
        assertEquals("Bought second hand", stored.get("notes").getAsString());
        assertEquals("6", stored.getAsJsonObject("vehiculum_specs").get("fuel_type").getAsString());
        assertEquals("2010", stored.get("year").getAsString());
    }

    /** On a phone whose language writes other digits, a date picked for a vehicle still reaches the server. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void aVehicleDatePickedInALanguageWithOtherDigitsIsSaved() {
        server.addUser("Rana", "rana@example.com", "secret1");
        long id = addVehicle("rana@example.com", "Toyota", "Corolla", "2010").get("id").getAsLong();
        Activity garage = garage(settings(main("rana@example.com")), 2);
        Activity form = more(garage, "Toyota Corolla", R.id.moreEdit);
        pickDate(form, R.id.secure, 2026, 10, 3);
        saveVehicle(form, garage);
        // Saving is asynchronous, so the test polls the server until the insurance date is no
        // longer null before reading it.
        assertTrue(Host.await(() -> !Host.call("rana@example.com", "GET", "api/v1/vehicles/" + id + "/", null).get("insurance_expiration_date").isJsonNull()));
        JsonObject stored = Host.call("rana@example.com", "GET", "api/v1/vehicles/" + id + "/", null);
        assertEquals("2026-11-03", day(stored.get("insurance_expiration_date").getAsLong()));
    }

    /** Job 43: "more → delete", confirmed, removes a vehicle from the list and from the server. */
    @Test
    public void deleteAVehicle() {
        server.addUser("Del", "del@example.com", "secret1");
        addVehicle("del@example.com", "Citroen", "C3", "2011");
        Activity garage = garage(settings(main("del@example.com")), 2);
        more(garage, "Citroen C3", R.id.moreDelete);
        confirm();
        // Back to one row means only the starting vehicle remains; the server list is checked too,
        // so the deletion cannot be screen-only.
        assertTrue(Host.await(() -> list(garage).getAdapter().getCount() - 1 == 1));
        assertFalse(texts(garage).contains("Citroen"));
        assertEquals(1, objects("del@example.com", "api/v1/vehicles/").size());
    }

    /** Job 44: the row's "more → bluetooth" lists the paired and the discovered devices; the chosen one is linked. */
    @Test
    public void linkTheCarsBluetoothToAVehicle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so the screen has to ask for it; the two paired devices must appear
        // without any discovery.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("Headset"), device("Car Audio"))));
        server.addUser("Bo", "bo@example.com", "secret1");
        Activity garage = garage(settings(main("bo@example.com")), 1);

        Activity bluetooth = more(garage, "Default vehicle", R.id.moreBluetooth);
        assertTrue(bluetooth instanceof BluetoothActivity);
        // The screen's first action is a request to turn Bluetooth on; the test plays the user
        // accepting by enabling the adapter and returning RESULT_OK.
        Intent turnOn = shadowOf(bluetooth).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, turnOn.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(bluetooth).receiveResult(turnOn, Activity.RESULT_OK, null);
        // Once Bluetooth is on, discovery is expected to start, as the discovered device is
        // delivered by the broadcast sent next.
        assertTrue(adapter.isDiscovering());
        // Simulates the system reporting a newly found device, followed by the end of discovery.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("My Car")));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.idle(100);
        String shown = texts(bluetooth);
        assertTrue(shown, shown.contains("Headset") && shown.contains("Car Audio") && shown.contains("My Car"));

        assertTrue(row(bluetooth, "My Car").performClick());
        assertTrue(menu(bluetooth).performIdentifierAction(R.id.menu_save, 0));
        back(bluetooth, garage);
        // The garage row shows a Bluetooth marker once a device is linked, and the server stores
        // the device's name on the default vehicle.
        assertTrue(Host.await(() -> row(garage, "Default vehicle").findViewById(R.id.bluetoothImage).getVisibility() == View.VISIBLE));
        assertEquals("My Car", server.user("bo@example.com").getAsJsonObject("default_vehicle").getAsJsonObject("vehicle")
                .get("bluetooth_name").getAsString());
    }

    /** A bluetooth screen opened with no vehicle lists the paired and the discovered devices all the same. */
    @Test
    public void theBluetoothScreenListsTheDevicesWithNoVehicle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("Headset"))));
        // The cast picks the String overload, so the screen receives a vehicle extra that is
        // present but null.
        Activity bluetooth = Host.start(new Intent(app(), BluetoothActivity.class).putExtra("vehicle", (String) null));
        Intent turnOn = shadowOf(bluetooth).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        // No discovery-finished broadcast is sent here, so found devices must be listed as they
        // arrive.
        shadowOf(bluetooth).receiveResult(turnOn, Activity.RESULT_OK, null);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("My Car")));
        Host.idle(100);
        String shown = texts(bluetooth);
        assertTrue(shown, shown.contains("Headset") && shown.contains("My Car"));
    }

    /** With no vehicle on the phone and no answer from the server, the garage stops its loading spinner. */
    @Test
    public void anEmptyGarageStopsLoading() {
        server.addUser("Ned", "ned@example.com", "secret1");
        Activity settings = settings(main("ned@example.com"));
        // Deleting every local vehicle record and taking the server down makes the garage find no
        // vehicles and get no answer.
        SugarRecord.deleteAll(Vehicle.class);
        server.setDown(true);
        try {
            Activity garage = click(settings, R.id.garage);
            assertTrue(Host.await(() -> garage.findViewById(R.id.spinner).getVisibility() != View.VISIBLE));
        } finally {
            // The server is brought back up even if the assertion fails, so a down server does not
            // carry into later steps.
            server.setDown(false);
        }
    }

    // ------------------------------------------------------------------ rules

    /** Each step of the add form offers only what fits the earlier choices; a new year empties the chain again. */
    @Test
    public void theSpecChainOffersOnlyWhatFitsTheEarlierChoices() {
        server.addUser("Cy", "cy@example.com", "secret1");
        Activity garage = garage(settings(main("cy@example.com")), 1);
        forgetStarted();
        assertTrue(garage.findViewById(R.id.addVehicleButtonLayout).performClick());
        Activity form = Host.next();
        // Before a year is picked, the make row does not handle clicks, so the chain has to start
        // from the year.
        assertFalse(form.findViewById(R.id.make).performClick());

        pickYear(form, 1998);
        Activity makes = click(form, R.id.make);
        assertEquals(Arrays.asList("[B]", "BMW", "[F]", "Ford", "[R]", "Renault", "[V]", "Volkswagen"), options(makes));
        // Each picker is closed without a choice, so only the options it offers are checked and
        // the form keeps its state.
        makes.finish();

        pickYear(form, 2020);
        choose(form, R.id.make, "BMW");
        Activity models = click(form, R.id.model);
        assertEquals(Arrays.asList("[S]", "Series 3", "[X]", "X3"), options(models));
        models.finish();
        choose(form, R.id.model, "Series 3");
        Activity bodies = click(form, R.id.bodystyle);
        // Listed options depend on all the earlier choices; this BMW model for 2020 offers two
        // body styles and, for Estate, three fuels.
        assertEquals(Arrays.asList("Estate", "Saloon"), options(bodies));
        bodies.finish();
        choose(form, R.id.bodystyle, "Estate");
        Activity fuels = click(form, R.id.fueltype);
        assertEquals(Arrays.asList("Petrol", "Diesel", "Hybrid"), options(fuels));
        fuels.finish();
        choose(form, R.id.fueltype, "Hybrid");
        Activity engines = click(form, R.id.engine);
        assertEquals(Arrays.asList("1.8 hybrid (122 hp)"), options(engines));
        engines.finish();
        choose(form, R.id.engine, "1.8 hybrid (122 hp)");
        // Once every step has a choice, the plain save item is present and enabled.
        assertTrue(menu(form).findItem(R.id.menu_save).isEnabled());

        pickYear(form, 2019);
        // Picking another year clears every later step back to "-", so the model row again refuses
        // clicks and only the blocked save item remains.
        assertEquals("- - - - -", String.join(" ", text(form, R.id.makeInformation), text(form, R.id.modelInformation),
                text(form, R.id.bodystyleInformation), text(form, R.id.fueltypeInformation), text(form, R.id.engineInformation)));
        assertFalse(form.findViewById(R.id.model).performClick());
        assertFalse(menu(form).performIdentifierAction(R.id.menu_save_blocked, 0));
        assertNull(menu(form).findItem(R.id.menu_save));
        Host.idle(500);
        // After a pause for any stray save, the server still has only the starting vehicle, so
        // nothing was created by the half-filled form.
        assertEquals(1, objects("cy@example.com", "api/v1/vehicles/").size());
    }

    /** The app refuses to delete the only and the default vehicle; the server refuses one with trips. */
    @Test
    public void deletingTheOnlyTheDefaultOrAVehicleWithTripsIsRefused() {
        server.addUser("Ray", "ray@example.com", "secret1");
        Activity main = main("ray@example.com");
        Activity garage = garage(settings(main), 1);
        more(garage, "Default vehicle", R.id.moreDelete);
        confirm();
        // With a single vehicle the app refuses the delete and shows the error text without
        // removing anything.
        assertTrue(texts(garage), texts(garage).contains(garage.getString(R.string.delete_only_vehicle_error)));

        long fiat = addVehicle("ray@example.com", "Fiat", "Panda", "2016").get("id").getAsLong();
        Map<String, Object> trip = new HashMap<>();
        // A trip is uploaded against the Fiat's id, which makes the server refuse that vehicle's
        // deletion.
        trip.put("start_timestamp", 1700000000L);
        trip.put("vehiculum", fiat);
        Host.uploadTrip("ray@example.com", trip, new JsonArray());
        garage = garage(settings(main), 2);
        more(garage, "Default vehicle", R.id.moreDelete);
        confirm();
        // The default vehicle is still refused even now that a second vehicle exists.
        assertTrue(texts(garage).contains(garage.getString(R.string.delete_default_vehicle_error)));
        more(garage, "Fiat Panda", R.id.moreDelete);
        confirm();
        // The lambda below needs an effectively final variable, and garage was reassigned above,
        // so it is copied here.
        Activity shown = garage;
        assertTrue(Host.await(() -> texts(shown).contains(shown.getString(R.string.delete_vehicle_with_trips_error))));
        // Both rows and both server vehicles remain after all three refused deletions.
        assertEquals(2, list(garage).getAdapter().getCount() - 1);
        assertEquals(2, objects("ray@example.com", "api/v1/vehicles/").size());
    }
}
