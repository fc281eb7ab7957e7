package com.melvolor.autobud.fragments;

import android.app.Activity;
import android.view.View;

import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.TimeZone;

import server.BackendServer;

import static com.melvolor.autobud.activities.TripsJobsTest.at;
import static com.melvolor.autobud.activities.TripsJobsTest.localTrip;
import static com.melvolor.autobud.activities.TripsJobsTest.onAPhoneInSpain;
import static com.melvolor.autobud.activities.TripsJobsTest.rows;
import static com.melvolor.autobud.activities.TripsJobsTest.seed;
import static com.melvolor.autobud.activities.TripsJobsTest.settled;
import static com.melvolor.autobud.activities.TripsJobsTest.showTrips;
import static com.melvolor.autobud.activities.TripsJobsTest.signedIn;
import static com.melvolor.autobud.activities.TripsJobsTest.tripsView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the Trips tab: month sections with the server's month totals, and local trips. */
@RunWith(RobolectricTestRunner.class)
public class TripsFragmentTest {

    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.resetApis();
        onAPhoneInSpain();
    }

    @After
    public void tearDown() {
        settled();
        TimeZone.setDefault(MACHINE_ZONE);
    }

    /** Half past midnight on April 1st in Madrid is still March in UTC: the server sums it in April, as the header shows it. */
    @Test
    public void monthsSplitOnThePhonesClockAndTheServerSumsThemSo() {
        server.addUser("Mia", "mia@trips.example.com", "secret1");
        seed("mia@trips.example.com", at(4, 1, 0, 30), 0, "Night Road");
        seed("mia@trips.example.com", at(3, 31, 12, 0), 1, "Day Road");
        View trips = tripsView(showTrips(signedIn("mia@trips.example.com")));

        assertEquals(Arrays.asList("Night Road", "Day Road"), rows(trips));
        String shown = Host.texts(trips);
        assertTrue(shown, shown.contains("April\n2026\n1 trip  \u2022  6.2mi  \u2022  0h10min\n"));
        assertTrue(shown, shown.contains("March\n2026\n1 trip  \u2022  6.8mi  \u2022  0h20min\n"));
    }

    /** When the month totals cannot be had (the server takes no Arabic digits), the trips still show under their months. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void tripsShowWhenTheMonthTotalsCannotBeLoaded() {
        server.addUser("Liv", "liv@trips.example.com", "secret1");
        seed("liv@trips.example.com", at(3, 20, 12, 0), 0, "Lone Road");
        View trips = tripsView(showTrips(signedIn("liv@trips.example.com")));
        assertEquals(Arrays.asList("Lone Road"), rows(trips));
        assertTrue(Host.texts(trips), Host.texts(trips).contains("Lone Road"));
    }

    /** A user with no trips yet sees the empty list's notice, with no loading spinner left over it. */
    @Test
    public void anEmptyListShowsItsNoticeAndNoSpinner() {
        server.addUser("Ned", "ned@trips.example.com", "secret1");
        View trips = tripsView(showTrips(signedIn("ned@trips.example.com")));
        String shown = Host.texts(trips);
        assertTrue(shown, shown.contains(trips.getContext().getString(R.string.empty_trip_list_title)));
        assertFalse(trips.findViewById(R.id.spinner).isShown());
    }

    /** When the server cannot give the list, the trips not uploaded yet still show, newest first. */
    @Test
    public void localTripsShowWhenTheListCannotBeLoaded() {
        server.addUser("Max", "max@trips.example.com", "secret1");
        seed("max@trips.example.com", at(3, 20, 12, 0), 0, "Uploaded Road");
        Activity main = signedIn("max@trips.example.com");
        localTrip("Older Road", at(3, 2, 12, 0), 0);
        localTrip("Newer Road", at(3, 22, 12, 0), 0);
        server.revokeTokens("max@trips.example.com");
        View trips = tripsView(showTrips(main));

        assertEquals(Arrays.asList("Newer Road", "Older Road"), rows(trips));
        String shown = Host.texts(trips);
        assertTrue(shown, shown.contains("Newer Road") && shown.contains(main.getString(R.string.network_error_title)));
    }
}
