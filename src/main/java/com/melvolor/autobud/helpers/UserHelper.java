package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.melvolor.autobud.activities.StartActivity;
import com.melvolor.autobud.models.User;

/**
 * The signed-in user, kept as plain Gson JSON under "user" in the "userInformation" preferences.
 */
public class UserHelper {

    /**
     * The stored user, or null when nobody is signed in.
     */
    public static User getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInformation", Context.MODE_PRIVATE);
        String userJson = sharedPreferences.getString("user", null);
        if (userJson == null) {
            return null;
        }
        return new Gson().fromJson(userJson, User.class);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserOnSharedPreferences(Context context, User user) {
        SharedPreferences.Editor editor = context.getSharedPreferences("userInformation", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.putString("user", new Gson().toJson(user));
        editor.commit();
    }

    public static boolean isTester(Context context) {
        User user = getUser(context);
        return user != null && user.isTester();
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Forgets the tokens, the stored user and the cached distance units, then opens the welcome
     * screen on a new task.
     */
    @SuppressLint("CommitPrefEdits")
    public static void logoutUser(Context context) {
        context.getSharedPreferences("loginInformation", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("userInformation", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("settingsDistance", Context.MODE_PRIVATE).edit().clear().commit();

        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
