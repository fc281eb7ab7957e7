package com.melvolor.autobud.helpers;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LikesHelperTest {

    /** The likes line names me first when I like the trip, then up to one more liker, then counts the others. */
    @Test
    public void likeLineNamesTheViewerAndCountsTheOthers() {
        Context context = RuntimeEnvironment.getApplication();
        String[] one = {"Ann", null}, two = {"Ann", "Cal"};
        assertEquals("#You# like this trip", LikesHelper.getLikeDescription(context, true, 1, one));
        assertEquals("#Ann# likes this trip", LikesHelper.getLikeDescription(context, false, 1, one));
        assertEquals("#You# and #Cal# like this trip", LikesHelper.getLikeDescription(context, true, 2, two));
        assertEquals("#Ann# and #Cal# like this trip", LikesHelper.getLikeDescription(context, false, 2, two));
        assertEquals("#You# and #4 others# like this trip", LikesHelper.getLikeDescription(context, true, 5, two));
        assertEquals("#Ann# and #4 others# like this trip", LikesHelper.getLikeDescription(context, false, 5, two));
    }

    /** The detail shows the line with its # marks gone, also when the likers' names bring marks of their own (three runs). */
    @Test
    public void likeLineLosesItsMarksOnTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Team 1 and Team 2 like this trip", StringHelper.getFormattedMessage(context,
                LikesHelper.getLikeDescription(context, false, 2, new String[] {"Team #1", "Team #2"}), "fonts/AhmetAltun-HalisR-Medium.otf", -1).toString());
    }
}
