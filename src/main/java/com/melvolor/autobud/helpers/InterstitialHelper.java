/*
 * Keeps two values in private shared preferences. One is an interaction count, and the
 * interstitial ad held by MainActivity is shown when the count reaches ten. The other is a
 * timestamp, used to tell whether the current time is within ten minutes of it.
 */
package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvolor.autobud.activities.MainActivity;

import java.util.Calendar;

public class InterstitialHelper {

    // CONSTANTS
    private static final int INTERACTION_INTERSTITIAL = 10;
    /**
     * In milliseconds.
     */
    private static final int FIRST_TIME_TIMESTAMP = 600000; // 10 Minutes

    @SuppressLint("CommitPrefEdits")
    public static void getInteractionInterstitial(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("interstitialInteraction", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("interactionCount", 0);
        count++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The clear takes effect on commit, so the count put after it is the only key left in this
        // preferences file.
        editor.clear();
        if(count == INTERACTION_INTERSTITIAL) {

            // SHOW INTERSTITIAL
            if(MainActivity.interactionInterstitialAd != null && MainActivity.interactionInterstitialAd.isLoaded()) {
                MainActivity.interactionInterstitialAd.show();
            }

        } else if(count < INTERACTION_INTERSTITIAL){
            // Counts above 10 fall through both branches and commit nothing.
            editor.putInt("interactionCount", count);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    // CHECK THE FIRST SESSION
    @SuppressLint("CommitPrefEdits")
    public static boolean isFirstSession(Context context){
        // Returns true only while a nonzero stored timestamp is at most 600000 ms old. For
        // example, with t stored, a call at t+300000 returns true. A call at t+700000 sets the
        // stored value to 0 and returns false, so later calls return false until a nonzero
        // timestamp is stored again.
        SharedPreferences sharedPreferences = context.getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE);
        long firstTime = sharedPreferences.getLong("firstTimeTimestamp", 0);
        // The current time in epoch milliseconds.
        long searchTime = Calendar.getInstance().getTime().getTime();

        if(firstTime == 0){
            return false;
        } else {
            if(searchTime - firstTime > FIRST_TIME_TIMESTAMP){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.putLong("firstTimeTimestamp", 0);
                editor.commit();
                return false;
            } else {
                return true;
            }
        }
    }
}
