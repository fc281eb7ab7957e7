/*
 * Robolectric tests drive the app's main screen against a BackendServer: they seed users and trips
 * on the server, launch and relaunch the app through Host, then read views, dialogs,
 * notifications, broadcasts and shared preferences. The lifecycle callbacks registered in setUp
 * keep the sets of created and resumed activities, and front, resume and relaunch use them to
 * pause, bring back and destroy screens as a device would. A ProxySelector subclass installed as
 * the JVM default can cut the app's HTTP traffic. An in-app billing stub can be bound to the
 * billing service's bind intent. setUp must run before any helper, and tearDown settles pending
 * work before the saved selector is restored.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.BadgesDialogFragment;
import com.melvolor.autobud.fragments.HomeFragment;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.services.GcmListenerService;
import com.melvolor.autobud.services.RegistrationIntentService;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.app;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.shows;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 30 to 32, 45 to 47 and 52: the main screen and its home tab, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Index of the social tab, used both with TabLayout.getTabAt and to compare against
     * ViewPager.getCurrentItem, so both must keep the same tab order.
     */
    private static final int SOCIAL = 2;

    /**
     * Replaced in every setUp by the server Host hands out; tests add users, revoke tokens and
     * read user JSON through it.
     */
    private BackendServer server;
    /** Screens created and not destroyed, and those among them that are in front (resumed). */
    private final Set<Activity> alive = new LinkedHashSet<>(), resumed = new LinkedHashSet<>();
    /**
     * Shared with the tests, which flip its down flag; setUp makes it the JVM-wide default, so
     * only HTTP clients that ask the default selector see the change.
     */
    private final Network network = new Network();
    /**
     * Captured when the test instance is built, before setUp replaces the default, so tearDown can
     * put the original selector back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    @Before
    public void setUp() {
        // Fetched before resetApis so the tests and the app's API clients, reset on the next line,
        // work against the same server.
        server = Host.server();
        Host.resetApis();
        // Clearing the library's cached singleton through reflection makes the rating prompt
        // rebuild its launch and install-date counters from preferences, so no state carries over
        // from an earlier test.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // Must be set before any screen builds its HTTP clients, because a client takes the
        // selector present when it is made.
        ProxySelector.setDefault(network);
        ((Application) app()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // The sets are updated only by these callbacks, so every created screen joins alive
            // and leaves it on destroy; relaunch relies on this to end every screen.
            @Override public void onActivityCreated(Activity a, Bundle b) { alive.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            // resumed grows on resume and shrinks on pause, which lets front find exactly the
            // screens still in front.
            @Override public void onActivityResumed(Activity a) { resumed.add(a); }
            @Override public void onActivityPaused(Activity a) { resumed.remove(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { alive.remove(a); }
        });
    }

    @After
    public void tearDown() {
        // Pending background work is run to its end while the test's proxy selector is still
        // installed, so late requests cannot reach the network through the system selector.
        settle();
        ProxySelector.setDefault(systemProxies);
    }

    // ------------------------------------------------------------------ steps

    /**
     * The device's network for the app's HTTP clients (made during the test, so they take this selector): when it
     * is down, every connection goes to a closed port and fails, as without a network.
     */
    private static class Network extends ProxySelector {
        /**
         * When true, select routes every URI to a proxy at a closed local port, so every
         * connection is refused as if there were no network.
         */
        boolean down;

        @Override
        public List<Proxy> select(URI uri) {
            // A fresh single-element list is built on each call, so flipping down takes effect on
            // the next connection without rebuilding any client.
            return Collections.singletonList(down ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
        }

        /**
         * Failures are ignored on purpose: the refused connection itself is what the app must
         * handle, and the selector keeps no retry state.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** Test code only: a store in which the remove-ads item is offered, bought, and owned once bought. */
    private static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Read on every getPurchases call, so a test can set it after install to simulate the
         * purchase completing.
         */
        boolean owned;

        /**
         * Registers the stub as the service bound for the billing bind intent; it must be
         * installed before the screen that binds to billing is opened, or that screen binds to
         * whatever else is registered.
         */
        static PaidStore install(boolean owned) {
            PaidStore store = new PaidStore();
            store.owned = owned;
            // Matching is by intent action and package, so only a bind with exactly this action
            // and package reaches the stub.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf((Application) app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "PaidStore"), store);
            return store;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle result = new Bundle();
            // Returns one offer for the remove-ads product with price 1.99 EUR whatever skus are
            // asked for, which lets tests tell this store's offer apart from the 0.99 USD one seen
            // without it.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{\"productId\":\"autobud_android_remove_ads\",\"price\":\"1.99 EUR\"}")));
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            // An immutable PendingIntent for a dummy action; the screen only has to launch it as
            // an intent sender, and the test then feeds the result back by hand.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = new Bundle();
            // When owned, both the item list and the data list hold the product id; otherwise both
            // are empty, so restore finds nothing.
            List<String> items = owned ? Collections.singletonList("autobud_android_remove_ads") : Collections.<String>emptyList();
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(items));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(items));
            return result;
        }
    }

    /** The first session began eleven minutes ago. */
    private static void ageFirstSession() {
        // 11 * 60 * 1000 = 660000 ms, so the first-session timestamp lies eleven minutes back, one
        // minute past the ten-minute window in which ads are held back.
        app().getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE).edit()
                .putLong("firstTimeTimestamp", System.currentTimeMillis() - 11 * 60 * 1000).commit();
    }

    /** Whether the trips tab shows its banner, loaded through the ads stand-in. */
    private static boolean banner(Activity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Idling lets the trips tab's fragment lay out and the ad load before visibility is
        // checked.
        Host.idle(100);
        View ad = main.findViewById(R.id.adTripView);
        // All three must hold: the ads container and the ad view are shown, and the ad has been
        // given a nonzero minimum height, which a view that is only laid out but never filled
        // would lack.
        boolean shown = main.findViewById(R.id.ads).isShown() && ad.isShown() && ad.getMinimumHeight() > 0;
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        return shown;
    }

    /** Opens the badges screen and goes back; returns when the badge interstitial last closed (0: never). */
    private long interstitialAfterBadges(Activity main) {
        // Pauses the main screen so only the badges screen is resumed, as on a device after the
        // tap.
        Activity badges = front(click(main, R.id.badges));
        Host.idle(100);
        // Pausing everything and destroying the badges screen before resuming main reproduces the
        // back press; the interstitial logic runs on main's return.
        front(null);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(badges);
        resume(main);
        // Reads 0 when the preference was never written, so 0 means no interstitial closed after
        // the visit.
        return app().getSharedPreferences("interstitialBadge", Context.MODE_PRIVATE).getLong("badgeTimestamp", 0);
    }

    private static int image(Activity activity, int id) {
        // Resolves the ImageView's drawable back to the resource id it was inflated from, so tests
        // compare against R.drawable constants rather than bitmaps.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Leaves only the given screen in front, as on a device: the others are paused. */
    private Activity front(Activity top) {
        // Iterates a copy because callActivityOnPause fires onActivityPaused, which removes the
        // activity from resumed during the loop.
        for (Activity a : new ArrayList<>(resumed)) {
            // A null top pauses every resumed screen, which is how the helpers model the user
            // leaving the app.
            if (a != top) ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        }
        // Returns its argument so calls can be chained, as in front(click(...)).
        return top;
    }

    /** Brings a paused screen back to the front. */
    private static void resume(Activity activity) {
        // Calls Activity's non-public performResume by reflection with a false flag and the reason
        // string "front", so the full resume path, including the lifecycle callback, runs on an
        // already created screen.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "front"));
        // Gives the screen's onResume work, such as server refreshes and pop-ups, time to post its
        // results.
        Host.idle(100);
    }

    /** The user leaves the app, and later comes back to the same screen. */
    private void backFromBackground(Activity activity) {
        // Every screen is paused before the delay, so nothing is resumed while the app is in the
        // background.
        front(null);
        // A 2500 ms gap between leaving and coming back, longer than the 100 ms used for plain UI
        // settling.
        Host.idle(2500);
        resume(activity);
    }

    private Activity main(String name, String email) {
        // Every user gets the same password, which signIn is then given.
        server.addUser(name, email, "secret1");
        Activity main = signIn(email, "secret1");
        // Waits for the sign-in requests and the main screen's first load to finish before the
        // test reads any view.
        settle();
        return front(main);
    }

    /** The system ends the app and its screens; a launch from the launcher then starts it afresh. */
    private Activity relaunch() {
        // Pending work from the previous run is finished first, so no late answer lands on a
        // screen being destroyed.
        settle();
        front(null);
        // Iterates a copy because each destroy fires onActivityDestroyed, which removes the
        // activity from alive.
        for (Activity a : new ArrayList<>(alive)) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
        // API clients are reset after the screens end, so the new run builds fresh clients as a
        // cold start would.
        Host.resetApis();
        Host.launch();
        // A launcher start must open StartActivity first, which then hands over to MainActivity
        // for a signed-in user; both are taken from Host in that order.
        assertTrue(Host.next() instanceof StartActivity);
        Activity main = Host.next();
        assertTrue(main instanceof MainActivity);
        settle();
        return front(main);
    }

    /** Seeds a trip of the user that started the given number of days ago, at the given hour of the device's day. */
    private static void trip(String email, int daysAgo, int hour, double km, long seconds, int score) {
        // The date is moved back by days and the hour set, while minutes and seconds stay at the
        // current time; for daysAgo 0 and hour 1 the trip starts today at 01:MM of the device's
        // time zone.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, hour);
        // The server takes Unix seconds, so milliseconds are divided by 1000.
        long start = day.getTimeInMillis() / 1000;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("start_timestamp", start);
        fields.put("end_timestamp", start + seconds);
        // travel_time equals end minus start, so the home time bars can be checked against
        // seconds: 1800 s shows as 0:30 and 600 s as 0:10.
        fields.put("travel_time", seconds);
        fields.put("distance_km", km);
        fields.put("safety", score);
        // The same score is sent as safety and economy, so a trip contributes one number to any
        // average of the two.
        fields.put("economy", score);
        // The device's zone id goes with the trip so the server places it on the same local day
        // the test chose.
        fields.put("timezone", TimeZone.getDefault().getID());
        Host.uploadTrip(email, fields, new JsonArray());
    }

    /** The values over the bars of a home stats page, oldest day first. */
    private static List<String> bars(Activity main, int page, int chart) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Lets the pager bring the page and its chart views onto the screen before the bar
        // children are read.
        Host.idle(100);
        ViewGroup container = main.findViewById(chart);
        List<String> values = new ArrayList<>();
        // Each child of the chart container is one day's bar, read in layout order; an empty
        // container gives an empty list.
        for (int i = 0; i < container.getChildCount(); i++) {
            values.add(((TextView) container.getChildAt(i).findViewById(R.id.barValue)).getText().toString());
        }
        return values;
    }

    private static String tabBadge(Activity main, int tab) {
        TextView badge = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).getCustomView().findViewById(R.id.tab_badge);
        // A badge that is not VISIBLE counts as empty, so both GONE and INVISIBLE yield "".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The latest badge or rank pop-up showing on the screen, or null. */
    private static View popUp(Activity activity) {
        View latest = null;
        // The cast requires the screen to be a GlobalInformationActivity; any other type throws
        // ClassCastException.
        for (Fragment f : ((GlobalInformationActivity) activity).getSupportFragmentManager().getFragments()) {
            Dialog dialog = f instanceof BadgesDialogFragment ? ((BadgesDialogFragment) f).getDialog() : null;
            // A later showing BadgesDialogFragment in the manager's list replaces an earlier one,
            // so the last one listed wins.
            if (dialog != null && dialog.isShowing()) latest = f.getView();
        }
        return latest;
    }

    /** How often the remove-ads offer has found no product in the store (it then reports FAILURE). */
    private static int emptyOffers() {
        int n = 0;
        // The Robolectric application records every broadcast sent, so the count covers every
        // FAILURE since the test began, not only those after a given click.
        for (Intent i : shadowOf((Application) app()).getBroadcastIntents()) n += "com.sentilant.autobud.FAILURE".equals(i.getAction()) ? 1 : 0;
        return n;
    }

    /** The texts of the dialogs showing, oldest first, except the progress that the login screen leaves behind. */
    private static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, so isShowing filters them out, and
            // ProgressDialogs are skipped so the login screen's leftover does not count.
            if (d.isShowing() && !(d instanceof ProgressDialog)) texts.add(Host.texts(d.getWindow().getDecorView()));
        }
        return texts;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    @Config(qualifiers = "xhdpi")
    public void homeShowsTheUserTheRankAndTheWeekTheServerComputes() {
        // Runs at xhdpi, density 2, so dp margins can be checked as pixel values.
        Activity main = main("Dana", "dana@example.com");
        // The main screen has five tabs, whose indexes 0 to 4 the other tests address directly.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertTrue(texts(main).contains("Dana\nTrust Fund Baby\n"));
        assertEquals("0", text(main, R.id.totalTripsValue));
        // With no trips the week chart still shows seven bars, each 0, on the second page of the
        // home pager.
        assertEquals(Collections.nCopies(7, "0"), bars(main, 1, R.id.drivingStyleChartContainer));

        // Trips 7 and 6 days ago at noon and two today at 01:00 and 02:00; scores 90, 60, 80 and
        // 70 average to 300 / 4 = 75.
        trip("dana@example.com", 7, 12, 20, 2400, 90);
        trip("dana@example.com", 6, 12, 2.5, 600, 60);
        trip("dana@example.com", 0, 1, 12.5, 1800, 80);
        trip("dana@example.com", 0, 2, 5, 900, 70);
        // A relaunch is needed because trips are seeded on the server after the home screen
        // loaded; only a fresh start reads them.
        main = relaunch();
        assertTrue(texts(main).contains("Dana\nMotorhead\n"));
        assertEquals("4", text(main, R.id.totalTripsValue));
        assertEquals("75", text(main, R.id.drivingScore));
        // The week runs from six days ago to today, so the 7-days-ago trip falls outside it: one
        // trip six days ago in the first bar and two today in the last.
        assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0", "2"), bars(main, 1, R.id.drivingStyleChartContainer));
        View bar = ((ViewGroup) main.findViewById(R.id.drivingStyleChartContainer)).getChildAt(0);
        // A 4 dp left margin at density 2 gives 8 px.
        assertEquals("4 dp at density 2", 8, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).leftMargin);
        // Page 3 shows time per day: 600 s makes 0:10, and 1800 + 900 = 2700 s makes 0:45 today.
        assertEquals(Arrays.asList("0:10", "0:00", "0:00", "0:00", "0:00", "0:00", "0:45"), bars(main, 3, R.id.timeChartContainer));
    }

    /** Home's spinner goes once the server answers, a refusal too; answers that come after the app is left break nothing. */
    @Test
    public void homeStopsLoadingOnEveryAnswerAndAfterItIsLeft() {
        // The first run switches to trips and back, then destroys the main screen and settles, so
        // answers to its requests arrive for a screen that no longer exists.
        Activity main = main("Lia", "lia@example.com");
        ViewPager tabs = main.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1, false);
        settle();
        tabs.setCurrentItem(0, false);
        front(null);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        settle();

        main = relaunch();
        View spinner = null;
        for (Fragment f : ((GlobalInformationActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) spinner = f.getView().findViewById(R.id.spinner);
        }
        // After the relaunch's settle the home spinner must already be hidden once the load
        // answered.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        // With the user's tokens revoked, the refresh triggered by switching tabs gets a refusal
        // rather than data.
        server.revokeTokens("lia@example.com");
        tabs = main.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1, false);
        Host.idle(100);
        tabs.setCurrentItem(0, false);
        settle();
        // The spinner kept from before stays hidden, so a refused refresh still ends the loading
        // state.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    /** On a phone in a language whose digits are not Latin, the week's bars still find their days. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void homeWeekBarsFindTheirDaysInALanguageWithOtherDigits() {
        server.addUser("Dina", "dina@example.com", "secret1");
        trip("dina@example.com", 0, 1, 12.5, 1800, 80);
        // The trip is seeded before sign-in, so the first load already has it.
        Activity main = front(signIn("dina@example.com", "secret1"));
        settle();
        // The expected strings are formatted with the default locale, which is Arabic under this
        // config, so digits match whatever the app prints: six zeros and a one for today's trip.
        List<String> bars = new ArrayList<>(Collections.nCopies(6, String.format(Locale.getDefault(), "%d", 0)));
        bars.add(String.format(Locale.getDefault(), "%d", 1));
        assertEquals(bars, bars(main, 1, R.id.drivingStyleChartContainer));
    }

    @Test
    public void pushRaisesANotificationThatOpensItsTabAndTheCountersFollow() {
        Activity main = main("Ana", "ana@example.com");
        Intent registration;
        // Skips the other services the sign-in started until the registration service intent is
        // found.
        do {
            registration = shadowOf((Application) app()).getNextStartedService();
        } while (registration.getComponent() == null
                || !RegistrationIntentService.class.getName().equals(registration.getComponent().getClassName()));
        // Robolectric only records started services, so the registration service is built and run
        // by hand with that intent.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Waits until the server stores a token, then checks it equals the token the Firebase
        // library hands out.
        assertTrue(Host.await(() -> !server.user("ana@example.com").get("gcm_token").isJsonNull()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.user("ana@example.com").get("gcm_token").getAsString());

        long ana = server.user("ana@example.com").get("id").getAsLong();
        // Both users invite each other, which the test uses to make them connected before the
        // second user's trip.
        long ben = server.addUser("Ben", "ben@example.com", "secret1");
        Host.call("ben@example.com", "POST", "api/v1/relationships/", "{\"invitee_id\":" + ana + "}");
        Host.call("ana@example.com", "POST", "api/v1/relationships/", "{\"invitee_id\":" + ben + "}");
        trip("ben@example.com", 0, 9, 8, 900, 70);
        // The server's unread count is read before the push; the social tab badge must stay empty
        // until the push arrives.
        String unread = server.user("ana@example.com").get("social_n_notif").getAsString();
        assertEquals("", tabBadge(main, SOCIAL));

        // The push carries a localisation key, one name argument and a GOTO target naming the
        // social tab.
        Intent push = new Intent(app(), GcmListenerService.class).putExtra("gcm.notification.body_loc_key", "MADE_TRIP")
                .putExtra("gcm.notification.body_loc_args", "[\"Ben\"]").putExtra("GOTO", "SOCIAL");
        Robolectric.buildService(GcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        // The pattern allows an optional '#' on each side of the name.
        assertTrue(shadowOf(notification).getContentText().toString().matches("#?Ben#? made a trip"));
        // The push also makes the screen fetch counters, and the social badge must come to show
        // the server's count.
        assertTrue(Host.await(() -> unread.equals(tabBadge(main, SOCIAL))));

        front(null);
        // Delivers the notification's saved intent as a new intent to the paused screen, then
        // resumes it, as a tap on the notification does when the screen already exists.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, shadowOf(notification.contentIntent).getSavedIntent());
        resume(main);
        assertEquals(SOCIAL, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(unread, tabBadge(main, SOCIAL));
    }

    @Test
    public void badgesListsThemMarksTheSeenOneAndANewOnePopsUpOnReturn() {
        server.addUser("Cleo", "cleo@example.com", "secret1");
        // One trip of 20 km with score 95, a day ago, seeded before sign-in so the badges counter
        // is filled on the first load.
        trip("cleo@example.com", 1, 12, 20, 1800, 95);
        Activity main = front(signIn("cleo@example.com", "secret1"));
        settle();
        // The badges button carries its own tab_badge, expected to read 3.
        assertEquals("3", ((TextView) main.findViewById(R.id.badges).findViewById(R.id.tab_badge)).getText().toString());
        Activity badges = front(click(main, R.id.badges));
        assertTrue(badges instanceof BadgesActivity);
        assertEquals(R.drawable.ic_the_apprentice, image(badges, R.id.theAprenticeImage));
        assertEquals(View.VISIBLE, badges.findViewById(R.id.tab_badge_the_aprentice).getVisibility());
        assertEquals(View.GONE, badges.findViewById(R.id.tab_badge_tourist).getVisibility());

        // Tapping a badge opens its pop-up and tells the server it was seen, which hides the
        // badge's new-marker.
        badges.findViewById(R.id.theAprentice).performClick();
        Host.idle(100);
        assertTrue(Host.texts(popUp(badges)).contains("The Apprentice"));
        // The first entry of the user's badge array on the server must turn was_seen true.
        assertTrue(Host.await(() -> server.user("cleo@example.com").getAsJsonArray("badges").get(0).getAsJsonObject().get("was_seen").getAsBoolean()));
        assertEquals(View.GONE, badges.findViewById(R.id.tab_badge_the_aprentice).getVisibility());

        // A 120 km trip is seeded while the badges screen is open; it must show up only after
        // coming back from the background.
        trip("cleo@example.com", 0, 12, 120, 5400, 70);
        backFromBackground(badges);
        // Await polls, because the refresh on return answers asynchronously.
        assertTrue(Host.await(() -> popUp(badges) != null && Host.texts(popUp(badges)).contains("Tourist")));
        assertEquals(View.VISIBLE, badges.findViewById(R.id.tab_badge_tourist).getVisibility());
        assertEquals(R.drawable.ic_tourist, image(badges, R.id.touristImage));
    }

    @Test
    public void rankUpPopsUpAndItsShareButtonSharesItsImage() {
        Activity main = main("Raf", "raf@example.com");
        // The trip is seeded first so the rank the push prompts the app to fetch is already the
        // new one.
        trip("raf@example.com", 0, 8, 20, 1800, 70);
        Intent push = new Intent(app(), GcmListenerService.class).putExtra("gcm.notification.body_loc_key", "NEW_RANK");
        Robolectric.buildService(GcmListenerService.class, push).create().startCommand(0, 1);
        // The pop-up is awaited on the main screen, and the header text must show the new rank
        // too.
        assertTrue(Host.await(() -> popUp(main) != null));
        assertTrue(Host.texts(popUp(main)).contains("Motorhead"));
        assertTrue(texts(main).contains("Raf\nMotorhead\n"));

        // Storage permission is granted first, since sharing writes the image to external storage.
        shadowOf((Application) app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        popUp(main).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries a PNG stream whose URI ends in
        // /share.png.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/share.png"));
        // The file must exist under external storage in a folder named after the package, and must
        // not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), app().getPackageName() + "/share.png").length() > 0);
    }

    /** Jobs 45 and 47: the remove-ads offer on every fifth launch, and the rating prompt after five launches and five days. */
    @Test
    public void launchesBringTheRemoveAdsOfferThroughTheStoreAndTheRatingPrompt() {
        // The first launch is the sign-in; the loop makes launches two to four, and none may show
        // a dialog.
        main("Ida", "ida@example.com");
        for (int launch = 2; launch <= 4; launch++) relaunch();
        assertEquals(Collections.emptyList(), dialogs());
        // The fifth launch shows exactly one dialog, the remove-ads offer priced 0.99 USD when no
        // billing stub is bound.
        relaunch();
        assertEquals(1, dialogs().size());
        assertTrue(dialogs().get(0), dialogs().get(0).contains("0.99 USD"));
        buyUnpaid("ida@example.com");
        // The offer is dismissed by cancel, not by its button, before the rating state is changed.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle(100);
        SharedPreferences rating = app().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // 5 * 86400000 ms = 432000000 ms, so the stored install date moves back five days, meeting
        // the rating prompt's day rule.
        rating.edit().putLong("android_rate_install_date", rating.getLong("android_rate_install_date", 0) - 5 * 86400000L).commit();
        // Ageing the first session at the same time also lets ads show on the next launch.
        ageFirstSession();
        // The sixth launch must show only the rating prompt, and the offer may not appear again.
        Activity main = relaunch();
        assertEquals(1, dialogs().size());
        assertTrue(dialogs().get(0), dialogs().get(0).startsWith("Enjoying AutoBud?\n"));
        assertTrue(dialogs().get(0).endsWith("Later\nNo, thanks\nRate now\n"));
        assertTrue(banner(main));
        // The interaction interstitial is a static field on MainActivity, so it is set once the
        // screen loads ads.
        assertNotNull(MainActivity.interactionInterstitialAd);
    }

    /** The offer's button with the unpaid store: the buy is cancelled, nothing is bought and no error shows. */
    private void buyUnpaid(String email) {
        // Uses the latest dialog, so the offer must be the most recent dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.removeAdsButton).performClick();
        settle();
        // No FAILURE broadcast may follow the click, and neither the local flag nor the server
        // records a purchase.
        assertEquals(0, emptyOffers());
        assertFalse(RemoveAdsHelper.isPurchaseItemSharedPreferences(app()));
        assertFalse(server.user(email).get("purchased_android_app").getAsBoolean());
    }

    @Test
    public void settingsRowsOfferTheItemAndTheUnpaidStoreBuysNothing() {
        Activity settings = front(click(main("Ivo", "ivo@example.com"), R.id.settings));
        // Both rows must open the same offer; each pass buys nothing and is closed by cancel
        // before the next row.
        for (int row : new int[]{R.id.removeAds, R.id.restorePurchases}) {
            settings.findViewById(row).performClick();
            Host.idle(100);
            assertTrue(dialogs().toString(), dialogs().get(0).contains("0.99 USD"));
            buyUnpaid("ivo@example.com");
            // A cancelled buy must not show the server error dialog.
            assertFalse(shows(settings, R.string.server_error_title));
            ShadowDialog.getLatestDialog().cancel();
            Host.idle(100);
        }
        // With nothing bought, the remove-ads row stays in settings.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.removeAds).getVisibility());
    }

    @Test
    public void aPaidStoreSellsTheItemAndThenNoAdsShow() {
        Activity main = main("Paz", "paz@example.com");
        // The stub is installed after sign-in but before settings opens, so the settings screen
        // binds to it.
        PaidStore store = PaidStore.install(false);
        Activity settings = front(click(main, R.id.settings));
        settings.findViewById(R.id.removeAds).performClick();
        Host.idle(100);
        assertTrue(dialogs().toString(), dialogs().get(0).contains("1.99 EUR"));
        // The buy click hands the store's PendingIntent to the screen as an intent sender request.
        ShadowDialog.getLatestDialog().findViewById(R.id.removeAdsButton).performClick();
        assertNotNull(shadowOf(settings).getLastIntentSenderRequest());
        // Marking the item owned before the result is delivered lets the screen's follow-up
        // purchases query find it.
        store.owned = true;
        // RESULT_OK with RESPONSE_CODE 0 is the billing success result.
        shadowOf(settings).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(shows(settings, R.string.success_remove_ads_title));
        assertEquals(View.GONE, settings.findViewById(R.id.removeAds).getVisibility());
        // Await polls until the server records the purchase, which the screen reports
        // asynchronously.
        assertTrue(Host.await(() -> server.user("paz@example.com").get("purchased_android_app").getAsBoolean()));

        // The session is aged so the ad checks after the relaunch fall outside the ten-minute
        // window; an owned item alone must hide them.
        ageFirstSession();
        main = relaunch();
        assertFalse(banner(main));
        assertEquals(0, interstitialAfterBadges(main));
    }

    @Test
    public void restorePurchasesFindsTheItemTheStoreSaysIsOwned() {
        Activity main = main("Rui", "rui@example.com");
        // With owned already true, the restore runs without any buy step.
        PaidStore.install(true);
        Activity settings = front(click(main, R.id.settings));
        settings.findViewById(R.id.restorePurchases).performClick();
        // The success dialog is checked with no idle in between, so it must be shown before the
        // click returns.
        assertTrue(shows(settings, R.string.success_remove_ads_title));
        assertEquals(View.GONE, settings.findViewById(R.id.removeAds).getVisibility());
        assertTrue(RemoveAdsHelper.isPurchaseItemSharedPreferences(app()));
    }

    @Test
    public void adsShowThroughTheStandInButNotInTheFirstTenMinutesNorForTesters() {
        // A fresh first session lies inside the ten-minute window, so neither banner nor
        // interstitial may show.
        Activity main = main("Ada", "ada@example.com");
        assertFalse(banner(main));
        assertEquals(0, interstitialAfterBadges(main));

        ageFirstSession();
        main = relaunch();
        // After ageing, the banner shows and a badges visit leaves a nonzero interstitial
        // timestamp.
        assertTrue(banner(main));
        assertTrue(interstitialAfterBadges(main) > 0);

        server.setTester("ada@example.com", true);
        // The stored interstitial timestamp is cleared, so a later zero shows no interstitial
        // closed, not an earlier one.
        app().getSharedPreferences("interstitialBadge", Context.MODE_PRIVATE).edit().clear().commit();
        relaunch();
        // The tester flag is set on the server, and two relaunches run before the checks are
        // repeated.
        main = relaunch();
        assertFalse(banner(main));
        assertEquals(0, interstitialAfterBadges(main));
    }

    @Test
    public void withoutNetworkTheWifiDialogAndErrorBannersShowAndBackOnlineHomeRefreshes() {
        main("Noa", "noa@example.com");
        // A trip of today is seeded while still online, so the later refresh has one trip to show.
        trip("noa@example.com", 0, 8, 20, 1800, 70);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi, the active network and both network types are turned off, and the proxy cuts
        // HTTP, before the relaunch.
        wifi.setWifiEnabled(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.down = true;
        Activity main = relaunch();
        // The Wi-Fi dialog is the first dialog showing after the relaunch.
        assertTrue(dialogs().toString(), dialogs().get(0).startsWith("Wi-Fi is off\n"));
        Locale locale = Locale.getDefault();   // a push still shows, in Turkish too, though its user can't be fetched
        // The push is handled under the Turkish default locale, then the previous locale is put
        // back right after, so later steps are unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        Robolectric.buildService(GcmListenerService.class, new Intent(app(), GcmListenerService.class)
                .putExtra("gcm.notification.body_loc_key", "MADE_TRIP").putExtra("gcm.notification.body_loc_args", "[\"Ben\"]")).create().startCommand(0, 1);
        Locale.setDefault(locale);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the network down the notification text still uses the name from the push.
        assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().matches("#?Ben#? made a trip"));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        Host.idle(100);
        // The trips tab reports a network error while offline.
        assertTrue(shows(main, R.string.network_error_title));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // Home has no bars and shows the no-historical-data error while offline.
        assertEquals(Collections.emptyList(), bars(main, 1, R.id.drivingStyleChartContainer));
        assertTrue(shows(main, R.string.no_historical_data_error_title));

        // The proxy is opened and a connected mobile network is set as active before the
        // broadcast, so the app sees both at once.
        network.down = false;
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // The connectivity broadcast is what makes the home screen refresh; settle then waits for
        // its requests.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // After the refresh, today's bar shows the one trip seeded earlier.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "1"), bars(main, 1, R.id.drivingStyleChartContainer));
    }
}
