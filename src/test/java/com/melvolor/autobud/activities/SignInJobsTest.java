/*
 * Robolectric tests that drive the app's sign-in screens against the in-process BackendServer,
 * plus static screen helpers that SocialJobsTest also imports. Each test seeds the server, clicks
 * through real activities and follows each screen they start with Host.next or awaitNext. It then
 * checks the server's records, the stored user and the access token in shared preferences. Before
 * every click that opens a screen, forgetStarted empties the queue of started activities, so the
 * next screen read is the one that click opened. tearDown settles in-flight calls so that a late
 * answer cannot reach the next test.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 6 (routing, sign-up, e-mail and Facebook log-in, password recovery) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.resetApis();
    }

    @After
    public void tearDown() {
        // Screens can fire calls of their own on opening; waiting here keeps their answers from
        // arriving during the next test's setUp or first steps.
        settle();
    }

    // ------------------------------------------------------------------ screen steps shared with the other jobs tests

    /** A launch from the launcher to the welcome: the first one shows the tips, and "Let's go" leaves them. */
    static Activity welcome() {
        Activity onBoarding = Host.launch();
        // The onboarding screen has R.id.button only on the first launch; on later launches it has
        // none and has already started the next screen, which Host.next then returns.
        return onBoarding.findViewById(R.id.button) != null ? click(onBoarding, R.id.button) : Host.next();
    }

    /** Logs in through the welcome and the login screen; returns the main screen. */
    static Activity signIn(String email, String password) {
        Activity login = click(welcome(), R.id.startLoginButton);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        // Waits rather than taking Host.next at once, since the main screen opens only after the
        // server accepts the log-in.
        return clickAndAwait(login, R.id.loginButton);
    }

    static Activity click(Activity activity, int id) {
        // Without this, Host.next could return a screen queued by an earlier step instead of the
        // one this click opens.
        forgetStarted();
        assertTrue(activity.findViewById(id).performClick());
        // Reads the next screen straight away, so this is only for clicks that open a screen
        // synchronously, not after a server answer.
        return Host.next();
    }

    /** Clicks and waits for the screen that the server's answer opens. */
    static Activity clickAndAwait(Activity activity, int id) {
        forgetStarted();
        assertTrue(activity.findViewById(id).performClick());
        return awaitNext();
    }

    /** Drops the screens asked for earlier and not followed (such as the main screen's permission request). */
    static void forgetStarted() {
        // getNextStartedActivity removes one queued intent per call, so the loop runs until the
        // queue is empty; the body has nothing to do.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    static Activity awaitNext() {
        // One-slot array, so the lambda passed to Host.await can hand back the screen it found.
        Activity[] next = new Activity[1];
        assertTrue("no screen opened", Host.await(() -> (next[0] = Host.next()) != null));
        return next[0];
    }

    /**
     * Lets the calls that the screens make by themselves come back, so that none lands in a later step or test:
     * waits until no call has been in flight for a while (OkHttp names its thread after the URL it calls).
     */
    static void settle() {
        int[] quiet = {0};
        // The counter resets to 0 whenever a call is in flight and otherwise grows by one per
        // poll, so the wait ends only after 21 quiet polls in a row. For example, busy, busy, then
        // 21 quiet polls passes; 20 quiet polls then one busy starts again from 0.
        assertTrue(Host.await(() -> (quiet[0] = inFlight() ? 0 : quiet[0] + 1) > 20));
    }

    private static boolean inFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any live thread with this prefix counts as a call in progress, whichever screen or
            // test started it.
            if (thread.getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String texts(Activity activity) {
        // Reads the whole window from the decor view, so dialogs and error lines added to the
        // window are included too.
        return Host.texts(activity.getWindow().getDecorView());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first list in the view tree, as in a popup menu's content; null when none. */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The loop condition is checked before each child, so a plain View ends the search at
        // once. The search is depth-first, so the first list found in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static boolean shows(Activity activity, int stringId) {
        // A substring test on the window's text, using the string as the activity's own resources
        // resolve it.
        return texts(activity).contains(activity.getString(stringId));
    }

    static String token() {
        // The "" default lets tests compare the token with "" when signed out and test isEmpty
        // when signed in.
        return app().getSharedPreferences("loginInformation", Context.MODE_PRIVATE).getString("accessToken", "");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void launchLandsOnTheWelcomeSignedOutAndOnMainSignedIn() {
        server.addUser("Rita", "rita@example.com", "secret1");
        Activity start = welcome();
        assertTrue(start instanceof StartActivity);
        assertTrue(shows(start, R.string.start_login_button) && shows(start, R.string.start_sign_up_button));

        signIn("rita@example.com", "secret1");
        Activity again = Host.launch();
        // A second launch must skip the tips; as a signed-in user it passes through the welcome
        // screen on the way to the main screen.
        assertFalse(shows(again, R.string.l1_lets_go));
        assertTrue(Host.next() instanceof StartActivity);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void signUpWithEmailLandsSignedIn() {
        Activity signUp = click(welcome(), R.id.startSignUpButton);
        type(signUp, R.id.name, "Sam");
        type(signUp, R.id.email, "sam@example.com");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());

        forgetStarted();
        assertTrue(signUp.findViewById(R.id.signUpButton).performClick());
        // Taken right after the click, before the answer arrives, so it is the loading dialog the
        // sign-up shows; it must be closed once the main screen opens.
        Dialog loading = ShadowDialog.getLatestDialog();
        Activity main = awaitNext();
        assertTrue(main instanceof MainActivity);
        assertFalse("the loading dialog stays open", loading.isShowing());
        // Checks the server's stored record, not only the screen change: the name and password
        // must reach the server as typed.
        assertEquals("Sam", server.user("sam@example.com").get("name").getAsString());
        assertTrue(server.checkPassword("sam@example.com", "secret1"));
        assertEquals("sam@example.com", UserHelper.getUser(app()).getEmail());
        assertFalse(token().isEmpty());
    }

    @Test
    public void logInWithEmailRefusesAWrongPasswordAndStoresTheToken() {
        server.addUser("Lea", "lea@example.com", "secret1");
        Activity login = click(welcome(), R.id.startLoginButton);
        type(login, R.id.email, "lea@example.com");
        type(login, R.id.password, "wrong-one");
        login.findViewById(R.id.loginButton).performClick();
        // The error only shows once the server's refusal comes back, so it is polled for instead
        // of checked once.
        assertTrue(Host.await(() -> shows(login, R.string.login_request_error_message_subtitle)));
        // No screen was started, and no token was saved, after the refusal.
        assertNull(Host.next());
        assertEquals("", token());

        type(login, R.id.password, "secret1");
        // The first failed attempt may have queued nothing, but draining keeps awaitNext tied to
        // this click.
        forgetStarted();
        assertTrue(login.findViewById(R.id.loginButton).performClick());
        Dialog loading = ShadowDialog.getLatestDialog();
        Activity main = awaitNext();
        assertTrue(main instanceof MainActivity);
        assertFalse("the loading dialog stays open", loading.isShowing());
        assertFalse(token().isEmpty());
        // The stored user must carry the server's id, showing the log-in reply was saved and not
        // only the typed e-mail.
        assertEquals(server.user("lea@example.com").get("id").getAsLong(), UserHelper.getUser(app()).getId());
    }

    @Test
    public void logInWithFacebookCreatesTheUserOnceAndFindsItLater() {
        Activity main = clickAndAwait(welcome(), R.id.startFacebookButton);
        assertTrue(main instanceof MainActivity);
        User first = UserHelper.getUser(app());
        assertTrue(first.getName(), first.getName().startsWith("Facebook user "));
        assertFalse(token().isEmpty());

        // Lets the main screen's own calls finish before logging out, so none answers into a
        // signed-out app.
        settle();
        forgetStarted();
        UserHelper.logoutUser(main);
        // Logging out opens the welcome screen, which the second Facebook log-in starts from.
        Activity start = Host.next();
        assertNull(UserHelper.getUser(app()));
        assertTrue(clickAndAwait(start, R.id.startFacebookButton) instanceof MainActivity);
        // The same id on the second log-in shows the server found the existing user rather than
        // creating another.
        assertEquals(first.getId(), UserHelper.getUser(app()).getId());
    }

    @Test
    public void recoverAPasswordByMailAndLogInWithTheNewOne() {
        server.addUser("Max", "max@example.com", "secret1");
        Activity email = click(click(welcome(), R.id.startLoginButton), R.id.forgot);
        assertTrue(email instanceof EmailActivity);
        type(email, R.id.email, "nobody@example.com");
        email.findViewById(R.id.loginButton).performClick();
        // An unknown address keeps the user on this screen with the invalid-user message.
        assertTrue(Host.await(() -> shows(email, R.string.recover_password_message_invalid_user_subtitle)));

        type(email, R.id.email, "max@example.com");
        // A known address returns to the login screen, which shows the success message.
        Activity login = clickAndAwait(email, R.id.loginButton);
        assertTrue(login instanceof LoginActivity);
        assertTrue(shows(login, R.string.recover_password_success_message));

        // Uses the link from the newest mail the server sent to Max, as a user would.
        Activity recovery = openLink(lastMailTo("max@example.com"));
        assertTrue(texts(recovery).contains("max@example.com"));
        type(recovery, R.id.password, "better1");
        type(recovery, R.id.confirmPassword, "better1");
        Activity start = clickAndAwait(recovery, R.id.signUpButton);
        assertTrue(start instanceof StartActivity);
        assertTrue(shows(start, R.string.start_password_changed_message));
        assertTrue(server.checkPassword("max@example.com", "better1"));
        assertTrue(signIn("max@example.com", "better1") instanceof MainActivity);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void signUpChecksTheFieldsBeforeAskingTheServer() {
        Activity signUp = click(welcome(), R.id.startSignUpButton);
        type(signUp, R.id.name, "Ivy");
        // An address with no dot after the @ is rejected.
        type(signUp, R.id.email, "ivy@example");
        signUp.findViewById(R.id.email).requestFocus();
        // Moving focus off the e-mail field is what triggers its check; typing alone does not.
        signUp.findViewById(R.id.password).requestFocus();
        assertTrue(shows(signUp, R.string.l1_invalid_email));
        assertFalse(signUp.findViewById(R.id.signUpButton).isEnabled());

        type(signUp, R.id.email, "ivy@example.com");
        // Five characters pass the checks that enable the button but fail the length check made on
        // click; "secret1", with seven characters, passes.
        type(signUp, R.id.password, "short");
        type(signUp, R.id.confirmPassword, "short");
        assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());
        signUp.findViewById(R.id.signUpButton).performClick();
        assertTrue(shows(signUp, R.string.password_limit_error));

        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret2");
        signUp.findViewById(R.id.signUpButton).performClick();
        assertTrue(shows(signUp, R.string.confirm_password_error));
        // Waits 500 ms so that any request sent by mistake would have reached the server before
        // the asserts below.
        Host.idle(500);
        assertNull(server.user("ivy@example.com"));
        assertNull(Host.next());
    }

    /** The server's error body names the field first; the screen picks its message by that name. */
    @Test
    public void signUpShowsTheMessageForTheFieldTheServerRejects() {
        server.addUser("Taken", "taken@example.com", "secret1");
        Activity signUp = click(welcome(), R.id.startSignUpButton);
        type(signUp, R.id.name, "Tom");
        type(signUp, R.id.email, "taken@example.com");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        signUp.findViewById(R.id.signUpButton).performClick();
        assertTrue(Host.await(() -> shows(signUp, R.string.signup_request_error_invalid_user)));

        type(signUp, R.id.email, "tom@example.com");
        // The space in the password makes the server refuse it; the screen maps that field's error
        // to the invalid-characters message.
        type(signUp, R.id.password, "two words");
        type(signUp, R.id.confirmPassword, "two words");
        signUp.findViewById(R.id.signUpButton).performClick();
        assertTrue(Host.await(() -> shows(signUp, R.string.signup_request_error_invalid_chars)));

        // An empty name makes the server refuse the request; the screen then shows the generic
        // server error message.
        type(signUp, R.id.name, "");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        signUp.findViewById(R.id.signUpButton).performClick();
        assertTrue(Host.await(() -> shows(signUp, R.string.server_error_description)));
        assertNull(server.user("tom@example.com"));
        assertNull(Host.next());
    }

    /** The "%s" markers leave the line; the first link covers the terms, the second the privacy policy. */
    @Test
    public void signUpTermsLineLinksTheTermsAndThePrivacyPolicy() {
        Activity signUp = click(welcome(), R.id.startSignUpButton);
        TextView terms = signUp.findViewById(R.id.terms);
        Spanned text = (Spanned) terms.getText();
        // The finished line must contain no leftover format markers.
        assertEquals("By signing up you accept the Terms of Service and the Privacy Policy.", text.toString());

        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The test relies on getSpans returning the links in the order they appear on the line.
        assertEquals(2, links.length);
        assertEquals("Terms of Service", linked(text, links[0]));
        assertEquals("Privacy Policy", linked(text, links[1]));
        // Each link's onClick is called directly with the TextView, the way a tap on the span
        // would call it.
        links[0].onClick(terms);
        Activity termsScreen = Host.next();
        assertTrue(termsScreen instanceof TermsOfServiceActivity);
        assertTrue(shows(termsScreen, R.string.terms_of_service_title));
        links[1].onClick(terms);
        assertTrue(Host.next() instanceof PrivacyPolicyActivity);
    }

    private static String linked(Spanned text, Object span) {
        // The exact characters the span covers, from its start up to its end.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    /** The link's token goes to the server once; short or unconfirmed passwords are never sent. */
    @Test
    public void recoveryLinkSetsAPasswordOnlyOnceAndOnlyAValidOne() {
        // The "+" checks that the address survives the mail link and appears unchanged on the
        // recovery screen.
        server.addUser("Zoe", "zoe+car@example.com", "secret1");
        Activity email = click(click(welcome(), R.id.startLoginButton), R.id.forgot);
        type(email, R.id.email, "zoe+car@example.com");
        clickAndAwait(email, R.id.loginButton);
        String link = lastMailTo("zoe+car@example.com");

        Activity recovery = openLink(link);
        assertTrue(texts(recovery).contains("zoe+car@example.com"));
        // Five characters: refused on the screen, before any request.
        type(recovery, R.id.password, "abc12");
        type(recovery, R.id.confirmPassword, "abc12");
        recovery.findViewById(R.id.signUpButton).performClick();
        assertTrue(shows(recovery, R.string.password_limit_error));
        type(recovery, R.id.password, "abc123");
        // "abc123" meets the length rule, but the confirmation still holds "abc12", so the
        // mismatch message shows next.
        recovery.findViewById(R.id.signUpButton).performClick();
        assertTrue(shows(recovery, R.string.confirm_password_error));
        type(recovery, R.id.confirmPassword, "abc123");
        assertTrue(clickAndAwait(recovery, R.id.signUpButton) instanceof StartActivity);

        // Opening the same link again reuses the token the server has already accepted once.
        Activity again = openLink(link);
        type(again, R.id.password, "other12");
        type(again, R.id.confirmPassword, "other12");
        again.findViewById(R.id.signUpButton).performClick();
        // A full second for an answer that must not come: no screen opens, and the first new
        // password still stands.
        Host.idle(1000);
        assertNull(Host.next());
        assertTrue(server.checkPassword("zoe+car@example.com", "abc123"));
        assertFalse(server.checkPassword("zoe+car@example.com", "other12"));
    }

    private String lastMailTo(String address) {
        List<BackendServer.Mail> outbox = server.outbox();
        // Walks the outbox from its end, so the newest mail to the address wins; after two
        // recovery requests, the second link is returned.
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(address)) return outbox.get(i).link;
        }
        // Fails the test when the server never mailed that address.
        throw new AssertionError("no mail to " + address);
    }

    /** Opens a link the way the system does: the manifest's intent filters pick the screen. */
    private static Activity openLink(String link) {
        // ACTION_VIEW with the BROWSABLE category is what a browser sends for a tapped link, so
        // only activities whose filters accept it match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app().getPackageManager().resolveActivity(view, 0);
        assertNotNull(info);
        // The class name makes the intent explicit, so Host.start opens exactly the activity the
        // package manager picked.
        return Host.start(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }
}
