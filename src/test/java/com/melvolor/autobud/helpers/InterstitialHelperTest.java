/*
 * Tests InterstitialHelper's two ad rules. isFirstSession reads the first-launch timestamp
 * preference, which the test writes directly. getInteractionInterstitial counts calls in the
 * "interstitialInteraction" preference and shows MainActivity's static interstitial on the tenth
 * call. The test swaps its own ad into that static field and restores the previous one after each
 * test, so other tests keep theirs.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.melvolor.autobud.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad rules of the first session and of the interstitial on every tenth tab shown. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final InterstitialAd before = MainActivity.interactionInterstitialAd;

    @After
    public void tearDown() {
        MainActivity.interactionInterstitialAd = before;
    }

    /**
     * Stores the first-launch time as now minus the given minutes, in the same preference name and
     * key that isFirstSession reads.
     */
    private void firstLaunchMinutesAgo(long minutes) {
        app.getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE).edit()
                .putLong("firstTimeTimestamp", System.currentTimeMillis() - minutes * 60 * 1000).commit();
    }

    @Test
    public void theFirstSessionIsTheTenMinutesAfterTheFirstLaunch() {
        // With no timestamp stored, it is not a first session.
        assertFalse("no launch recorded", InterstitialHelper.isFirstSession(app));
        firstLaunchMinutesAgo(9);
        assertTrue(InterstitialHelper.isFirstSession(app));
        firstLaunchMinutesAgo(11);
        assertFalse(InterstitialHelper.isFirstSession(app));
        // Once ten minutes have passed, the stored timestamp is found overwritten with 0.
        assertEquals(0, app.getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE).getLong("firstTimeTimestamp", -1));
    }

    @Test
    public void theInteractionAdShowsOnTheTenthTabOnceItHasLoaded() {
        // A one-element array lets the anonymous listener increment the count.
        final int[] closed = {0};
        final SharedPreferences count = app.getSharedPreferences("interstitialInteraction", Context.MODE_PRIVATE);
        InterstitialAd ad = new InterstitialAd(app);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                // The test's listener resets the counter on close, so counting starts again from
                // zero.
                count.edit().putInt("interactionCount", 0).commit();
            }
        });
        MainActivity.interactionInterstitialAd = ad;
        for (int i = 0; i < 10; i++) InterstitialHelper.getInteractionInterstitial(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not loaded: no ad, and the tenth tab comes again", 0, closed[0]);
        // With no loaded ad, ten calls leave the count at 9, so the next call is again the tenth.
        assertEquals(9, count.getInt("interactionCount", -1));

        ad.loadAd(UserHelper.getAdRequest());
        // Once the ad has loaded, this tenth call shows it, and onAdClosed has run by the time the
        // looper is idled.
        InterstitialHelper.getInteractionInterstitial(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
        for (int i = 0; i < 9; i++) InterstitialHelper.getInteractionInterstitial(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
        // Nine more calls after the reset reach 9 again without a second ad.
        assertEquals(9, count.getInt("interactionCount", -1));
    }
}
