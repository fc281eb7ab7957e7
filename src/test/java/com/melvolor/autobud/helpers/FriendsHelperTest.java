/*
 * Walks FriendsHelper over each relationship state, checking the button label it gives and the
 * state a press leads to. It also checks that out-of-range states give no label and -1.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;

import com.melvolor.autobud.models.StatusConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The relationship states behind every follow button: what each shows and where its press leads. */
@RunWith(RobolectricTestRunner.class)
public class FriendsHelperTest {

    @Test
    public void eachStateShowsItsButtonAndItsPressLeadsToTheNextState() {
        Context context = RuntimeEnvironment.getApplication();
        // status: 0 request received, 1 received and ignored, 2 following, 3 none, 4 request sent
        String[] labels = {"Accept", "Follow", "Following", "Follow", "Cancel"};
        // For example, state 4 (request sent) shows "Cancel", and pressing it leads to 3 (none).
        int[] next = {2, 2, 3, 0, 3};
        for (int status = 0; status < 5; status++) {
            StatusConfiguration button = FriendsHelper.getFriendStatusConfigurations(status, context);
            assertEquals("label of " + status, labels[status], button.getButtonName());
            assertEquals("after " + status, next[status], FriendsHelper.getNewStatus(status));
        }
    }

    @Test
    public void anUnknownStateHasNoButtonAndNoNextState() {
        // State 5 still returns a configuration, but one whose button name is null. getNewStatus
        // gives -1 on both sides of the 0 to 4 range.
        assertNull(FriendsHelper.getFriendStatusConfigurations(5, RuntimeEnvironment.getApplication()).getButtonName());
        assertEquals(-1, FriendsHelper.getNewStatus(-1));
        assertEquals(-1, FriendsHelper.getNewStatus(5));
    }
}
