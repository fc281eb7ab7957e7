package com.melvolor.autobud.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.MessagesFragment;
import com.melvolor.autobud.fragments.TripSocialFeedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.awaitNext;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.text;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 to 23: likes, comments, likers and the social feed, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.resetApis();
    }

    @After
    public void tearDown() {
        settle();
    }

    /** Two users who follow each other: one asks, the other accepts, through the relationship routes. */
    private void friends(String a, String b) {
        long id = server.user(b).get("id").getAsLong();
        JsonObject rel = Host.call(a, "POST", "api/v1/relationships/", "{\"invitee_id\":" + id + "}");
        Host.call(b, "PATCH", "api/v1/relationships/" + rel.get("id").getAsLong() + "/", "{\"status\":2}");
    }

    /** Uploads a shared trip of the user that started at the given epoch second. */
    private long trip(String email, long start, String from, String to) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("start_timestamp", start);
        f.put("end_timestamp", start + 600);
        f.put("travel_time", 600);
        f.put("distance_km", 5.5);
        f.put("safety", 80);
        f.put("economy", 70);
        f.put("start_location_region", from);
        f.put("end_location_region", to);
        JsonArray samples = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("timestamp", (start + i * 300) * 1000);
            s.addProperty("location_latitude", 40.4 + i * 0.01);
            s.addProperty("location_longitude", -3.7 + i * 0.01);
            s.addProperty("instant_speed", 30);
            samples.add(s);
        }
        return Host.uploadTrip(email, f, samples).get("id").getAsLong();
    }

    /**
     * The host draws no frames, and the pager's scroll and the pull-to-refresh spinner move only as the screen draws
     * at the frame's time: the test draws it so, until done.
     */
    private static void drawUntil(Activity activity, BooleanSupplier done) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(Host.await(() -> {
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            return done.getAsBoolean();
        }));
    }

    /** Taps a tab of the main screen and returns the view of its page once it shows. */
    private static View tab(Activity main, int index, Class<? extends Fragment> page) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        ViewPager pager = main.findViewById(R.id.viewpager);
        drawUntil(main, () -> pager.getScrollX() == index * pager.getWidth());
        settle();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView();
        throw new AssertionError("no " + page);
    }

    private static ListView feed(Activity main) {
        return tab(main, 2, TripSocialFeedFragment.class).findViewById(R.id.listview);
    }

    /** Scrolls the list to the first row that shows the text, and returns that row. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            Host.idle(50);
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            if (child != null && Host.texts(child).contains(text)) return child;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The message line of every feed row, top to bottom, as the user scrolls through them. */
    private static List<String> messages(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            list.setSelection(i);
            Host.idle(50);
            out.add(((TextView) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.message)).getText().toString());
        }
        return out;
    }

    /** The comment rows of a trip detail, "author: text", top to bottom (the list is as tall as its rows). */
    private static List<String> comments(Activity detail) {
        ListView list = detail.findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.message)).getText());
        return out;
    }

    private String ann, ben;
    private long annTrip;

    /** Ann and Ben, new on the server, follow each other. */
    private void annAndBen() {
        ann = mail("ann");
        ben = mail("ben");
        server.addUser("Ann", ann, "secret1");
        server.addUser("Ben", ben, "secret1");
        friends(ann, ben);
    }

    /** Ann and Ben follow each other and Ann shared a trip; Ben signs in and opens the Social tab. */
    private ListView benOnTheFeed() {
        annAndBen();
        annTrip = trip(ann, System.currentTimeMillis() / 1000 - 7200, "madrid", "toledo");
        return feed(signIn(ben, "secret1"));
    }

    private int likes() {
        return Host.call(ann, "GET", "api/v1/trips/" + annTrip + "/", null).get("num_likes").getAsInt();
    }

    private static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the view and returns the trip detail that it opens, once its calls came back. */
    private static Activity open(View view) {
        forgetStarted();
        assertTrue(view.performClick());
        Activity detail = awaitNext();
        assertTrue(detail instanceof TripDetailActivity);
        settle();
        return detail;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void likeAndUnlikeFromAFeedRowAndFromTheDetail() {
        ListView list = benOnTheFeed();
        row(list, "Ann made a trip").findViewById(R.id.likeTrip).performClick();
        settle();
        assertEquals(1, likes());
        View row = row(list, "Ann made a trip");
        assertTrue(Host.texts(row).contains("You like this trip"));
        assertEquals(R.drawable.ic_love_red_button, image(row, R.id.likeImage));
        row.findViewById(R.id.likeTrip).performClick();
        settle();
        assertEquals(0, likes());
        row = row(list, "Ann made a trip");
        assertEquals(View.GONE, row.findViewById(R.id.itemLikesCommentsInformation).getVisibility());

        Activity detail = open(row);
        View screen = detail.getWindow().getDecorView();
        detail.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(1, likes());
        assertEquals("You like this trip", text(detail, R.id.numOfLikes));
        assertEquals(R.drawable.ic_love_trip_detail_button_red, image(screen, R.id.sendImageLike));
        type(detail, R.id.writeMessage, "Nice");
        type(detail, R.id.writeMessage, "");
        assertEquals(R.drawable.ic_love_red_button, image(screen, R.id.sendImageLike));

        detail.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(0, likes());
        assertEquals(View.GONE, detail.findViewById(R.id.tripDetailLikeInfo).getVisibility());
        assertEquals(R.drawable.ic_love_trip_detail_button, image(screen, R.id.sendImageLike));
    }

    /** The feed's comment button opens the detail scrolled to the comments, newest first; a new one shows with its author. */
    @Test
    public void commentFromTheFeedOpensTheDetailAtItsComments() {
        ListView list = benOnTheFeed();
        Host.call(ann, "POST", "api/v1/comments/", "{\"text\":\"Nice road\",\"trip_id\":\"" + annTrip + "\"}");
        Activity detail = open(row(list, "Ann made a trip").findViewById(R.id.commentSocialTrip));
        assertEquals(Arrays.asList("Ann: Nice road"), comments(detail));
        assertTrue(detail.findViewById(R.id.scroll).getScrollY() > 0);

        type(detail, R.id.writeMessage, "Lovely views");
        detail.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(Arrays.asList("Ben: Lovely views", "Ann: Nice road"), comments(detail));
        JsonArray stored = Host.call(ben, "GET", "api/v1/comments/?trip_id=" + annTrip, null).getAsJsonArray("objects");
        assertEquals("Lovely views", stored.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("Ben", stored.get(0).getAsJsonObject().getAsJsonObject("user").get("name").getAsString());
    }

    /** The likes line opens who liked the trip, the viewer first; Follow follows a public driver at once. */
    @Test
    public void likersListShowsWhoLikedAndFollowsFromIt() {
        ListView list = benOnTheFeed();
        String cal = mail("cal");
        server.addUser("Cal", cal, "secret1");
        friends(ann, cal);
        Host.call(ben, "POST", "api/v1/trips/" + annTrip + "/likes/", null);
        Host.call(cal, "POST", "api/v1/trips/" + annTrip + "/likes/", null);
        Activity detail = open(row(list, "Ann made a trip"));
        assertEquals("You and Cal like this trip", text(detail, R.id.numOfLikes));

        forgetStarted();
        detail.findViewById(R.id.tripDetailLikeInfo).performClick();
        Activity likers = Host.next();
        assertTrue(likers instanceof FriendsLikeActivity);
        settle();
        assertTrue(texts(likers), texts(likers).startsWith("Ben\nTrust Fund Baby\nCal\nTrust Fund Baby\nFollow\n"));
        row(likers.findViewById(R.id.listview), "Cal").findViewById(R.id.button).performClick();
        settle();
        assertTrue(texts(likers), texts(likers).startsWith("Ben\nTrust Fund Baby\nCal\nTrust Fund Baby\nFollowing\n"));
        JsonObject calSeenByBen = Host.call(ben, "GET", "api/v1/profiles/?search=" + cal, null).getAsJsonArray("objects").get(0).getAsJsonObject();
        assertEquals(2, calSeenByBen.getAsJsonObject("relationship").get("status").getAsInt());
    }

    /** Friends' trips, badges and ranks, newest first, the next page as the list scrolls; pull-to-refresh reloads and clears the unread count. */
    @Test
    public void socialFeedShowsFriendsNewestFirstPagesAndRefreshes() {
        annAndBen();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 6; i++) trip(ann, now - 86400 + i * 3600, "town" + i, "town" + i);
        trip(ben, now - 3600, "segovia", "avila");
        Activity main = signIn(ben, "secret1");
        settle();
        TextView unread = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).getCustomView().findViewById(R.id.tab_badge);
        assertEquals("10", unread.getText().toString());
        assertEquals(10, server.user(ben).get("social_n_notif").getAsInt());

        View page = tab(main, 2, TripSocialFeedFragment.class);
        ListView list = page.findViewById(R.id.listview);
        List<String> rows = messages(list);
        assertEquals(13, rows.size());
        assertEquals(Arrays.asList("Ben made a trip from Segovia to Avila", "Ann made a trip in Town6", "Ann made a trip in Town5",
                "Ann made a trip in Town4", "Ann made a trip in Town3", "Ann made a trip in Town2", "Ann made a trip in Town1"),
                rows.subList(6, 13));
        assertTrue(rows.toString(), rows.subList(0, 6).containsAll(Arrays.asList("Ann reached the rank Motorhead",
                "Ann unlocked the badge Regular Six", "Ben unlocked the badge The Apprentice")));

        trip(ann, now - 600, "newtown", "newtown");
        list.setSelection(0);
        Host.idle(100);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 620; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 620, 0));
        drawUntil(main, () -> !swipe.isRefreshing());
        settle();
        rows = messages(list);
        assertEquals(10, rows.size());
        assertTrue(rows.toString(), rows.indexOf("Ann made a trip in Newtown") >= 0
                && rows.indexOf("Ann made a trip in Newtown") < rows.indexOf("Ben made a trip from Segovia to Avila"));
        assertEquals(View.GONE, unread.getVisibility());
        assertEquals(0, server.user(ben).get("social_n_notif").getAsInt());
    }

    /** A new driver, with no friends and no trips, sees the empty feed's notice and no loading left over it, nor after a refused refresh. */
    @Test
    public void anEmptyFeedShowsItsNoticeAndStopsLoading() {
        String eve = mail("eve");
        server.addUser("Eve", eve, "secret1");
        View page = tab(signIn(eve, "secret1"), 2, TripSocialFeedFragment.class);
        assertTrue(Host.texts(page), Host.texts(page).contains(page.getContext().getString(R.string.empty_social_list_title)));
        assertFalse(page.findViewById(R.id.spinner).isShown());

        server.revokeTokens(eve);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeContainerEmptyLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        assertFalse(swipe.isRefreshing() || page.findViewById(R.id.spinner).isShown());
    }

    // ------------------------------------------------------------------ rules

    /** A pager may show the page to a tester once it is attached and before it has its view; the view then comes, without ads. */
    @Test
    public void aFeedPageShownToATesterBeforeItsViewWaitsForIt() {
        String tess = mail("tess");
        server.addUser("Tess", tess, "secret1");
        server.setTester(tess, true);
        signIn(tess, "secret1");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
        TripSocialFeedFragment page = new TripSocialFeedFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(page, null).commitNow();
        page.setUserVisibleHint(true);
        host.start();
        assertEquals(View.GONE, page.getView().findViewById(R.id.adSocialView).getVisibility());
    }

    /** A comment message opens the owner's trip at its comments, though they answer before the options menu exists. */
    @Test
    public void aCommentMessageOpensTheTripAtItsComments() {
        annAndBen();
        annTrip = trip(ann, System.currentTimeMillis() / 1000 - 7200, "madrid", "toledo");
        Host.call(ben, "POST", "api/v1/comments/", "{\"text\":\"Nice road\",\"trip_id\":\"" + annTrip + "\"}");
        ListView messages = tab(signIn(ann, "secret1"), 4, MessagesFragment.class).findViewById(R.id.listview);
        Activity detail = open(row(messages, "Ben commented on your trip"));
        assertEquals(Arrays.asList("Ben: Nice road"), comments(detail));
        assertTrue(detail.findViewById(R.id.scroll).getScrollY() > 0);
        assertNotNull(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_more));
    }

    /**
     * Each kind of item has its row: trips with their like and comment buttons, comments, badges and ranks as
     * messages that open the trip at its comments or the friend's profile. Private trips and strangers stay out.
     */
    @Test
    public void feedRowsShowEachKindAndOnlyWhatFriendsShare() {
        annAndBen();
        String dan = mail("dan");
        server.addUser("Dan", dan, "secret1");
        long now = System.currentTimeMillis() / 1000;
        long benTrip = trip(ben, now - 9000, "segovia", "segovia");
        annTrip = trip(ann, now - 7200, "madrid", "toledo");
        Map<String, Object> hidden = new LinkedHashMap<>();
        hidden.put("start_timestamp", now - 5000);
        hidden.put("distance_km", 6);
        hidden.put("viewable_by", 1);
        hidden.put("start_location_region", "hidden");
        Host.uploadTrip(ann, hidden, new JsonArray());
        trip(dan, now - 3000, "bilbao", "bilbao");
        Host.call(ann, "POST", "api/v1/comments/", "{\"text\":\"Nice\",\"trip_id\":\"" + benTrip + "\"}");
        Host.call(ben, "POST", "api/v1/comments/", "{\"text\":\"Thanks\",\"trip_id\":\"" + annTrip + "\"}");
        Activity main = signIn(ben, "secret1");
        ListView list = feed(main);

        String rows = messages(list).toString();
        for (String kind : new String[] {"Ann made a trip from Madrid to Toledo", "Ben made a trip in Segovia",
                "Ann commented on your trip of ", "Ben also commented on a trip you commented on",
                "Ann unlocked the badge The Apprentice", "Ann reached the rank Motorhead"})
            assertTrue(rows, rows.contains(kind));
        assertFalse(rows, rows.contains("Dan") || rows.contains("Hidden"));
        assertNotNull(row(list, "Ann made a trip from").findViewById(R.id.likeTrip));
        View badge = row(list, "Ann unlocked the badge");
        assertNull(badge.findViewById(R.id.likeTrip));
        assertEquals(View.GONE, badge.findViewById(R.id.fullReportButton).getVisibility());

        forgetStarted();
        badge.performClick();
        Activity profile = awaitNext();
        assertTrue(profile instanceof ProfileActivity);
        assertTrue(texts(profile).contains("Ann"));
        Activity detail = open(row(list, "Ben also commented"));
        assertEquals(Arrays.asList("Ben: Thanks"), comments(detail));
        assertTrue(detail.findViewById(R.id.scroll).getScrollY() > 0);
    }

    private static int mails;

    /** An address no earlier test used: the server lives as long as the test run. */
    private static String mail(String name) {
        return name + "." + (++mails) + "@example.com";
    }
}
