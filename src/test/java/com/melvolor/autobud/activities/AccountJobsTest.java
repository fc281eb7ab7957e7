/*
 * Drives the account screens end to end. Each test adds a fresh user to the one server kept for
 * the JVM, signs in, opens Settings from the home tab, presses buttons and dialog buttons, and
 * then checks both the screen and what the server or the app's storage holds. The server outlives
 * the tests, so each test uses its own e-mail address. setUp clears the API singletons before any
 * activity starts, so no test reaches a previous test's application.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

import static com.melvolor.autobud.activities.SignInJobsTest.app;
import static com.melvolor.autobud.activities.SignInJobsTest.awaitNext;
import static com.melvolor.autobud.activities.SignInJobsTest.click;
import static com.melvolor.autobud.activities.SignInJobsTest.forgetStarted;
import static com.melvolor.autobud.activities.SignInJobsTest.settle;
import static com.melvolor.autobud.activities.SignInJobsTest.shows;
import static com.melvolor.autobud.activities.SignInJobsTest.signIn;
import static com.melvolor.autobud.activities.SignInJobsTest.texts;
import static com.melvolor.autobud.activities.SignInJobsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8 and 49 to 51: log out, delete the account, and the terms, privacy policy and version screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private BackendServer server;

    @Before
    public void setUp() {
        // Fetched first, so the URL properties exist before the app is launched.
        server = Host.server();
        Host.resetApis();
    }

    @After
    public void tearDown() {
        settle();
    }

    /** Signs a new user in and opens Settings from the home tab. */
    private Activity settings(String email) {
        // The password must match the one signIn is given below.
        server.addUser("Kim", email, "secret1");
        Activity main = signIn(email, "secret1");
        settle();
        // click returns the activity that the click opened; any other screen fails the check
        // below.
        Activity settings = click(main, R.id.settings);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** Presses the button of the dialog on screen and returns the screen that it opens, if any. */
    private static Activity confirm(int button) {
        // Earlier started activities are dropped first, so awaitNext reports only a screen opened
        // by this press.
        forgetStarted();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return awaitNext();
    }

    private static String dialogText() {
        // Runs the looper so the dialog is laid out and shown before its texts are collected.
        Host.idle(100);
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Signed out means the start screen offers its login button, the stored token is the empty
     * string and no user is kept.
     */
    private static void assertSignedOutAtWelcome(Activity start) {
        assertTrue(start instanceof StartActivity);
        assertTrue(shows(start, R.string.start_login_button));
        assertEquals("", token());
        assertNull(UserHelper.getUser(app()));
    }

    @Test
    public void logOutFromSettings() {
        Activity settings = settings("kim@example.com");
        click(settings, R.id.logoutButton);
        // The dialog asks first; the user is not signed out until its positive button is pressed.
        assertTrue(dialogText().contains(settings.getString(R.string.logout_alert_description)));
        assertSignedOutAtWelcome(confirm(DialogInterface.BUTTON_POSITIVE));
        // Logging out leaves the account on the server, unlike the deletion test below, where
        // server.user returns null.
        assertNotNull(server.user("kim@example.com"));
    }

    /** A 401 from the server logs out where CustomCallback does it, e.g. on the garage screen. */
    @Test
    public void refusedSessionLogsOutFromTheGarage() {
        Activity settings = settings("kay@example.com");
        // Revoking on the server leaves the app's stored token in place, so the garage screen's
        // next request is refused with 401.
        server.revokeTokens("kay@example.com");
        Activity garage = click(settings, R.id.garage);
        assertTrue(garage instanceof MyGarageActivity);
        assertSignedOutAtWelcome(awaitNext());
    }

    @Test
    public void deleteTheAccountFromTheAccountScreen() {
        Activity account = click(settings("del@example.com"), R.id.type);
        assertTrue(account instanceof AccountActivity);
        assertTrue(texts(account).contains("Kim"));
        click(account, R.id.deleteButton);
        assertTrue(dialogText().contains(account.getString(R.string.delete_account_description)));
        assertSignedOutAtWelcome(confirm(DialogInterface.BUTTON_POSITIVE));
        assertNull(server.user("del@example.com"));
    }

    @Test
    public void termsOfServiceOpenFromSettings() {
        Activity terms = click(settings("tos@example.com"), R.id.termsOfService);
        assertTrue(terms instanceof TermsOfServiceActivity);
        // The first 40 characters of the terms text are enough to show that the terms are on
        // screen.
        assertTrue(texts(terms).contains(terms.getString(R.string.terms_of_service_text).substring(0, 40)));
    }

    @Test
    public void privacyPolicyIsDownloadedAndShownFormatted() {
        Activity policy = click(settings("pp@example.com"), R.id.privacyPolicy);
        assertTrue(policy instanceof PrivacyPolicyActivity);
        WebView page = policy.findViewById(R.id.markdownView);
        // The page is filled only after the download from the privacy URL finishes; await runs the
        // looper for up to ten seconds.
        assertTrue(Host.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The downloaded Markdown has been turned into HTML: a first-level heading and a list item
        // with bold text.
        assertTrue(html, html.contains("<h1>Privacy policy</h1>"));
        assertTrue(html, html.contains("<li><strong>Account</strong>: your name"));
    }

    @Test
    public void versionScreenShowsTheAppVersion() {
        Activity settings = settings("ver@example.com");
        // The version name and version code are shown together in Settings, as name(code).
        assertEquals("1.0(1)", ((TextView) settings.findViewById(R.id.versionInformation)).getText().toString());
        Activity version = click(settings, R.id.version);
        assertTrue(version instanceof VersionActivity);
        assertTrue(texts(version).contains("Version 1.0"));
    }
}
