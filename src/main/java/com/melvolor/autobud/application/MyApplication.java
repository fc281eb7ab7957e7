package com.melvolor.autobud.application;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.melvolor.autobud.helpers.ConnectionListener;
import com.orm.SugarContext;

/**
 * Sets up the local database for the whole process and tells the screens whether they are coming
 * back from the background. Screens call setOnPause in onPause and setOnResume in onResume; a
 * resume more than BACKGROUND_TIME ms after the last pause counts as a return from the
 * background, which getFromBackground reports in the following onPostResume.
 */
public class MyApplication extends Application {

    private static final long BACKGROUND_TIME = 2000;

    private boolean paused = false;
    private long pauseTime;
    private boolean fromBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        // The system tells only receivers registered at run time about network changes (API 24 on).
        registerReceiver(new ConnectionListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setOnPause() {
        paused = true;
        pauseTime = SystemClock.elapsedRealtime();
    }

    public void setOnResume() {
        // Moving from one screen to the next pauses and resumes within a moment, which is not a
        // return from the background.
        fromBackground = paused && SystemClock.elapsedRealtime() - pauseTime > BACKGROUND_TIME;
        paused = false;
    }

    public boolean getFromBackground() {
        return fromBackground;
    }
}
