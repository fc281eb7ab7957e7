/*
 * Checks under Robolectric that the first launch shows the onboarding tips and that its button
 * leads to the welcome screen. It also checks that a later launch skips the tips and hands
 * straight over to that screen.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;

import com.melvolor.autobud.Host;
import com.melvolor.autobud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    @Before
    public void setUp() {
        // Sets up the test backend before each test; the returned server is not needed here.
        Host.server();
    }

    @Test
    public void firstLaunchShowsTipsThenLetsGoLeadsToWelcomeAndLaterLaunchesSkipTips() {
        Activity onboarding = Host.launch();
        assertTrue(onboarding instanceof OnBoardingActivity);
        String texts = Host.texts(onboarding.getWindow().getDecorView());
        assertTrue(texts, texts.contains(onboarding.getString(R.string.onboarding_first_tip_title)));
        // Nothing has been started yet, so the tips screen stays until its button is pressed.
        assertNull(Host.next());

        onboarding.findViewById(R.id.button).performClick();
        Activity start = Host.next();
        assertEquals(StartActivity.class, start.getClass());
        texts = Host.texts(start.getWindow().getDecorView());
        assertTrue(texts, texts.contains(start.getString(R.string.start_welcome_title)));

        // This launch comes after onboarding was completed, so the launcher screen must hand off
        // without building its pager.
        Activity later = Host.launch();
        assertNull(later.findViewById(R.id.pager));
        assertTrue("the empty onboarding screen stays behind the welcome", later.isFinishing());
        // The welcome screen is the activity that the finishing launch screen started.
        assertEquals(StartActivity.class, Host.next().getClass());
    }
}
