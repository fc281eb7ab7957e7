/*
 * Robolectric tests drive the settings screens end to end against an in-process backend server,
 * and check both what the server stores and what the app then shows. Each test signs a fresh user
 * in through helpers shared with the sign-in tests, opens Settings, taps views, picks entries in
 * list dialogs and hands results back between screens by hand. Screens started for a result are
 * read off Robolectric's queue of started activities, so clearing that queue before a tap matters.
 * The photo tests share the last served photo URL, so that a second upload can be told apart from
 * the first. The nested content provider answers the gallery pick with a file the test wrote.
 */
package com.melvolor.autobud.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.BrakeEventFragment;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.services.TripsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.app;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.clickAndAwait;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static com.melvolor.autobud.activities.SignInJobsTest.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33 to 38 and 48: profile, photo, distance units, driving alerts, sharing, mobile data, spread the word. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Taken anew for each test in setUp, and used to add users, upload trips and read back what
     * the app saved.
     */
    private BackendServer server;
    /**
     * Captured when the test instance is built, so tearDown can restore it after a test changes
     * the default locale.
     */
    private final Locale locale = Locale.getDefault();
    /** The photo URL the server gave last. */
    private String shown = "";

    /**
     * Runs before each test, so every test gets the current server and fresh API state from Host.
     */
    @Before
    public void setUp() {
        server = Host.server();
        Host.resetApis();
    }

    /**
     * Settles pending work first so nothing still running leaks into the next test, then undoes
     * the UK locale set by the units test.
     */
    @After
    public void tearDown() {
        settle();
        Locale.setDefault(locale);
    }

    /** Signs a new user in and opens Settings from the home tab. */
    private Activity settings(String email) {
        // The user exists only on the server until signIn logs in with the same password.
        server.addUser("Noa", email, "secret1");
        Activity main = signIn(email, "secret1");
        // Lets sign-in work finish before the home screen's settings view is tapped.
        settle();
        return click(main, R.id.settings);
    }

    /** Hands the result that the screen set when it finished to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        // A screen that has not finished has no result yet, so this guards against handing over an
        // empty result.
        assertTrue(from.isFinishing());
        // Takes the next started-for-result entry off the queue of the receiving screen; a later
        // peek then sees the screen started after it.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Picks an entry of the list dialog on screen. */
    private static void pick(int position) {
        // Works only on the most recently shown dialog, and only if it is an AlertDialog with a
        // list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt needs the row to be laid out; the position is also used as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Gives the app 100 ms of idle time to act on the choice, for example to start a screen or
        // call the server.
        Host.idle(100);
    }

    /** Taps the toolbar's save item. */
    private static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
    }

    /**
     * Edits three account fields on their own screens or dialog, saves once, then checks both the
     * stored user and a freshly opened account screen.
     */
    @Test
    public void editNameGenderAndCountry() {
        Activity settings = settings("noa@example.com");
        Activity account = click(settings, R.id.type);

        // Clears started activities so the peek below returns the name screen and not one left
        // from signing in.
        forgetStarted();
        account.findViewById(R.id.nameLayout).performClick();
        // The name screen is only peeked, and returnResult consumes its queue entry later, so the
        // country peek then sees the country screen.
        Activity setName = Host.start(shadowOf(account).peekNextStartedActivityForResult().intent);
        assertEquals("Noa", text(setName, R.id.notesField));
        type(setName, R.id.notesField, "Noa Lind");
        save(setName);
        returnResult(setName, account);

        account.findViewById(R.id.genderLayout).performClick();
        pick(1);

        account.findViewById(R.id.countryLayout).performClick();
        Activity country = Host.start(shadowOf(account).peekNextStartedActivityForResult().intent);
        ListView countries = country.findViewById(R.id.listview);
        // Scans the country list from the top until the row equals "Sweden"; the app must then
        // store its code, checked below as "SE".
        int sweden = 0;
        while (!"Sweden".equals(countries.getItemAtPosition(sweden))) sweden++;
        countries.performItemClick(null, sweden, sweden);
        returnResult(country, account);
        // The edited name must be on the account screen before saving; the assertion message
        // prints all its texts.
        assertTrue(texts(account), texts(account).contains("Noa Lind\n"));

        save(account);
        // Saving finishes the account screen only after the save goes through, so the test waits
        // for it.
        assertTrue(Host.await(account::isFinishing));
        settle();
        JsonObject stored = server.user("noa@example.com");
        assertEquals("Noa Lind", stored.get("name").getAsString());
        // Entry 1 of the gender dialog is stored as "1" and shown as the female string.
        assertEquals("1", stored.get("gender").getAsString());
        assertEquals("SE", stored.get("country").getAsString());

        // Opening the account screen again from Settings proves the values were reloaded, not only
        // kept in the old screen.
        Activity again = click(settings, R.id.type);
        assertEquals("Noa Lind", text(again, R.id.nameInformation));
        assertEquals(again.getString(R.string.female), text(again, R.id.genderInformation));
        assertEquals("Sweden", text(again, R.id.countryInformation));
    }

    /** An edit stays to be saved or discarded when another field is then set to what it was. */
    @Test
    public void leavingAfterAnEditAsksToDiscardIt() {
        // Setting gender to entry 1 is the edit that stays pending.
        Activity account = click(settings("ned@example.com"), R.id.type);
        account.findViewById(R.id.genderLayout).performClick();
        pick(1);

        forgetStarted();
        account.findViewById(R.id.nameLayout).performClick();
        Activity setName = Host.start(shadowOf(account).peekNextStartedActivityForResult().intent);
        // Saving the name screen unchanged sets the name back to what it already was.
        save(setName);
        returnResult(setName, account);

        // Tapping up must not finish the screen; a dialog asking to discard the changes appears
        // instead.
        shadowOf(account).clickMenuItem(android.R.id.home);
        Host.idle(100);
        assertFalse(account.isFinishing());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(account.getString(R.string.discard_changes_subtitle)));
    }

    /** A camera shot and a gallery pick are resized and uploaded, the server serves them and the app shows them; delete. */
    @Test
    public void takePickAndDeleteTheProfilePhoto() throws Exception {
        // Granted in advance so taking a photo does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity settings = settings("pic@example.com");
        Activity account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // With no photo yet, entry 0 of the photo dialog opens the camera.
        pick(0);
        ShadowActivity.IntentForResult camera = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a FileProvider URI under the app's authority, whose path starts with
        // the "shared" root.
        assertEquals("com.melvolor.autobud.fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/shared/"));
        // The camera writes where the provider's path "shared" (external storage) leads.
        writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().substring(8)), 1600, 1200);
        shadowOf(account).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The test expects the upload scaled to 640 wide with its ratio kept: 1600x1200 times 0.4
        // gives 640x480.
        assertPhotoShown(settings, "pic@example.com", 640, 480);

        File picked = new File(app().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 800, 1000);
        // Set before the provider is registered, because the query reads this static field.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // Once a photo exists, entry 2 of the photo dialog is the gallery pick.
        pick(2);
        ShadowActivity.IntentForResult gallery = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(account).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // 800x1000 scaled to 640 wide is 640x800, a factor of 0.8.
        assertPhotoShown(settings, "pic@example.com", 640, 800);

        account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // With a photo set, entry 0 now asks to delete, and the positive button confirms it.
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting sets the stored photo to JSON null rather than removing the field.
        assertTrue(Host.await(() -> server.user("pic@example.com").get("photo").isJsonNull()));
        settle();
        account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // Back to no photo, the dialog offers only two entries.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    /** A Facebook user imports the Facebook picture through the stand-in; deleting it leaves no photo. */
    @Test
    public void importTheFacebookPhotoAndDeleteIt() {
        // Signs in through the Facebook button on the welcome screen, so the user gets a Facebook
        // access token.
        Activity main = clickAndAwait(welcome(), R.id.startFacebookButton);
        settle();
        Activity settings = click(main, R.id.settings);
        Activity account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // A Facebook user without a photo is offered three entries; entry 1 imports the Facebook
        // picture.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        forgetStarted();
        pick(1);
        // Importing starts no activity, neither the camera nor a permission screen.
        assertNull("no camera, no permission request", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The photo to show is the Graph API large picture for the token's user id.
        String picture = "https://graph.facebook.com/" + AccessToken.getCurrentAccessToken().getUserId() + "/picture?type=large";
        assertTrue(Host.await(() -> UserHelper.getUser(app()).getPhotoToShow() != null));
        assertEquals(picture, UserHelper.getUser(app()).getPhotoToShow());
        settle();

        account = click(settings, R.id.type);
        account.findViewById(R.id.takePhoto).performClick();
        // With the imported photo set, a fourth entry appears, and entry 0 deletes it.
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the user has no photo to show, with no fallback to the Facebook picture.
        assertTrue(Host.await(() -> UserHelper.getUser(app()).getPhotoToShow() == null));
    }

    /** Every distance, speed and altitude follows the chosen units, on the home stats and in a trip's detail. */
    @Test
    public void distanceUnitsReachHomeAndTripDetail() {
        // With "automatic" units, a metric default locale must give km, km/h and m.
        Locale.setDefault(Locale.UK);   // a metric country, for "automatic"
        server.addUser("Uma", "uma@example.com", "secret1");
        Map<String, Object> fields = new HashMap<>();
        fields.put("start_timestamp", 1_700_000_000L);
        fields.put("travel_time", 900);
        // 16.0934 km is 10 miles, so it shows as "16.1 km" in metric and "10.0 mi" in imperial.
        fields.put("distance_km", 16.0934);
        fields.put("max_speed", 100);
        fields.put("average_speed", 64.4);
        fields.put("max_altitude", 1000);
        JsonArray samples = new JsonArray();
        // Two GPS samples 900 seconds apart, at latitudes 40.0 and 40.1, matching the trip's
        // travel_time.
        for (int i = 0; i < 2; i++) {
            JsonObject sample = new JsonObject();
            sample.addProperty("timestamp", 1_700_000_000L + 900 * i);
            sample.addProperty("location_latitude", 40 + 0.1 * i);
            sample.addProperty("location_longitude", -3.7);
            samples.add(sample);
        }
        long trip = Host.uploadTrip("uma@example.com", fields, samples).get("id").getAsLong();
        Activity settings = click(signIn("uma@example.com", "secret1"), R.id.settings);
        assertEquals(settings.getString(R.string.auto), text(settings, R.id.distance_units_information));
        assertEquals("16.1 km", text(tripDetail(trip), R.id.distanceInformation));

        chooseUnits(settings, 1, R.string.imperial);
        Activity detail = tripDetail(trip);
        assertEquals("10.0 mi", text(detail, R.id.distanceInformation));
        // 100 km/h divided by 1.609344 is 62.1, rounded to "62 mph"; 64.4 km/h gives 40.0, shown
        // as "40 mph".
        assertEquals("62 mph", text(detail, R.id.maxSpeedInformation));
        assertEquals("40 mph", text(detail, R.id.averageSpeedInformation));
        // 1000 m divided by 0.3048 is 3280.8, rounded to "3281 ft".
        assertEquals("3281 ft", text(detail, R.id.altitudeMaxInformation));
        // The app is launched again and the second screen Host.next returns is used as home, whose
        // totals must also follow imperial units.
        Host.launch();
        Host.next();
        Activity home = Host.next();
        assertTrue(Host.await(() -> "10.0 mi".equals(text(home, R.id.totalDistanceValue))));
        assertEquals("62 mph", text(home, R.id.maxSpeedValue));
        settle();

        // Entry 2 goes back to automatic, and the UK locale turns everything back to metric.
        chooseUnits(settings, 2, R.string.auto);
        detail = tripDetail(trip);
        assertEquals("16.1 km", text(detail, R.id.distanceInformation));
        assertEquals("100 km/h", text(detail, R.id.maxSpeedInformation));
        assertEquals("1000 m", text(detail, R.id.altitudeMaxInformation));
    }

    /**
     * Picks a units entry, checks the label on Settings, then waits until the server stores the
     * entry's position as the distance setting, so 1 is imperial and 2 is automatic.
     */
    private void chooseUnits(Activity settings, int which, int name) {
        settings.findViewById(R.id.distanceUnits).performClick();
        pick(which);
        assertEquals(settings.getString(name), text(settings, R.id.distance_units_information));
        assertTrue(Host.await(() -> server.user("uma@example.com").getAsJsonObject("settings").get("distance").getAsInt() == which));
        settle();
    }

    /** Opens a trip of the list the way the trips tab does. */
    private static Activity tripDetail(long id) {
        // The extras mirror how the trips tab opens a trip; fromDatabase false makes the detail
        // screen load the trip rather than read it locally.
        Intent intent = new Intent(app(), TripDetailActivity.class).putExtra("tripID", id).putExtra("parent", "trip")
                .putExtra("date", "trip").putExtra("fromDatabase", false);
        Activity detail = Host.start(intent);
        // The detail screen fills its fields after loading, so the test waits until the distance
        // text is not empty.
        assertTrue(Host.await(() -> text(detail, R.id.distanceInformation).length() > 0));
        settle();
        return detail;
    }

    /** The alert switches reach the server, and DrivingActivity speaks or shows an event as they say. */
    @Test
    public void drivingAlertsFollowTheSwitches() {
        // Sound alerts start switched on for a new user.
        Activity settings = settings("alert@example.com");
        assertTrue(((CompoundButton) settings.findViewById(R.id.audioAlertsSwitch)).isChecked());
        settings.findViewById(R.id.audioAlertsSwitch).performClick();
        // Turning sound off must leave visual alerts on at the server.
        assertTrue(Host.await(() -> !alertSetting("has_sound_notifications")));
        assertTrue(alertSetting("has_visual_notifications"));
        Activity driving = brakeEvent();
        assertTrue(shows(driving, BrakeEventFragment.class));
        // With sound off, the hard braking shows the brake fragment and nothing is spoken.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        settings.findViewById(R.id.audioAlertsSwitch).performClick();
        assertTrue(Host.await(() -> alertSetting("has_sound_notifications")));
        // Sound back on and visual off: no fragment is shown, and the hard-brake text is spoken.
        settings.findViewById(R.id.visualAlertsSwitch).performClick();
        assertTrue(Host.await(() -> alertSetting("has_sound_notifications") && !alertSetting("has_visual_notifications")));
        driving = brakeEvent();
        assertFalse(shows(driving, BrakeEventFragment.class));
        assertEquals(driving.getString(R.string.hard_brake_tts),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    /**
     * Reads a boolean from the settings object the server holds for the alert test user.
     */
    private boolean alertSetting(String key) {
        return server.user("alert@example.com").getAsJsonObject("settings").get(key).getAsBoolean();
    }

    /** Opens the driving screen and lets the trip service report a hard braking. */
    private static Activity brakeEvent() {
        // Settles first, so setting changes have reached the app before the driving screen starts.
        settle();
        Activity driving = Host.start(new Intent(app(), DrivingActivity.class));
        // The broadcast reports a hard braking; 100 ms of idle time lets the screen react to it.
        app().sendBroadcast(new Intent("com.sentilant.autobud.NEW_BRAKE_EVENT"));
        Host.idle(100);
        return driving;
    }

    /**
     * True only if a framework (not support library) fragment of the given class is attached and
     * visible.
     */
    private static boolean shows(Activity activity, Class<?> type) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) return true;
        }
        return false;
    }

    /** Off, new trips are kept to oneself: the setting reaches the server and the next recorded trip. */
    @Test
    public void newTripsTakeTheSharingDefault() {
        Activity settings = settings("share@example.com");
        CompoundButton share = settings.findViewById(R.id.shareWithSwitch);
        // Sharing starts on; turning it off must store 1 as default_viewable_by.
        assertTrue(share.isChecked());
        share.performClick();
        assertTrue(Host.await(() -> server.user("share@example.com").getAsJsonObject("settings").get("default_viewable_by").getAsInt() == 1));

        // Starts the trip service directly with the startTrip extra, as if a trip were being
        // recorded.
        ServiceController<TripsService> service = Robolectric.buildService(TripsService.class,
                new Intent(app(), TripsService.class).putExtra("startTrip", true)).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40);
        fix.setLongitude(-3.7);
        // A GPS fix with 5 m accuracy and the current time is fed to the location manager so the
        // service records it.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.idle(1000);
        // The running trip takes the sharing default the user set, 1, which shows the setting
        // reached the recorded trip.
        assertEquals(1, TripsHelper.getRunningTrip().getViewableBy());
        // Destroying the service keeps it from receiving more updates after the test.
        service.destroy();
    }

    /** The mobile-data row explains itself and opens the system's data-usage settings. */
    @Test
    public void mobileDataOpensTheDataUsageSettings() {
        Activity settings = settings("data@example.com");
        forgetStarted();
        // The mobile-data row opens an explaining dialog rather than changing anything at once.
        settings.findViewById(R.id.cellularDataSwitch).performClick();
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(settings.getString(R.string.mobile_data_description)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The positive button must start the system Settings app's data-usage screen by its
        // explicit component.
        assertEquals("com.android.settings/.Settings$DataUsageSummaryActivity", started.getComponent().flattenToShortString());
    }

    /** Spread the word opens the share chooser with the app's text and link. */
    @Test
    public void spreadTheWordOpensTheShareChooser() {
        Activity settings = settings("word@example.com");
        forgetStarted();
        settings.findViewById(R.id.spreadTheWord).performClick();
        // The chooser is started from the application context's queue, so forgetStarted above
        // clears old entries first.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the app's spread-the-word string, a newline, then the app link.
        assertEquals(settings.getString(R.string.spread_the_word_text) + "\nhttps://app.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the upload, fetches the photo the server serves, and reopens the account screen showing it. */
    private void assertPhotoShown(Activity settings, String email, int width, int height) throws Exception {
        // A one-slot array lets the lambda store the URL it read, since locals captured by a
        // lambda must be effectively final.
        String[] url = new String[1];
        // Waits until a photo is stored and its URL differs from the last one seen, so a second
        // upload is not mistaken for the first.
        assertTrue(Host.await(() -> !server.user(email).get("photo").isJsonNull()
                && !(url[0] = server.user(email).get("photo").getAsString()).equals(shown)));
        shown = url[0];
        byte[] served;
        // Fetches the image from the URL the server gave, checking that the server actually serves
        // the upload.
        try (InputStream in = new URL(url[0]).openStream()) {
            served = in.readAllBytes();
        }
        Bitmap photo = BitmapFactory.decodeByteArray(served, 0, served.length);
        // Comparing "WxH" strings reports both sizes in a single failure message.
        assertEquals(width + "x" + height, photo.getWidth() + "x" + photo.getHeight());
        settle();
        Activity account = click(settings, R.id.type);
        ImageView view = account.findViewById(R.id.profilePhoto);
        // The photo loads after the screen opens, so the test waits for a bitmap drawable of the
        // expected width.
        assertTrue(Host.await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width));
        // Finishing the account screen lets the next part open a fresh one from Settings.
        account.finish();
    }

    /**
     * Writes a solid blue image of the given size as a JPEG at quality 90, overwriting any file
     * already at that path.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The media store as a gallery answers a picked image: one row whose DATA column is the file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before
         * registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row holding the configured path, whatever the URI,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every URI as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null and delete and update report no rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
