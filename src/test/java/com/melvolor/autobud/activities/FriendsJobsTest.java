/*
 * Tests the friends and messages features end to end. Users, follows, trips, likes, comments and
 * vehicle dates are seeded through the server's HTTP routes, acting as each user's own phone. One
 * user is then signed in, and the test drives the main screen's tabs, lists, popup menus and
 * buttons. It checks both what is shown and what the server keeps. The helpers poll the screen
 * under Host.await because answers arrive on the looper: row, findRow and awaitButton scroll
 * through a ListView looking for a text, select steps the pager's scroll by hand, and fragment
 * looks for a fragment at most one level deep. Each test puts its own number in its addresses, so
 * that users other tests left on the shared server do not match its searches.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.FriendsFollowingFragment;
import com.melvolor.autobud.fragments.FriendsFragment;
import com.melvolor.autobud.fragments.FriendsRequestsFragment;
import com.melvolor.autobud.fragments.MessagesFragment;
import com.melvolor.autobud.helpers.UserUnitsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.awaitNext;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.clickAndAwait;
import static com.melvolor.autobud.activities.SignInJobsTest.findList;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.shows;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.token;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static com.melvolor.autobud.activities.SignInJobsTest.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24 to 29: find and follow users, unfollow, answer requests, profiles, messages and the report. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * Positions in the main screen's tab bar, passed to select.
     */
    private static final int FRIENDS = 3, MESSAGES = 4;

    private BackendServer server;

    @Before
    public void setUp() {
        // The server is shared by the whole JVM; the API singletons are cleared so this test's
        // application is the one they use.
        server = Host.server();
        Host.resetApis();
    }

    @After
    public void tearDown() {
        settle();
    }

    // ------------------------------------------------------------------ steps

    private long id(String email) {
        // server.user returns null for an unknown address, so this fails for a user who was never
        // added.
        return server.user(email).get("id").getAsLong();
    }

    /** A new user; a private one keeps new trips to themselves, so following them takes their yes. */
    private void user(String name, String email, boolean isPrivate) {
        server.addUser(name, email, "secret1");
        // Set through the user's own call after addUser, as the app would save the preference.
        if (isPrivate) Host.call(email, "POST", "edit_preferences/", "{\"default_viewable_by\":1}");
    }

    private void follow(String email, String other) {
        // The first user asks to follow the second. The first test shows the result: a public user
        // becomes a friend at once, while a private one gets a request.
        Host.call(email, "POST", "api/v1/relationships/", "{\"invitee_id\":" + id(other) + "}");
    }

    /** The names on the user's list of that status (2 friends, 0 requests received), as the server keeps it. */
    private static String names(String email, String status) {
        // Each name is followed by ";", e.g. "Ann;Cid;", and an empty list gives "", which the
        // tests compare against.
        StringBuilder names = new StringBuilder();
        for (JsonElement f : Host.call(email, "GET", "api/v1/profiles/?status=" + status, null).getAsJsonArray("objects")) {
            names.append(f.getAsJsonObject().get("name").getAsString()).append(';');
        }
        return names.toString();
    }

    /** The user's messages as the server keeps them, newest first. */
    private static JsonArray messages(String email) {
        // All message types from 0 to 6 are requested, so nothing the tests count is filtered out.
        return Host.call(email, "GET", "api/v3/messages/?message_type__in=0,1,2,3,4,5,6", null).getAsJsonArray("objects");
    }

    /** A shared trip of the user, started at noon on the given day. */
    private static long trip(String email, LocalDate day) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Both times are taken in the system zone, noon to 12:30, which matches the 1800 s travel
        // time.
        fields.put("start_timestamp", day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
        fields.put("end_timestamp", day.atTime(12, 30).atZone(ZoneId.systemDefault()).toEpochSecond());
        fields.put("travel_time", 1800);
        fields.put("idle_time", 120);
        // Each trip adds 25 km and 3 events (2 accelerations + 1 braking), so two trips give the
        // 50.0 km and the "Events: 6" that the profile and report tests expect.
        fields.put("distance_km", 25.0);
        fields.put("average_speed", 50.0);
        fields.put("max_speed", 90.0);
        fields.put("safety", 80);
        fields.put("economy", 70);
        fields.put("abrupt_acceleration_events", 2);
        fields.put("hard_braking_events", 1);
        fields.put("viewable_by", 0);
        fields.put("start_location_region", "Lisbon");
        fields.put("end_location_region", "Sintra");
        fields.put("timezone", ZoneId.systemDefault().getId());
        JsonArray samples = new JsonArray();
        // Two samples 1800 s apart, at the start and end times; the second is at 38.8, -9.3.
        for (int i = 0; i < 2; i++) {
            JsonObject sample = new JsonObject();
            sample.addProperty("timestamp", (Long) fields.get("start_timestamp") + i * 1800L);
            sample.addProperty("location_latitude", 38.7 + i * 0.1);
            sample.addProperty("location_longitude", -9.1 - i * 0.2);
            sample.addProperty("instant_speed", 50.0);
            samples.add(sample);
        }
        // The id comes from the server's stored trip, so likes and comments can refer to it.
        return Host.uploadTrip(email, fields, samples).get("id").getAsLong();
    }

    private static Activity signInAt(String email, int tab) {
        Activity main = signIn(email, "secret1");
        // The sign-in's pending work is settled before the tab is chosen.
        settle();
        select(decor(main), tab);
        return main;
    }

    /** Taps the tab of the first tab bar under the root. Robolectric draws no frames, so the pager's scroll is stepped here. */
    private static void select(View root, int tab) {
        ((TabLayout) root.findViewById(R.id.tabs)).getTabAt(tab).select();
        // For tab 3 on a pager 720 px wide, the scroll must reach 2160.
        ViewPager pager = root.findViewById(R.id.viewpager);
        assertTrue(Host.await(() -> {
            // Without drawn frames the scroller only moves when computeScroll is called, so each
            // poll advances it one step.
            pager.computeScroll();
            return pager.getScrollX() == tab * pager.getWidth();
        }));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Only top-level fragments and their direct children are searched; a fragment nested
        // deeper is not found.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return (T) c;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of the list under the root that shows the text, once it shows. */
    private static View row(View root, String text) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        // On a timeout the message lists every text on screen, to show what was there instead.
        assertTrue("no row " + text + " in\n" + Host.texts(root),
                Host.await(() -> (found[0] = findRow((ListView) root.findViewById(R.id.listview), text)) != null));
        return found[0];
    }

    /** The row that shows the text, scrolling the list through from the top as a user would; null when none does. */
    private static View findRow(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            // setSelection brings the position into view. After idling, only the rows currently
            // attached as children can be checked.
            list.setSelection(position);
            Host.idle(20);
            // A row matches when any text inside it contains the text, so a part of a message is
            // enough.
            for (int i = 0; i < list.getChildCount(); i++) if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits until the row that shows the text has the button label. */
    private static void awaitButton(View root, String text, String label) {
        assertTrue(label + " for " + text, Host.await(() -> {
            // The row is found again on every poll because the list may rebind its views when an
            // answer arrives.
            View row = findRow((ListView) root.findViewById(R.id.listview), text);
            return row != null && label.equals(((TextView) row.findViewById(R.id.button)).getText().toString());
        }));
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Picks the item of the popup menu on screen. */
    private static void pickMenuItem(int itemId) {
        // The latest popup window the application showed, which is the menu opened just before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are MenuItems; child i matches item i only while the list shows
            // its first item on top.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void findUsersAndFollowThemAPublicOneAtOnceAPrivateOneByRequest() {
        user("Ann Public", "ann24@example.com", false);
        user("Bea Private", "bea24@example.com", true);
        user("Me", "me24@example.com", false);
        Activity main = signInAt("me24@example.com", FRIENDS);

        Activity search = click(main, R.id.addFriendButton);
        assertTrue(search instanceof FriendsSearchResultsActivity);
        // "24@" matches all three of this test's addresses, including the signed-in user's own.
        type(search, R.id.searchView, "24@");
        // Runs the looper for 600 ms before the results are polled.
        Host.idle(600);
        View results = decor(search);
        // Waiting on Bea's row also proves that the results have arrived.
        awaitButton(results, "Bea Private", "Follow");
        row(results, "Ann Public").findViewById(R.id.button).performClick();
        awaitButton(results, "Ann Public", "Following");
        row(results, "Bea Private").findViewById(R.id.button).performClick();
        // A private user's button turns to Cancel, which marks the request as waiting.
        awaitButton(results, "Bea Private", "Cancel");

        // Only Ann is a friend (status 2); Bea holds Me's request among her received ones (status
        // 0).
        assertEquals("Ann Public;", names("me24@example.com", "2"));
        assertEquals("Me;", names("bea24@example.com", "0"));
    }

    /** A new search replaces the results; one typed as the screen goes away runs when it comes back. */
    @Test
    public void aNewSearchReplacesTheResultsAndOneLeftWaitingRunsOnReturn() {
        user("Ann Seeker", "ann41@example.com", false);
        user("Bob Seeker", "bob41@example.com", false);
        user("Me", "me41@example.com", false);
        signInAt("me41@example.com", FRIENDS);
        // Built directly rather than by a click, so the test holds the controller needed to pause
        // and resume the screen.
        ActivityController<FriendsSearchResultsActivity> screen = Robolectric.buildActivity(FriendsSearchResultsActivity.class).setup();
        Activity search = screen.get();
        type(search, R.id.searchView, "ann41");
        Host.idle(600);
        row(decor(search), "Ann Seeker");
        type(search, R.id.searchView, "bob41");
        Host.idle(600);
        row(decor(search), "Bob Seeker");
        // The second search replaces the first results instead of adding to them.
        assertFalse(texts(search).contains("Ann Seeker"));

        type(search, R.id.searchView, "ann41");
        // The search is typed and the screen is stopped before the looper runs, so the search is
        // still waiting when the screen returns.
        screen.pause().stop();
        Host.idle(600);
        screen.restart().resume();
        Host.idle(600);
        row(decor(search), "Ann Seeker");
        // Only the search typed last shows; Bob's earlier results are gone.
        assertFalse(texts(search).contains("Bob Seeker"));
    }

    /** Empty lists stop their loading: the following list of a user who follows nobody, a search pulled to refresh, both when refused. */
    @Test
    public void emptyFollowingAndSearchListsShowTheirNoticeAndStopLoading() {
        user("Me", "me40@example.com", false);
        Activity main = signInAt("me40@example.com", FRIENDS);
        View following = fragment(main, FriendsFollowingFragment.class).getView();
        settle();
        // The message shows the fragment's texts when the empty notice is missing.
        assertTrue(Host.texts(following), Host.texts(following).contains(main.getString(R.string.empty_following_list_title)));
        assertFalse(following.findViewById(R.id.spinner).isShown());

        Activity search = click(main, R.id.addFriendButton);
        type(search, R.id.searchView, "nobody40");
        Host.idle(600);
        settle();
        assertTrue(texts(search), texts(search).contains(search.getString(R.string.no_results_users_title)));
        SwipeRefreshLayout swipe = search.findViewById(R.id.swipeContainerEmptyLayout);
        // Robolectric performs no pull gesture, so the refreshing state is set and the listener,
        // read by reflection from the private field mListener, is called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        assertFalse(swipe.isRefreshing());

        // From here the server refuses the user's token, so both refreshes below get a refusal.
        server.revokeTokens("me40@example.com");
        SwipeRefreshLayout followingSwipe = following.findViewById(R.id.swipeContainerEmptyLayout);
        for (SwipeRefreshLayout pulled : new SwipeRefreshLayout[] {swipe, followingSwipe}) {
            pulled.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pulled, "mListener")).onRefresh();
        }
        settle();
        // Both indicators must stop, the search's and the following list's.
        assertFalse(swipe.isRefreshing() || followingSwipe.isRefreshing());
    }

    @Test
    public void unfollowFromTheFollowingListAndTheLikersAndCancelARequestFromAProfile() {
        user("Ann", "ann25@example.com", false);
        user("Cid", "cid25@example.com", false);
        user("Bea", "bea25@example.com", true);
        user("Me", "me25@example.com", false);
        follow("me25@example.com", "ann25@example.com");
        follow("me25@example.com", "cid25@example.com");
        // Bea is private, so this follow stays a request and she never appears among the friends.
        follow("me25@example.com", "bea25@example.com");
        long trip = trip("me25@example.com", LocalDate.now());
        // Cid's like of today's trip is what creates the "Cid liked your trip" message used below.
        Host.call("cid25@example.com", "POST", "api/v1/trips/" + trip + "/likes/", null);
        Activity main = signInAt("me25@example.com", FRIENDS);

        View following = fragment(main, FriendsFollowingFragment.class).getView();
        awaitButton(following, "Ann", "Following");
        row(following, "Ann").findViewById(R.id.button).performClick();
        // The unfollowed row leaves the following list, and only Cid stays a friend.
        assertTrue(Host.await(() -> findRow((ListView) following.findViewById(R.id.listview), "Ann") == null));
        assertEquals("Cid;", names("me25@example.com", "2"));

        select(decor(main), MESSAGES);
        View messages = fragment(main, MessagesFragment.class).getView();
        // Earlier started activities are dropped, so awaitNext returns the trip detail that this
        // row opens.
        forgetStarted();
        row(messages, "Cid liked your trip").performClick();
        Activity detail = awaitNext();
        // The like info shows only after the trip detail has loaded.
        assertTrue(Host.await(() -> detail.findViewById(R.id.tripDetailLikeInfo).isShown()));
        Activity likers = click(detail, R.id.tripDetailLikeInfo);
        assertTrue(likers instanceof FriendsLikeActivity);
        awaitButton(decor(likers), "Cid", "Following");
        row(decor(likers), "Cid").findViewById(R.id.button).performClick();
        awaitButton(decor(likers), "Cid", "Follow");
        // After Cid is unfollowed from the likers screen, no friends remain.
        assertEquals("", names("me25@example.com", "2"));

        Activity search = click(main, R.id.addFriendButton);
        type(search, R.id.searchView, "bea25");
        Host.idle(600);
        // Bea still holds Me's request, so the search row offers Cancel.
        awaitButton(decor(search), "Bea", "Cancel");
        forgetStarted();
        row(decor(search), "Bea").performClick();
        Activity profile = Host.next();
        assertTrue(profile instanceof ProfileActivity);
        // performClick returns true only when a click listener ran.
        assertTrue(profile.findViewById(R.id.button).performClick());
        assertTrue(Host.await(() -> "Follow".equals(((TextView) profile.findViewById(R.id.button)).getText().toString())));
        // Cancelling from the profile removes Me's request from Bea's received list.
        assertEquals("", names("bea25@example.com", "0"));
    }

    @Test
    public void answerFollowRequestsFromTheRequestsTabWhoseBadgeCountsThem() {
        user("Ann", "ann26@example.com", false);
        user("Bea", "bea26@example.com", false);
        // Me is private, so both follows below become requests and the badge counts 2.
        user("Me", "me26@example.com", true);
        follow("ann26@example.com", "me26@example.com");
        follow("bea26@example.com", "me26@example.com");
        Activity main = signInAt("me26@example.com", FRIENDS);

        View friends = fragment(main, FriendsFragment.class).getView();
        TabLayout tabs = friends.findViewById(R.id.tabs);
        TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        assertTrue(Host.await(() -> badge.isShown() && "2".equals(badge.getText().toString())));
        select(friends, 1);
        View requests = fragment(main, FriendsRequestsFragment.class).getView();
        // The checks at the end show that snooze accepts Ann's request (she joins the friends
        // list) and ignore drops Bea's.
        row(requests, "Ann wants to follow you").findViewById(R.id.buttonSnooze).performClick();
        assertTrue(Host.await(() -> "1".equals(badge.getText().toString())));
        row(requests, "Bea wants to follow you").findViewById(R.id.buttonIgnore).performClick();
        // The badge hides once no request is left.
        assertTrue(Host.await(() -> !badge.isShown()));
        assertTrue(Host.await(() -> texts(main).contains(main.getString(R.string.empty_requests_list_title))));

        assertEquals("Ann;", names("me26@example.com", "2"));
        assertEquals("", names("me26@example.com", "0"));
        // The server's count of request notifications also drops to 0.
        assertEquals(0, server.user("me26@example.com").get("requests_n_notif").getAsInt());
    }

    /** Leaving the app while the requests reload and an answer to one is on its way breaks nothing; the answer counts. */
    @Test
    public void leavingWhileRequestsLoadBreaksNothing() {
        user("Ann", "ann26b@example.com", false);
        user("Me", "me26b@example.com", true);
        follow("ann26b@example.com", "me26b@example.com");
        Activity main = signInAt("me26b@example.com", FRIENDS);
        select(fragment(main, FriendsFragment.class).getView(), 1);
        View requests = fragment(main, FriendsRequestsFragment.class).getView();
        View ann = row(requests, "Ann wants to follow you");
        settle();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(requests.findViewById(R.id.swipeContainer), "mListener")).onRefresh();
        ann.findViewById(R.id.buttonSnooze).performClick();
        // The activity is paused and destroyed through Instrumentation, without a controller,
        // while both requests are pending.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        settle();
        // The snooze sent before leaving still made Ann a friend.
        assertEquals("Ann;", names("me26b@example.com", "2"));
    }

    @Test
    public void anotherDriversProfileShowsTheirStatsAndFollowState() {
        user("Ann Driver", "ann27@example.com", false);
        trip("ann27@example.com", LocalDate.now());
        trip("ann27@example.com", LocalDate.now().minusDays(1));
        user("Me", "me27@example.com", false);
        Activity main = signInAt("me27@example.com", FRIENDS);

        Activity search = click(main, R.id.addFriendButton);
        type(search, R.id.searchView, "ann27");
        Host.idle(600);
        forgetStarted();
        row(decor(search), "Ann Driver").performClick();
        Activity profile = Host.next();
        assertTrue(profile instanceof ProfileActivity);
        TextView button = profile.findViewById(R.id.button);
        assertEquals("Follow", button.getText().toString());
        assertEquals("2", ((TextView) profile.findViewById(R.id.totalTripsValue)).getText().toString());
        // Two trips of 25 km each, formatted the same way as the app formats 50.0 km.
        assertEquals(UserUnitsHelper.getDistance(profile, 50.0), ((TextView) profile.findViewById(R.id.totalDistanceValue)).getText().toString());
        ViewPager pager = profile.findViewById(R.id.pager);
        // Before following, the profile pager has one page; it has four once the user follows.
        assertEquals(1, pager.getAdapter().getCount());

        button.performClick();
        assertTrue(Host.await(() -> pager.getAdapter().getCount() == 4));
        assertEquals("Following", button.getText().toString());
        assertEquals("Ann Driver;", names("me27@example.com", "2"));
        // A second press unfollows, and the friends list empties again.
        button.performClick();
        assertTrue(Host.await(() -> "Follow".equals(button.getText().toString())));
        assertEquals("", names("me27@example.com", "2"));
    }

    /** Turned with the phone, a profile keeps its driver; back from elsewhere, its button still follows. */
    @Test
    public void aProfileKeepsItsDriverWhenTurnedAndItsButtonWorksAfterAReturn() {
        user("Ann Turner", "ann42@example.com", false);
        user("Me", "me42@example.com", false);
        Activity search = click(signInAt("me42@example.com", FRIENDS), R.id.addFriendButton);
        type(search, R.id.searchView, "ann42");
        Host.idle(600);
        forgetStarted();
        row(decor(search), "Ann Turner").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Bundle state = new Bundle();
        // The first instance saves its state on pause and is destroyed, as a rotation does; a
        // second instance is built from the same intent with that state.
        Robolectric.buildActivity(ProfileActivity.class, open).setup().pause().saveInstanceState(state).stop().destroy();
        ActivityController<ProfileActivity> turned = Robolectric.buildActivity(ProfileActivity.class, open).setup(state);
        Activity profile = turned.get();
        // The driver's name is restored from the saved state.
        assertEquals("Ann Turner", ((TextView) profile.findViewById(R.id.name)).getText().toString());

        // Stopping and restarting must leave the follow button working.
        turned.pause().stop().restart().resume();
        TextView button = profile.findViewById(R.id.button);
        button.performClick();
        assertTrue(Host.await(() -> "Following".equals(button.getText().toString())));
        settle();
        assertEquals(4, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Ann Turner;", names("me42@example.com", "2"));
    }

    /**
     * Seeds what makes messages: the user's trip of last week liked (already read) and commented by a friend, and the
     * default vehicle's insurance and inspection falling due in 10 and 5 days.
     */
    private long seedMessages(String me, String friend) {
        user("Ann", friend, false);
        user("Me", me, false);
        follow(me, friend);
        // with(MONDAY) moves to this week's Monday; one week back plus two days is last week's
        // Wednesday.
        long trip = trip(me, LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1).plusDays(2));
        Host.call(friend, "POST", "api/v1/trips/" + trip + "/likes/", null);
        // Clearing the count after the like leaves the like read; the comment made next stays
        // unread.
        Host.call(me, "PATCH", "api/v1/users/me/", "{\"mess_n_notif\":0}");
        Host.call(friend, "POST", "api/v1/comments/", "{\"text\":\"Nice\",\"trip_id\":\"" + trip + "\"}");
        long vehicle = server.user(me).getAsJsonObject("default_vehicle").getAsJsonObject("vehicle").get("id").getAsLong();
        // The dates are set in UTC, one day past the counts that the messages are asserted to show
        // (10 and 5 days).
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Host.call(me, "PATCH", "api/v1/vehicles/" + vehicle + "/", "{\"insurance_expiration_date\":\"" + today.plusDays(11)
                + "\",\"inspection_date\":\"" + today.plusDays(6) + "\"}");
        return trip;
    }

    @Test
    public void messagesShowWhatHappenedWithTheUnreadMarkedAndOpenTheirTrip() {
        long trip = seedMessages("me28@example.com", "ann28@example.com");
        Activity main = signInAt("me28@example.com", MESSAGES);

        View list = fragment(main, MessagesFragment.class).getView();
        View like = row(list, "Ann liked your trip");
        View comment = row(list, "Ann commented on your trip");
        row(list, "Your vehicle insurance expires in 10 days");
        row(list, "Your vehicle inspection is due in 5 days");
        row(list, "Weekly report");
        // The read like hides its new-message mark; the unread comment shows it.
        assertEquals(View.GONE, like.findViewById(R.id.newMessage).getVisibility());
        assertEquals(View.VISIBLE, comment.findViewById(R.id.newMessage).getVisibility());
        // Opening the messages tab brings the server's unread count to 0.
        assertTrue(Host.await(() -> server.user("me28@example.com").get("mess_n_notif").getAsInt() == 0));

        forgetStarted();
        comment.performClick();
        Activity detail = Host.next();
        assertTrue(detail instanceof TripDetailActivity);
        // The comment message opens its trip directly on the comments.
        assertEquals(trip, detail.getIntent().getLongExtra("tripID", -1));
        assertTrue(detail.getIntent().getBooleanExtra("goToComments", false));
    }

    @Test
    public void snoozeOrIgnoreAReminderAndDeleteAMessage() {
        seedMessages("me28b@example.com", "ann28b@example.com");
        Activity main = signInAt("me28b@example.com", MESSAGES);
        View list = fragment(main, MessagesFragment.class).getView();

        row(list, "insurance expires").findViewById(R.id.buttonSnooze).performClick();
        // Snoozing shows a success notice, and then the reminder's buttons hide while the row
        // stays.
        assertTrue(Host.await(() -> shows(main, R.string.success_snooze_notification_title)));
        assertTrue(Host.await(() -> !row(list, "insurance expires").findViewById(R.id.buttonsLayout).isShown()));
        // Ignoring removes the reminder's row; deleting through the more menu removes the like's
        // row.
        row(list, "inspection is due").findViewById(R.id.buttonIgnore).performClick();
        assertTrue(Host.await(() -> findRow((ListView) list.findViewById(R.id.listview), "inspection is due") == null));
        row(list, "Ann liked your trip").findViewById(R.id.moreButtonLayout).performClick();
        pickMenuItem(R.id.moreDelete);
        assertTrue(Host.await(() -> findRow((ListView) list.findViewById(R.id.listview), "Ann liked your trip") == null));

        // Each kept message becomes its type, plus z when snoozed, and a semicolon; e.g. "0z;3;5;"
        // passes both checks below.
        String kept = "";
        for (JsonElement m : messages("me28b@example.com")) {
            JsonObject o = m.getAsJsonObject();
            kept += o.get("message_type").getAsString() + (o.get("snoozed").getAsBoolean() ? "z" : "") + ";";
        }
        assertFalse(kept, kept.contains("1;") || kept.contains("4;"));
        assertTrue(kept, kept.contains("0z;") && kept.contains("3;") && kept.contains("5;"));
    }

    /** Pulling a list down: an empty answer or a refusal ends the loading, and a refusal says so, on messages and requests. */
    @Test
    public void listsStopLoadingWhenTheServerAnswersEmptyOrRefuses() {
        user("Ann", "ann30@example.com", false);
        user("Me", "me30@example.com", false);
        follow("me30@example.com", "ann30@example.com");
        // Ann's like creates the message that has to show before the list is emptied.
        Host.call("ann30@example.com", "POST", "api/v1/trips/" + trip("me30@example.com", LocalDate.now()) + "/likes/", null);
        Activity main = signInAt("me30@example.com", MESSAGES);
        View list = fragment(main, MessagesFragment.class).getView();
        row(list, "Ann liked your trip");
        // Every message is deleted on the server, so the next refresh gets an empty answer.
        for (JsonElement m : messages("me30@example.com")) {
            Host.call("me30@example.com", "DELETE", "api/v3/messages/" + m.getAsJsonObject().get("id").getAsLong() + "/", null);
        }
        // The first pass refreshes the full list and gets the empty answer. Tokens are then
        // revoked, so the second pass, on the empty layout's indicator, is refused and shows the
        // server error.
        for (int id : new int[]{R.id.swipeContainer, R.id.swipeContainerEmptyLayout}) {
            SwipeRefreshLayout swipe = list.findViewById(id);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            settle();
            assertFalse(swipe.isRefreshing());
            assertTrue(shows(main, id == R.id.swipeContainer ? R.string.empty_notifications_title : R.string.server_error_title));
            server.revokeTokens("me30@example.com");
        }

        select(decor(main), FRIENDS);
        select(fragment(main, FriendsFragment.class).getView(), 1);
        View requests = fragment(main, FriendsRequestsFragment.class).getView();
        // The requests tab loads under the revoked token, so it ends with its spinner invisible
        // and the error notice showing.
        settle();
        assertEquals(View.INVISIBLE, requests.findViewById(R.id.spinner).getVisibility());
        assertTrue(Host.texts(requests).contains(main.getString(R.string.server_error_title)));
    }

    @Test
    public void aFacebookFriendWhoJoinedCanBeFollowedFromTheMessage() {
        Activity main = clickAndAwait(welcome(), R.id.startFacebookButton);
        settle();
        // nanoTime makes the Facebook id unique, so each run creates a new user.
        String newcomer = "joined" + System.nanoTime();
        // Sent signed out, as a new phone would, and this makes the new user join through
        // Facebook.
        Host.call(null, "POST", "facebook/", "{\"access_token\":\"t\",\"uid\":\"" + newcomer + "\",\"client_id\":\"YOUR_CLIENT_ID\","
                + "\"client_secret\":\"YOUR_CLIENT_SECRET\"}");
        select(decor(main), MESSAGES);
        View list = fragment(main, MessagesFragment.class).getView();
        // The joining user's name is made from the Facebook id, as "Facebook user" plus that id.
        String text = "Your Facebook friend Facebook user " + newcomer + " joined AutoBud";
        awaitButton(list, text, "Follow");
        row(list, text).findViewById(R.id.button).performClick();
        awaitButton(list, text, "Following");
        // token() has no "@", so Host.call uses it as the access token of the user signed in on
        // the phone.
        JsonArray friends = Host.call(token(), "GET", "api/v1/profiles/?status=2", null).getAsJsonArray("objects");
        assertEquals("Facebook user " + newcomer, friends.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aWeeklyReportOpensFromItsMessageWithItsFigures() {
        user("Me", "me29@example.com", false);
        // Tuesday and Thursday of last week (Monday plus one and plus three days), both inside
        // last week's report.
        trip("me29@example.com", LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1).plusDays(1));
        trip("me29@example.com", LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1).plusDays(3));
        Activity main = signInAt("me29@example.com", MESSAGES);

        View report = row(fragment(main, MessagesFragment.class).getView(), "Weekly report");
        forgetStarted();
        assertTrue(report.findViewById(R.id.fullReportButton).performClick());
        Activity full = Host.next();
        assertTrue(full instanceof FullReportActivity);
        String shown = texts(full);
        // Trips 2 and Events 6 follow from the two seeded trips with 3 events each.
        assertTrue(shown, shown.contains("Weekly report") && shown.contains("Trips: 2\n") && shown.contains("Events: 6\n")
                && shown.contains("Score: 75"));
        assertTrue(shown, shown.contains("Distance: " + UserUnitsHelper.getDistanceWithoutDecimalUnits(full, 50.0)));
    }
}
