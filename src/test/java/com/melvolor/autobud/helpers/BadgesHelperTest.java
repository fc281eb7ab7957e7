/*
 * Tests BadgesHelper.showBadges, the step that compares the stored user's badges with the server
 * user's badges. Users are built from JSON with Gson, and the helper runs on a plain
 * AppCompatActivity. The test then reads back two things: which BadgesDialogFragments were added,
 * and what UserHelper stored afterwards.
 */
package com.melvolor.autobud.helpers;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melvolor.autobud.fragments.BadgesDialogFragment;
import com.melvolor.autobud.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The badge difference that makes the pop-ups when the app learns the server's user. */
@RunWith(RobolectricTestRunner.class)
public class BadgesHelperTest {

    /**
     * Wraps the given badge objects in a "badges" array, so the resulting User has only its badges
     * set.
     */
    private static User user(String badges) {
        return new Gson().fromJson("{\"badges\":[" + badges + "]}", User.class);
    }

    private static List<Integer> popUps(AppCompatActivity activity) {
        // Idles the main looper so that queued fragment work has run before the fragments are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Collects the "badge" int argument of each badge dialog, in the fragment manager's
            // order.
            if (f instanceof BadgesDialogFragment) shown.add(f.getArguments().getInt("badge"));
        }
        return shown;
    }

    @Test
    public void onlyBadgesMissingFromTheStoredUserPopUpUnseenAndTheServerUserIsStored() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        User stored = user("{\"badgeKey\":\"0\",\"wasSeen\":true},{\"badgeKey\":\"6\",\"wasSeen\":false}");
        User fromServer = user("{\"badgeKey\":\"0\",\"wasSeen\":true},{\"badgeKey\":\"6\",\"wasSeen\":false},"
                + "{\"badgeKey\":\"16\",\"wasSeen\":true},{\"badgeKey\":\"9\",\"wasSeen\":true}");
        // The stored user has keys 0 and 6, so only 16 and 9 are new, and they pop up in the
        // server's order.
        BadgesHelper.showBadges(activity, stored, fromServer, 0);
        assertEquals(java.util.Arrays.asList(16, 9), popUps(activity));

        List<User.Badges> kept = UserHelper.getUser(activity).getBadges();
        assertEquals(4, kept.size());
        // The stored copy is the server's four badges. Key 0 stays seen, but 16 and 9 are kept
        // unseen even though the server sent them as seen.
        assertTrue(kept.get(0).wasSeen());
        assertFalse(kept.get(2).wasSeen());
        assertFalse(kept.get(3).wasSeen());

        BadgesHelper.showBadges(activity, UserHelper.getUser(activity), user("{\"badgeKey\":\"16\",\"wasSeen\":true}"), 0);
        // Key 16 is already stored, so nothing is new. The count stays 2 because the earlier
        // dialogs are still in the manager, and the stored user becomes the one-badge server user.
        assertEquals("nothing new, no more pop-ups", 2, popUps(activity).size());
        assertEquals(1, UserHelper.getUser(activity).getBadges().size());
    }
}
