/*
 * Runs the live-trip screen: it asks TripsService to start a trip, then listens for the service's
 * broadcasts and updates elapsed time, speed, distance, signal accuracy and hard-driving alerts as
 * they arrive. The broadcast receiver is registered in onResume and unregistered in onPause, so
 * onResume also catches up on state that may have changed while paused, such as a trip that began
 * while the start dialog was up. Three value widgets rotate through one main and two secondary
 * slots on each tap. The rotation count is saved in the user's settings and replayed in onCreate.
 * A three-page pager shows chart fragments, and hint overlays stay visible until a tap records in
 * shared preferences that they were seen.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.fragments.AccelEventFragment;
import com.melvolor.autobud.fragments.BrakeEventFragment;
import com.melvolor.autobud.fragments.DrivingElevationChartFragment;
import com.melvolor.autobud.fragments.DrivingEventsChartFragment;
import com.melvolor.autobud.fragments.DrivingMainChartFragment;
import com.melvolor.autobud.fragments.StartTripDialogFragment;
import com.melvolor.autobud.fragments.TurnEventFragment;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.services.TripsService;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DrivingActivity extends GlobalInformationActivity {


    /**
     * Page count for the chart pager; getCount returns it, so getItem is only asked for positions
     * 0 to 2.
     */
    private static final int NUM_PAGES = 3;
    private User user;
    private GlobalInformationActivity activity;
    private TextToSpeech textToSpeech;
    /**
     * dialog is the start-trip prompt shown when no trip is running. The other three hold the
     * latest alert dialog of each kind, so a new alert can close the previous one of the same kind
     * first.
     */
    private DialogFragment dialog, accelDialog, turnDialog, brakeDialog;
    private DrivingReceiver receiver;
    private RelativeLayout travelTimeLayout, travelSpeedLayout, travelDistanceLayout;
    private TextView travelTime, travelSpeed, travelDistance;
    private RelativeLayout main;
    private RelativeLayout firstSecondary;
    private RelativeLayout secondSecondary;
    private LinearLayout drivingDetailsLayout;
    /**
     * Number of rotations applied to the value widgets, kept in the range 0 to 2. Three rotations
     * bring the layout back to where it started.
     */
    private int updateOption;
    /**
     * Cached copy of the "firstTimeDriving" preference. onCreate reads it before any click
     * listener can run, so saveFirstTime never sees it unset.
     */
    private Boolean firstTime;
    /**
     * Pager positions matched in ScreenSlidePagerAdapter.getItem.
     */
    private static final int DRIVING_CHART = 0;
    private static final int ALTITUDE_CHART = 1;
    private static final int EVENTS = 2;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Wraps the base context with Calligraphy so that inflated text views get the font path
     * configured in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Builds the screen and starts trip tracking. The widget rotation at the end relies on the
     * layout fields being assigned first, because changeContentOfLayouts reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving);

        setShowBadges(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sets the app-wide default font that the Calligraphy context wrapper applies.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        activity = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        user = UserHelper.getUser(this);
        // The speech engine starts asynchronously, and the language is chosen only once onInit
        // reports that it is ready.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    // The default locale is used only when its language and country are both
                    // available. Any weaker match, such as language-only, falls back to English.
                    if (textToSpeech.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        textToSpeech.setLanguage(Locale.ENGLISH);
                    }
                }
            }
        });

        // Keeps the display awake for the whole drive while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        CircleImageView profilePhoto = (CircleImageView) findViewById(R.id.profilePhoto);
        if (user != null && user.getPhotoToShow() != null && !user.getPhotoToShow().equals("")) {
            Picasso.with(this).load(user.getPhotoToShow()).into(profilePhoto);
        }
        TextView userName = (TextView) findViewById(R.id.userName);
        userName.setText(user.getName());
        TextView userClass = (TextView) findViewById(R.id.userClass);
        String[] ranksArray = BadgesHelper.getRanksTitlesArray(this);
        // The user's rank is stored as a numeric string and used as an index into the rank titles,
        // so "2" picks the third title.
        userClass.setText(ranksArray[Integer.parseInt(user.getRank())]);

        Button finishTripButton = (Button) findViewById(R.id.finishTripButton);
        finishTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stop event is logged on every tap, but the finish screen opens only when a
                // current trip exists.
                mFirebaseAnalytics.logEvent("manual_stop_trip", null);
                Trip trip = TripsHelper.getCurrentTrip();
                if(trip!=null)
                {
                    Intent intent = new Intent(activity, FinishTripActivity.class);
                    startActivity(intent);

                }
            }
        });

        // The startTrip extra tells TripsService to begin recording. From then on the service
        // reports progress through the broadcasts that DrivingReceiver handles.
        Intent in = new Intent(this, TripsService.class);
        in.putExtra("startTrip", true);
        startService(in);

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // A limit of 3 with only 3 pages keeps every chart fragment alive, so the state adapter
        // never destroys one while the user swipes.
        mPager.setOffscreenPageLimit(NUM_PAGES);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        titleIndicator.setViewPager(mPager);


        travelTimeLayout = (RelativeLayout) findViewById(R.id.travelTimeLayout);
        travelSpeedLayout = (RelativeLayout) findViewById(R.id.travelSpeedLayout);
        travelDistanceLayout = (RelativeLayout) findViewById(R.id.travelDistanceLayout);
        travelTime = (TextView) findViewById(R.id.travelTime);
        travelSpeed = (TextView) findViewById(R.id.travelSpeed);
        travelDistance = (TextView) findViewById(R.id.travelDistance);
        main = (RelativeLayout) findViewById(R.id.mainLayout);
        firstSecondary = (RelativeLayout) findViewById(R.id.firstSecondaryLayout);
        secondSecondary = (RelativeLayout) findViewById(R.id.secondSecondaryLayout);
        drivingDetailsLayout = (LinearLayout) findViewById(R.id.drivingDetailsLayout);
        // Attaches the tap handler that rotates widgets and saves the new position.
        onClickDrivingDetailsLayout();

        // The preference is read here so saveFirstTime has a value even if the hint overlays are
        // never shown.
        Trip trip = TripsHelper.getRunningTrip();
        SharedPreferences prefs = this.getSharedPreferences("firstTimeDriving", Context.MODE_PRIVATE);
        firstTime = prefs.getBoolean("firstTimeDriving", true);
        // With no running trip, the user is asked to start one. The dialog is closed later by
        // NEW_TRIP or onResume. With a running trip, the current values and hints are shown at
        // once.
        if (trip == null) {

            dialog = new StartTripDialogFragment();
            dialog.show(getFragmentManager(), "");
        } else {
            setItemsFromTrip();
            firstTime();

        }
        // Rotate the widgets until they reach the saved position
        updateOption = user.getSettings().drivingWidgetPosition;
        // Replays the saved rotation. For example, a saved position of 2 calls
        // changeContentOfLayouts twice, which places the widgets as the user last left them.
        for (int i = 0; i < updateOption; i++) {
            changeContentOfLayouts();
        }

    }

    /**
     * Releases the speech engine created in onCreate.
     */
    @Override
    public void onDestroy() {
        textToSpeech.shutdown();
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for every progress, alert and lifecycle broadcast that DrivingReceiver handles.
        // A new receiver is made each time because onPause unregisters the previous one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.NEW_SAMPLE");
        intentFilter.addAction("com.sentilant.autobud.TICK");
        intentFilter.addAction("com.sentilant.autobud.NEW_SPEED");
        intentFilter.addAction("com.sentilant.autobud.NEW_DISTANCE");
        intentFilter.addAction("com.sentilant.autobud.NEW_ACCEL_EVENT");
        intentFilter.addAction("com.sentilant.autobud.NEW_TURN_EVENT");
        intentFilter.addAction("com.sentilant.autobud.NEW_BRAKE_EVENT");
        intentFilter.addAction("com.sentilant.autobud.NEW_TRIP");
        intentFilter.addAction("com.sentilant.autobud.NEW_ACCURACY");
        intentFilter.addAction("com.sentilant.autobud.TRIP_STOPPED");
        receiver = new DrivingReceiver();
        registerReceiver(receiver, intentFilter);

        // Broadcasts sent while paused are missed, so a trip that started in the meantime is
        // detected here. The start dialog is then closed and the hints are shown, just as the
        // NEW_TRIP case does. Dismiss errors are swallowed because the dialog may already be gone.
        if (TripsHelper.getRunningTrip() != null) {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                    firstTime();
                } catch (IllegalStateException | NullPointerException e) {

                }

            }

        }
        // Alert dialogs left from before the pause are cleared so stale alerts do not reappear on
        // return.
        if (accelDialog != null) {
            try {
                accelDialog.dismiss();
            } catch (IllegalStateException | NullPointerException e) {

            }
        }
        if (turnDialog != null) {
            try {
                turnDialog.dismiss();
            } catch (IllegalStateException | NullPointerException e) {

            }
        }
        if (brakeDialog != null) {
            try {
                brakeDialog.dismiss();
            } catch (IllegalStateException | NullPointerException e) {

            }
        }

    }

    /**
     * Pairs with the registration in onResume, so no updates reach this screen while it is not in
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);

    }


    /**
     * Speaks and/or shows the hard-acceleration alert, depending on the user's alert settings.
     * QUEUE_FLUSH cuts off any speech in progress, so the newest alert is heard at once.
     */
    private void showAccelEvent() {
        if (TripsHelper.userHasSoundAlerts(this)) {
            // From API 21 the four-argument speak is used, with no params and no utterance id.
            // Older versions use the three-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(getResources().getString(R.string.hard_accel_tts), TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                textToSpeech.speak(getResources().getString(R.string.hard_accel_tts), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        if (TripsHelper.userHasVisualAlerts(this)) {
            // Closes any previous acceleration dialog so only one is shown. The new one closes
            // itself after five seconds through setDismissDialog.
            if (accelDialog != null) {
                try {
                    accelDialog.dismiss();
                } catch (IllegalStateException | NullPointerException e) {

                }
            }
            accelDialog = new AccelEventFragment();
            accelDialog.show(getFragmentManager(), "");
            setDismissDialog(accelDialog);
        }
    }


    /**
     * Same flow as showAccelEvent, using the hard-turn phrase and its own dialog slot.
     */
    private void showTurnEvent() {
        if (TripsHelper.userHasSoundAlerts(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(getResources().getString(R.string.hard_turn_tts), TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                textToSpeech.speak(getResources().getString(R.string.hard_turn_tts), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        if (TripsHelper.userHasVisualAlerts(this)) {
            if (turnDialog != null) {
                try {
                    turnDialog.dismiss();
                } catch (IllegalStateException | NullPointerException e) {

                }
            }
            turnDialog = new TurnEventFragment();
            turnDialog.show(getFragmentManager(), "");
            setDismissDialog(turnDialog);
        }
    }

    /**
     * Same flow as showAccelEvent, using the hard-brake phrase and its own dialog slot.
     */
    private void showBrakeEvent() {
        if (TripsHelper.userHasSoundAlerts(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(getResources().getString(R.string.hard_brake_tts), TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                textToSpeech.speak(getResources().getString(R.string.hard_brake_tts), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        if (TripsHelper.userHasVisualAlerts(this)) {
            if (brakeDialog != null) {
                try {
                    brakeDialog.dismiss();
                } catch (IllegalStateException | NullPointerException e) {

                }
            }
            brakeDialog = new BrakeEventFragment();
            brakeDialog.show(getFragmentManager(), "");
            setDismissDialog(brakeDialog);
        }
    }

    /**
     * Closes the given dialog after 5000 ms. The Handler posts to the looper of the calling
     * thread, which is the main thread for the receiver callbacks that lead here.
     */
    private void setDismissDialog(final DialogFragment dialog) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dialog != null) {
                    // The dialog is skipped if the user already closed it or the activity has
                    // paused. Dismissing a fragment that is not in that state can throw.
                    if (dialog.isAdded() && dialog.isResumed()) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalStateException | NullPointerException e) {

                        }
                    }
                }

            }
        }, 5000);
    }

    /**
     * Fills distance and elapsed time from the running trip. Speed and accuracy are left alone
     * until their broadcasts arrive.
     */
    private void setItemsFromTrip() {
        Trip trip = TripsHelper.getRunningTrip();
        if (trip != null) {
            setDistance(trip.getDistanceKm());
            setTime(trip.getTravelTime());

        }
    }

    /**
     * Formats seconds as HH:MM:SS. For 3725 s: seconds 3725 % 60 = 5, minutes 62 % 60 = 2, hours
     * 1, giving "01:02:05". Hours are taken modulo 24, so 90000 s (25 h) shows "01:00:00".
     */
    private void setTime(long travelTime) {
        int seconds = (int) (travelTime % 60);
        int minutes = (int) ((travelTime / 60) % 60);
        int hours = (int) ((travelTime / 3600) % 24);

        String timeString = String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);


        TextView time = ((TextView) activity.findViewById(R.id.travelTime));
        time.setText(timeString);
    }

    /**
     * The conversion and formatting to the user's units is left to UserUnitsHelper.
     */
    private void setSpeed(Double speed) {

        ((TextView) activity.findViewById(R.id.travelSpeed)).setText(UserUnitsHelper.getSpeed(this, speed));
    }

    /**
     * Converts the kilometre value to the user's units and shows it with two decimals.
     */
    private void setDistance(Double distance) {
        ((TextView) activity.findViewById(R.id.travelDistance)).setText(UserUnitsHelper.getDistanceWithUnitsWithTwoDecimal(this, distance));

    }

    // accuracy: 0 = weak, 1 = regular, 2 = good
    private void setAccuracy(int accuracy) {
        // Any value other than 0, 1 or 2 leaves the icon and text unchanged. Because the broadcast
        // default is 0, a missing extra shows "weak".
        ImageView accuracy_image = ((ImageView) activity.findViewById(R.id.accuracyImage));
        TextView accuracy_text = ((TextView) activity.findViewById(R.id.accuracy));
        if (accuracy == 0) {

            accuracy_image.setBackgroundResource(R.drawable.ic_weaksignal);
            accuracy_image.setVisibility(View.VISIBLE);
            accuracy_text.setText(getResources().getString(R.string.weak));
        } else if (accuracy == 1) {
            accuracy_image.setBackgroundResource(R.drawable.ic_regularsignal);
            accuracy_image.setVisibility(View.VISIBLE);
            accuracy_text.setText(getResources().getString(R.string.regular));
        } else if (accuracy == 2) {
            accuracy_image.setBackgroundResource(R.drawable.ic_goodsignal);
            accuracy_image.setVisibility(View.VISIBLE);
            accuracy_text.setText(getResources().getString(R.string.good));
        }
    }


    /**
     * Each tap hides the hints, rotates the widgets, advances the position modulo 3 (0→1→2→0) and
     * sends the new position to the server.
     */
    private void onClickDrivingDetailsLayout() {
        drivingDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFirstTime();
                changeContentOfLayouts();
                // The position has to wrap at 3 because onCreate replays it as that many
                // rotations, and three rotations are the identity.
                updateOption++;
                if (updateOption > 2) {
                    updateOption = 0;
                }
                // The in-memory user is updated before the request, so the screen keeps the new
                // position even if the request fails. Only a successful reply also saves it
                // locally.
                Settings userSettings = user.getSettings();
                userSettings.setDrivingWidgetPosition(updateOption);
                UsersApi instance = UsersApi.getInstance(DrivingActivity.this);
                user.setSettings(userSettings);
                instance.editUserSettings(DrivingActivity.this, user, new ResponseHandler<PostEditUserResponse>() {
                    @Override
                    public void handleSuccess(Response<PostEditUserResponse> response) {
                        @SuppressLint("CommitPrefEdits") SharedPreferences userPrefs = getSharedPreferences("userInformation", MODE_PRIVATE);
                        SharedPreferences.Editor userEdit = userPrefs.edit();
                        // clear() removes every key in the "userInformation" file before the user
                        // JSON is written back, so that file ends up holding only the "user"
                        // entry.
                        userEdit.clear();
                        Gson gson = new Gson();
                        String jsonUser = gson.toJson(user);
                        userEdit.putString("user", jsonUser);
                        userEdit.commit();
                    }

                    @Override
                    public void handleInSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }
                });

            }


        });
    }

    // Moves the main widget to the first secondary slot, the first secondary to the second,
    // and the second secondary to the main slot, resizing the values accordingly
    private void changeContentOfLayouts() {
        // Rotates the three widgets one step: main moves to the first secondary slot, the first
        // secondary moves to the second, and the second secondary moves to main. Each moved value
        // is resized for its new slot.
        final List<View> firstList = new ArrayList<>();
        final List<View> secondList = new ArrayList<>();
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) travelTime.getLayoutParams();
        RelativeLayout.LayoutParams speedParams = (RelativeLayout.LayoutParams) travelSpeed.getLayoutParams();
        RelativeLayout.LayoutParams distanceParams = (RelativeLayout.LayoutParams) travelDistance.getLayoutParams();
        // Views are detached before being re-added because a view can have only one parent. Adding
        // a view that is still attached throws IllegalStateException.
        for (int j = 0; j < main.getChildCount(); j++) {
            firstList.add(main.getChildAt(j));
            main.removeView(main.getChildAt(j));
        }
        for (int i = 0; i < secondSecondary.getChildCount(); i++) {
            secondList.add(secondSecondary.getChildAt(i));
            secondSecondary.removeView(secondSecondary.getChildAt(i));
        }
        // This runs only after secondSecondary has been emptied and its views saved. Otherwise the
        // views moved in here would be picked up again as second-slot content.
        for (int k = 0; k < firstSecondary.getChildCount(); k++) {
            View view = firstSecondary.getChildAt(k);
            firstSecondary.removeView(firstSecondary.getChildAt(k));
            secondSecondary.addView(view);
        }

        // Views that left main get the smaller secondary text size and margins, then are placed in
        // the first secondary slot.
        for (int i = 0; i < firstList.size(); i++) {
            int margintop = (int) this.getResources().getDimension(R.dimen.driving_info_sec_info_margin_top);
            int marginleft = (int) this.getResources().getDimension(R.dimen.driving_info_sec_info_margin_left);
            if (firstList.get(i).getId() == travelTimeLayout.getId()) {
                timeParams.setMargins(marginleft, margintop, 0, 0);
                travelTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_sec_info_size));
                travelTime.setLayoutParams(timeParams);
            } else if (firstList.get(i).getId() == travelSpeedLayout.getId()) {
                speedParams.setMargins(marginleft, margintop, 0, 0);
                travelSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_sec_info_size));
                travelSpeed.setLayoutParams(speedParams);
            }
            if (firstList.get(i).getId() == travelDistanceLayout.getId()) {
                distanceParams.setMargins(marginleft, margintop, 0, 0);
                travelDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_sec_info_size));
                travelDistance.setLayoutParams(distanceParams);

            }
            firstSecondary.addView(firstList.get(i));
        }

        // Views that left the second secondary slot get the main text size and margins, then
        // become the main widget.
        for (int j = 0; j < secondList.size(); j++) {
            int margintop = (int) this.getResources().getDimension(R.dimen.driving_info_main_value_margin_top);
            int marginleft = (int) this.getResources().getDimension(R.dimen.driving_info_main_value_margin_left);
            if (secondList.get(j).getId() == travelTimeLayout.getId()) {
                timeParams.setMargins(marginleft, margintop, 0, 0);
                travelTime.setLayoutParams(timeParams);
                travelTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_main_value_size));
            } else if (secondList.get(j).getId() == travelSpeedLayout.getId()) {
                speedParams.setMargins(marginleft, margintop, 0, 0);
                travelSpeed.setLayoutParams(speedParams);
                travelSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_main_value_size));
            }
            if (secondList.get(j).getId() == travelDistanceLayout.getId()) {
                distanceParams.setMargins(marginleft, margintop, 0, 0);
                travelDistance.setLayoutParams(distanceParams);
                travelDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.driving_info_main_value_size));
            }
            main.addView(secondList.get(j));
        }
    }

    /**
     * Dispatches the tracking service's broadcasts to the screen updaters. It receives broadcasts
     * only between onResume and onPause.
     */
    private class DrivingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Trip trip;
            long time;
            Double speed;
            Double distance;
            int accuracy;

            // Each action carries at most one extra. Missing numeric extras default to 0, so a
            // TICK without "time" shows 00:00:00.
            switch (intent.getAction()) {
                case "com.sentilant.autobud.TICK":
                    time = intent.getLongExtra("time", 0);
                    setTime(time);
                    break;
                case "com.sentilant.autobud.NEW_TRIP":
                    trip = TripsHelper.getRunningTrip();
                    // Ignored if the trip is not yet readable as running. The start dialog then
                    // stays up until onResume finds the trip.
                    if (trip == null) return;
                    setItemsFromTrip();
                    // Only when the start dialog is attached and resumed is it closed, the manual
                    // start logged and the hints shown. This is the broadcast counterpart of the
                    // check in onResume.
                    if (dialog != null) {
                        if (dialog.isAdded() && dialog.isResumed()) {
                            try {
                                dialog.dismiss();

                                mFirebaseAnalytics.logEvent("manual_start_trip", null);
                                firstTime();

                            } catch (IllegalStateException | NullPointerException e) {

                            }
                        }
                    }
                    break;
                case "com.sentilant.autobud.NEW_SPEED":
                    // Speed comes as a double extra and is formatted in the user's units.
                    speed = intent.getDoubleExtra("speed", 0);
                    setSpeed(speed);
                    break;
                case "com.sentilant.autobud.NEW_DISTANCE":
                    distance = intent.getDoubleExtra("distance", 0);
                    setDistance(distance);
                    break;
                case "com.sentilant.autobud.NEW_ACCEL_EVENT":
                    showAccelEvent();
                    break;
                case "com.sentilant.autobud.NEW_TURN_EVENT":
                    showTurnEvent();
                    break;
                case "com.sentilant.autobud.NEW_BRAKE_EVENT":
                    showBrakeEvent();
                    break;
                case "com.sentilant.autobud.NEW_ACCURACY":
                    // An integer code from 0 to 2 that setAccuracy maps to an icon and label.
                    accuracy = intent.getIntExtra("accuracy", 0);
                    setAccuracy(accuracy);
                    break;

                // The service has ended the trip, so this screen closes. Execution then drops into
                // default, which only breaks.
                case "com.sentilant.autobud.TRIP_STOPPED":
                    finish();
                default:
                    break;
            }
        }

    }


    /**
     * Supplies the three chart pages in the order of the position constants.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager creates a new fragment here each time it needs one for a position.
         * Out-of-range positions fall back to the main chart.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case DRIVING_CHART:
                    return new DrivingMainChartFragment();
                case ALTITUDE_CHART:
                    return new DrivingElevationChartFragment();
                case EVENTS:
                    return new DrivingEventsChartFragment();
                default:
                    return new DrivingMainChartFragment();
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }


    /**
     * Shows the three hint overlays when the stored flag is still true. A tap on any of them calls
     * saveFirstTime, which hides all three and stores false, so they appear only until the first
     * dismissal.
     */
    private void firstTime() {
        SharedPreferences prefs = this.getSharedPreferences("firstTimeDriving", Context.MODE_PRIVATE);
        firstTime = prefs.getBoolean("firstTimeDriving", true);

        // The flag is read again here rather than reusing the field, so a dismissal stored since
        // onCreate is respected.
        if (firstTime) {
            RelativeLayout view1 = (RelativeLayout) findViewById(R.id.hintLayout1);
            view1.setVisibility(View.VISIBLE);

            // Each hint dismisses all hints, not just itself.
            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    saveFirstTime();
                }
            });

            RelativeLayout view2 = (RelativeLayout) findViewById(R.id.hintLayout2);
            view2.setVisibility(View.VISIBLE);

            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    saveFirstTime();
                }
            });

            RelativeLayout view3 = (RelativeLayout) findViewById(R.id.hintLayout3);
            view3.setVisibility(View.VISIBLE);

            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    saveFirstTime();
                }
            });
        }

    }

    /**
     * Stores that the hints were seen and hides them. Because it is guarded by the cached flag, it
     * does its work once, including when the widget tap calls it before the hints were ever shown.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveFirstTime() {
        if (firstTime) {
            SharedPreferences firstTimePrefs = this.getSharedPreferences("firstTimeDriving", Context.MODE_PRIVATE);
            SharedPreferences.Editor firstTimeEdit = firstTimePrefs.edit();
            // clear() leaves this preference file holding only the "firstTimeDriving" key.
            // commit() writes it synchronously, so firstTime reads the new value right away.
            firstTimeEdit.clear();
            firstTimeEdit.putBoolean("firstTimeDriving", false);
            firstTimeEdit.commit();
            RelativeLayout view1 = (RelativeLayout) findViewById(R.id.hintLayout1);
            view1.setVisibility(View.GONE);
            RelativeLayout view2 = (RelativeLayout) findViewById(R.id.hintLayout2);
            view2.setVisibility(View.GONE);
            RelativeLayout view3 = (RelativeLayout) findViewById(R.id.hintLayout3);
            view3.setVisibility(View.GONE);
            firstTime = false;

        }
    }

}
