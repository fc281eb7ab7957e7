package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.melvolor.autobud.R;

public class LikesHelper {

    // LIKES DESCRIPTION
    @SuppressLint("StringFormatMatches")
    public static String getLikeDescription(Context context, Boolean aBoolean, int likesRepliesInteger, String[] likesRepliesStringName) {

        // JUST ONE LIKE
        if (likesRepliesInteger == 1) {
            if (aBoolean) {
                return context.getResources().getString(R.string.trip_like_user);
            } else {
                return String.format(context.getResources().getString(R.string.trip_like_one), likesRepliesStringName[0]);
            }
        }

        // JUST TWO LIKES
        if (likesRepliesInteger == 2) {
            if (aBoolean) {
                return String.format(context.getResources().getString(R.string.trip_like_user_and_other), likesRepliesStringName[1]);
            } else {
                return String.format(context.getResources().getString(R.string.trip_like_two), likesRepliesStringName[0], likesRepliesStringName[1]);
            }
        }

        // SEVERAL LIKES
        if (aBoolean) {
            // The count shown excludes one person, e.g. 5 likes gives "you and 4".
            return String.format(context.getResources().getString(R.string.trip_like_user_and_others), likesRepliesInteger - 1);
        } else {
            // Any count other than 1 or 2, including 0, lands here and shows count minus one.
            return String.format(context.getResources().getString(R.string.trip_like_several), likesRepliesStringName[0], likesRepliesInteger - 1);
        }
    }
}
