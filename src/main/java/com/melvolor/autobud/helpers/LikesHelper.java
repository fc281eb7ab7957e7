/*
 * Builds the localised like summary for a trip from the like count, whether the current user is
 * among the likers, and the liker names.
 */
package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.melvolor.autobud.R;

public class LikesHelper {

    // LIKES DESCRIPTION
    @SuppressLint("StringFormatMatches")
    public static String getLikeDescription(Context context, Boolean userLikes, int numLikes, String[] likerNames) {

        // JUST ONE LIKE
        if (numLikes == 1) {
            // userLikes is unboxed here, so a null value throws NullPointerException. With one
            // like, likerNames[0] is read only when the user is not the liker.
            if (userLikes) {
                return context.getResources().getString(R.string.trip_like_user);
            } else {
                return String.format(context.getResources().getString(R.string.trip_like_one), likerNames[0]);
            }
        }

        // JUST TWO LIKES
        if (numLikes == 2) {
            // With two likes, the user case reads only likerNames[1], and the other case reads
            // indexes 0 and 1.
            if (userLikes) {
                return String.format(context.getResources().getString(R.string.trip_like_user_and_other), likerNames[1]);
            } else {
                return String.format(context.getResources().getString(R.string.trip_like_two), likerNames[0], likerNames[1]);
            }
        }

        // SEVERAL LIKES
        if (userLikes) {
            // Any count other than 1 or 2, zero included, ends up here, and the number shown
            // leaves out one liker. For example, 5 likes shows 4, together with likerNames[0] when
            // the user is not among them.
            return String.format(context.getResources().getString(R.string.trip_like_user_and_others), numLikes - 1);
        } else {
            return String.format(context.getResources().getString(R.string.trip_like_several), likerNames[0], numLikes - 1);
        }
    }
}
