/*
 * Shows the user's badge grid and records when an earned badge is opened for the first time.
 * onCreate loads the User through UserHelper and calls init. init swaps in the image of each
 * earned badge, sets a click handler on each badge tile, and shows or hides each badge's unseen
 * marker. A click opens BadgesDialogFragment. For an earned badge that is not yet seen,
 * showBadgeDialog also patches the badge on the server, marks it seen, saves the user and
 * broadcasts REFRESH_BADGES. BadgeReceiver is registered between onResume and onPause; it catches
 * that broadcast, reloads the saved user and reruns init so the markers update.
 */
package com.melvolor.autobud.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.Manifest;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.fragments.BadgesDialogFragment;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BadgesActivity extends GlobalInformationActivity {

    /**
     * Minimum gap between badge interstitials, in milliseconds: 20 * 60 * 1000 = 1,200,000 ms,
     * which is 20 minutes.
     */
    private static final long INTERSTITIAL_FREQ = 20 * 60 * 1000;

    /**
     * Passed to the dialog as its "type" argument. It shares the value 0 with THE_APPRENTICE, but
     * the two are used for different purposes and do not collide.
     */
    private static final int BADGE = 0;
    /**
     * Badge keys. User.Badges stores each key as a string, so every comparison in this class uses
     * Integer.toString on these values; for example, METHOD_MAN matches the key "11".
     */
    private static final int THE_APPRENTICE = 0;
    private static final int SOCKS_SANDALS = 1;
    private static final int HARDLY_WORKING = 2;
    private static final int AUTOBUDDY = 3;
    private static final int HINT_AWARD = 4;
    private static final int MAD_MAXI = 5;
    private static final int DALAI_DRIVER = 6;
    private static final int COUCH_HATER = 7;
    private static final int TRAILER_FABULOUS = 8;
    private static final int COFFEE_SIPPER = 9;
    private static final int FIBER_AWARD = 10;
    private static final int METHOD_MAN = 11;
    private static final int USUAL_SUSPECT = 12;
    private static final int REGULAR_SIX = 13;
    private static final int AUTOBUD_DADDY = 14;
    private static final int KING_CONSTANT_I = 15;
    private static final int TOURIST = 16;
    private static final int JOURNEYMAN = 17;
    private static final int THE_WANDERER = 18;
    private static final int SS_VOYAGER = 19;
    private static final int ZUCKERBERG_AWARD = 20;

    /**
     * Current user whose badges drive the whole screen. onCreate and the receiver replace it, and
     * showBadgeDialog changes its badges in place. init dereferences it without a null check, so
     * it must be non-null before init runs.
     */
    private User user;

    /**
     * A new instance is created on each onResume, so onPause always unregisters the instance that
     * was registered last.
     */
    private BadgeReceiver receiver;

    /**
     * Reloads the screen when any sender broadcasts the badge refresh action, including this
     * activity's own showBadgeDialog.
     */
    private class BadgeReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume admits only the refresh action, so getAction is
            // non-null here. A switch on a null String would throw a NullPointerException, which
            // is why the warning is suppressed.
            switch (intent.getAction()) {
                case "com.sentilant.autobud.REFRESH_BADGES":
                    // Reads the user from storage and ignores the "user" extra on the intent. If
                    // nothing is stored, the previous user is kept, so init never sees a null user
                    // from this path.
                    User storedUser = UserHelper.getUser(BadgesActivity.this);
                    if (storedUser != null) {
                        user = storedUser;
                    }
                    // Rerunning init replaces every click listener, so each listener captures
                    // up-to-date flags, and the unseen markers are re-evaluated against the new
                    // wasSeen values.
                    init();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);

        // The ad is attempted only when all three checks pass: this is not the first session, no
        // remove-ads purchase is stored, and the user is not a tester.
        if (!InterstitialHelper.isFirstSession(this) && !RemoveAdsHelper.isPurchaseItemSharedPreferences(this) && !UserHelper.isTester(this)) {
            getBadgeInterstitial();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.badges_list_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Sets the app-wide default font that the Calligraphy wrapper installed in
        // attachBaseContext uses when it styles text views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Must be assigned before init, which iterates user.getBadges immediately.
        user = UserHelper.getUser(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.REFRESH_BADGES");
        receiver = new BadgeReceiver();
        // Passing the permission means only senders that hold it are delivered to this receiver.
        // showBadgeDialog sends with the same permission, so its own refresh reaches this
        // receiver.
        registerReceiver(receiver, intentFilter, Manifest.permission.BROADCAST, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while the activity is paused
        // are not received, but onCreate or the next init call rebuilds the screen from stored
        // data anyway.
        unregisterReceiver(receiver);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy intercept view inflation and apply the
        // fontPath attribute and default font.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the badge dialog and, for an earned badge, marks the badge as seen. Here init sets
     * looked to false when the badge key is in the user's list, so the bookkeeping below runs only
     * for earned badges. A badge that is not earned (looked true) only opens the dialog.
     */
    private void showBadgeDialog(int badge, boolean looked) {
        DialogFragment newFragment = new BadgesDialogFragment();
        Bundle bundle = new Bundle();
        // "type", "looked" and "badge" are the argument keys BadgesDialogFragment reads.
        bundle.putInt("type", BADGE);
        bundle.putBoolean("looked", looked);
        bundle.putInt("badge", badge);
        newFragment.setArguments(bundle);
        // The dialog is shown before the seen bookkeeping runs. show only schedules the fragment
        // transaction, so the dialog appears even though the loop below runs first.
        newFragment.show(getSupportFragmentManager(),"");
        // Every badge entry in the user's list is scanned. If two entries share a key, each one
        // that is still unseen is patched and marked.
        if (!looked) {
            for (User.Badges badges : user.getBadges()) {
                // Keys are strings, so the int badge is converted before comparison: badge 5
                // matches the key "5".
                if (badges.getBadgeKey().equals(Integer.toString(badge))) {
                    if (!badges.wasSeen()) {
                        // Fire-and-forget server update. All three callbacks are empty, so a
                        // failed patch still leaves the badge marked seen locally and is not
                        // retried here.
                        UsersApi.getInstance(this).patchBadge(this, badges.getResourceUri(), new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                            }

                            @Override
                            public void handleFailure() {
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {
                            }
                        });
                        // The local flag is set without waiting for the server reply. This keeps
                        // the marker from showing again after the refresh.
                        badges.setWasSeen(true);
                        // Saved before broadcasting because BadgeReceiver reloads the user from
                        // UserHelper rather than from the intent. It needs the stored copy to
                        // carry wasSeen = true.
                        UserHelper.saveUserOnSharedPreferences(this, user);
                        Intent intent = new Intent("com.sentilant.autobud.REFRESH_BADGES");
                        intent.putExtra("user", SerializationHelper.getGsonBuilder().toJson(user));
                        // The serialized user is attached as the "user" extra for receivers that
                        // read it. This activity's receiver ignores the extra and only rereads
                        // storage.
                        sendBroadcast(intent, Manifest.permission.BROADCAST);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the grid from the current user. For each badge with a tile, it shows the earned
     * image if the key is present and installs a click listener. Then it sets each unseen marker
     * for the badge keys in the list. Images are only ever switched to the earned drawable here,
     * never back. Calling init again replaces earlier listeners, because setOnClickListener keeps
     * only the last one.
     */
    private void init() {
        boolean looked;
        // Flat list of the user's badge keys, so each tile below needs a single contains check. If
        // the user has no badges the list is empty, every tile keeps its layout image, and every
        // listener passes looked = true.
        ArrayList<String> list = new ArrayList();
        for (User.Badges badges : user.getBadges()) {
            list.add(badges.getBadgeKey());
        }

        // Each listener keeps its own copy of the flag
        looked = true;
        // Example: if the user holds key "0", the apprentice image is swapped and its tile passes
        // looked = false, so a click may trigger the seen update. Without key "0", looked stays
        // true and a click only opens the dialog.
        if (list.contains(Integer.toString(THE_APPRENTICE))) {
            looked = false;
            ((ImageView) findViewById(R.id.theAprenticeImage)).setImageResource(R.drawable.ic_the_apprentice);
        }
        final boolean lookedTheApprentice = looked;
        LinearLayout lL = (LinearLayout) findViewById(R.id.theAprentice);
        // Each of the tile blocks below repeats this pattern: reset looked to true, check the key,
        // swap the image, freeze the flag in a final local, and bind a listener with the badge
        // constant.
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(THE_APPRENTICE, lookedTheApprentice);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(SOCKS_SANDALS))) {
            looked = false;
            ((ImageView) findViewById(R.id.socksSandalsImage)).setImageResource(R.drawable.ic_socks_sandals);
        }
        final boolean lookedSocksSandals = looked;
        lL = (LinearLayout) findViewById(R.id.socksSandals);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(SOCKS_SANDALS, lookedSocksSandals);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(HARDLY_WORKING))) {
            looked = false;
            ((ImageView) findViewById(R.id.hardlyWorkingImage)).setImageResource(R.drawable.ic_hardly_working);
        }
        final boolean lookedHardlyWorking = looked;
        lL = (LinearLayout) findViewById(R.id.hardlyWorking);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(HARDLY_WORKING, lookedHardlyWorking);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(AUTOBUDDY))) {
            looked = false;
            ((ImageView) findViewById(R.id.autobuddyImage)).setImageResource(R.drawable.ic_autobuddy);
        }
        final boolean lookedAutobuddy = looked;
        lL = (LinearLayout) findViewById(R.id.autobuddy);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(AUTOBUDDY, lookedAutobuddy);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(HINT_AWARD))) {
            looked = false;
            ((ImageView) findViewById(R.id.hintAwardImage)).setImageResource(R.drawable.ic_hint_award);
        }
        final boolean lookedHintAward = looked;
        lL = (LinearLayout) findViewById(R.id.hintAward);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(HINT_AWARD, lookedHintAward);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(MAD_MAXI))) {
            looked = false;
            ((ImageView) findViewById(R.id.madMaxiImage)).setImageResource(R.drawable.ic_mad_maxi);
        }
        final boolean lookedMadMaxi = looked;
        lL = (LinearLayout) findViewById(R.id.madMaxi);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(MAD_MAXI, lookedMadMaxi);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(DALAI_DRIVER))) {
            looked = false;
            ((ImageView) findViewById(R.id.dalaiDriverImage)).setImageResource(R.drawable.ic_dalai_driver);
        }
        final boolean lookedDalaiDriver = looked;
        lL = (LinearLayout) findViewById(R.id.dalaiDriver);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(DALAI_DRIVER, lookedDalaiDriver);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(COUCH_HATER))) {
            looked = false;
            ((ImageView) findViewById(R.id.couchHaterImage)).setImageResource(R.drawable.ic_couch_hater);
        }
        final boolean lookedCouchHater = looked;
        lL = (LinearLayout) findViewById(R.id.couchHater);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(COUCH_HATER, lookedCouchHater);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(TRAILER_FABULOUS))) {
            looked = false;
            ((ImageView) findViewById(R.id.trailerFabulousImage)).setImageResource(R.drawable.ic_trailer_fabulous);
        }
        final boolean lookedTrailerFabulous = looked;
        lL = (LinearLayout) findViewById(R.id.trailerFabulous);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(TRAILER_FABULOUS, lookedTrailerFabulous);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(COFFEE_SIPPER))) {
            looked = false;
            ((ImageView) findViewById(R.id.coffeeSipperImage)).setImageResource(R.drawable.ic_coffee_sipper);
        }
        final boolean lookedCoffeeSipper = looked;
        lL = (LinearLayout) findViewById(R.id.coffeeSipper);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(COFFEE_SIPPER, lookedCoffeeSipper);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(FIBER_AWARD))) {
            looked = false;
            ((ImageView) findViewById(R.id.fiberAwardImage)).setImageResource(R.drawable.ic_fiber_award);
        }
        final boolean lookedFiberAward = looked;
        lL = (LinearLayout) findViewById(R.id.fiberAward);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(FIBER_AWARD, lookedFiberAward);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(METHOD_MAN))) {
            looked = false;
            ((ImageView) findViewById(R.id.methodManImage)).setImageResource(R.drawable.ic_method_man);
        }
        final boolean lookedMethodMan = looked;
        lL = (LinearLayout) findViewById(R.id.methodMan);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(METHOD_MAN, lookedMethodMan);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(USUAL_SUSPECT))) {
            looked = false;
            ((ImageView) findViewById(R.id.usualSuspectImage)).setImageResource(R.drawable.ic_usual_suspect);
        }
        final boolean lookedUsualSuspect = looked;
        lL = (LinearLayout) findViewById(R.id.usualSuspect);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(USUAL_SUSPECT, lookedUsualSuspect);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(REGULAR_SIX))) {
            looked = false;
            ((ImageView) findViewById(R.id.regularSixImage)).setImageResource(R.drawable.ic_regular_six);
        }
        final boolean lookedRegularSix = looked;
        lL = (LinearLayout) findViewById(R.id.regularSix);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(REGULAR_SIX, lookedRegularSix);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(AUTOBUD_DADDY))) {
            looked = false;
            ((ImageView) findViewById(R.id.autobudDaddyImage)).setImageResource(R.drawable.ic_autobud_daddy);
        }
        final boolean lookedAutobudDaddy = looked;
        lL = (LinearLayout) findViewById(R.id.autobudDaddy);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(AUTOBUD_DADDY, lookedAutobudDaddy);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(KING_CONSTANT_I))) {
            looked = false;
            ((ImageView) findViewById(R.id.kingConstantImage)).setImageResource(R.drawable.ic_king_constant_i);
        }
        final boolean lookedKingConstant = looked;
        lL = (LinearLayout) findViewById(R.id.kingConstant);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(KING_CONSTANT_I, lookedKingConstant);
            }
        });
        // Same tile pattern for keys 16 through 19.
        looked = true;
        if (list.contains(Integer.toString(TOURIST))) {
            looked = false;
            ((ImageView) findViewById(R.id.touristImage)).setImageResource(R.drawable.ic_tourist);
        }
        final boolean lookedTourist = looked;
        lL = (LinearLayout) findViewById(R.id.tourist);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(TOURIST, lookedTourist);
            }
        });
        looked = true;
        if (list.contains(Integer.toString(JOURNEYMAN))) {
            looked = false;
            ((ImageView) findViewById(R.id.journeyManImage)).setImageResource(R.drawable.ic_journey_man);
        }
        final boolean lookedJourneyman = looked;
        lL = (LinearLayout) findViewById(R.id.journeyMan);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(JOURNEYMAN, lookedJourneyman);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(THE_WANDERER))) {
            looked = false;
            ((ImageView) findViewById(R.id.theWandererImage)).setImageResource(R.drawable.ic_the_wanderer);
        }
        final boolean lookedTheWanderer = looked;
        lL = (LinearLayout) findViewById(R.id.theWanderer);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(THE_WANDERER, lookedTheWanderer);
            }
        });

        looked = true;
        if (list.contains(Integer.toString(SS_VOYAGER))) {
            looked = false;
            ((ImageView) findViewById(R.id.ssVoyagerImage)).setImageResource(R.drawable.ic_ss_voyager);
        }
        final boolean lookedSsVoyager = looked;
        lL = (LinearLayout) findViewById(R.id.ssVoyager);
        lL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBadgeDialog(SS_VOYAGER, lookedSsVoyager);
            }
        });

        // Second pass over the real badge entries, not the key list, because visibility depends on
        // each entry's wasSeen flag. This loop also maps key 20 to its marker view.
        TextView textView;
        // Entries whose key matches none of the constants leave textView null and are skipped.
        for (User.Badges badges : user.getBadges()) {
            textView = null;
            if (badges.getBadgeKey().equals(Integer.toString(THE_APPRENTICE))) {
                textView = (TextView) findViewById(R.id.tab_badge_the_aprentice);
            } else if (badges.getBadgeKey().equals(Integer.toString(SOCKS_SANDALS))) {
                textView = (TextView) findViewById(R.id.tab_badge_socks);
            } else if (badges.getBadgeKey().equals(Integer.toString(HARDLY_WORKING))) {
                textView = (TextView) findViewById(R.id.tab_badge_hardly);
            } else if (badges.getBadgeKey().equals(Integer.toString(AUTOBUDDY))) {
                textView = (TextView) findViewById(R.id.tab_badge_autobuddy);
            } else if (badges.getBadgeKey().equals(Integer.toString(HINT_AWARD))) {
                textView = (TextView) findViewById(R.id.tab_badge_hint);
            } else if (badges.getBadgeKey().equals(Integer.toString(MAD_MAXI))) {
                textView = (TextView) findViewById(R.id.tab_badge_mad);
            } else if (badges.getBadgeKey().equals(Integer.toString(DALAI_DRIVER))) {
                textView = (TextView) findViewById(R.id.tab_badge_driver);
            } else if (badges.getBadgeKey().equals(Integer.toString(COUCH_HATER))) {
                textView = (TextView) findViewById(R.id.tab_badge_couch);
            } else if (badges.getBadgeKey().equals(Integer.toString(TRAILER_FABULOUS))) {
                textView = (TextView) findViewById(R.id.tab_badge_trailer);
            } else if (badges.getBadgeKey().equals(Integer.toString(COFFEE_SIPPER))) {
                textView = (TextView) findViewById(R.id.tab_badge_coffee);
            } else if (badges.getBadgeKey().equals(Integer.toString(FIBER_AWARD))) {
                textView = (TextView) findViewById(R.id.tab_badge_fiber);
            } else if (badges.getBadgeKey().equals(Integer.toString(METHOD_MAN))) {
                textView = (TextView) findViewById(R.id.tab_badge_method);
            } else if (badges.getBadgeKey().equals(Integer.toString(USUAL_SUSPECT))) {
                textView = (TextView) findViewById(R.id.tab_badge_usual);
            } else if (badges.getBadgeKey().equals(Integer.toString(REGULAR_SIX))) {
                textView = (TextView) findViewById(R.id.tab_badge_regular);
            } else if (badges.getBadgeKey().equals(Integer.toString(AUTOBUD_DADDY))) {
                textView = (TextView) findViewById(R.id.tab_badge_autobudaddy);
            } else if (badges.getBadgeKey().equals(Integer.toString(KING_CONSTANT_I))) {
                textView = (TextView) findViewById(R.id.tab_badge_king);
            } else if (badges.getBadgeKey().equals(Integer.toString(TOURIST))) {
                textView = (TextView) findViewById(R.id.tab_badge_tourist);
            } else if (badges.getBadgeKey().equals(Integer.toString(JOURNEYMAN))) {
                textView = (TextView) findViewById(R.id.tab_badge_journey);
            } else if (badges.getBadgeKey().equals(Integer.toString(THE_WANDERER))) {
                textView = (TextView) findViewById(R.id.tab_badge_the_wanderer);
            } else if (badges.getBadgeKey().equals(Integer.toString(SS_VOYAGER))) {
                textView = (TextView) findViewById(R.id.tab_badge_ss);
            } else if (badges.getBadgeKey().equals(Integer.toString(ZUCKERBERG_AWARD))) {
                textView = (TextView) findViewById(R.id.tab_badge_zuckerberg);
            }
            // A marker view is touched only when the user owns that badge. Markers of badges the
            // user does not own keep whatever visibility the layout gives them.
            if (textView != null) {
                // Unseen earned badges show their marker, and seen ones hide it. After
                // showBadgeDialog marks a badge seen and the refresh reruns init, its marker
                // becomes GONE.
                if (!badges.wasSeen()) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the shared badge interstitial held in MainActivity.badgeInterstitialAd, limited by a
     * stored timestamp. It only reads "badgeTimestamp" and does not write it. The ad is shown only
     * when it is non-null and already loaded; otherwise nothing happens and nothing waits for
     * loading.
     */
    private void getBadgeInterstitial() {
        Long newTimestamp;
        Long badgeTimestamp;
        SharedPreferences sharedPrefs = getSharedPreferences("interstitialBadge", MODE_PRIVATE);
        // The default of 0 means no timestamp is stored, and that case is handled as "show if
        // loaded" with no time check.
        badgeTimestamp = sharedPrefs.getLong("badgeTimestamp", 0);
        if (badgeTimestamp == 0) {
            if (MainActivity.badgeInterstitialAd != null) {
                if (MainActivity.badgeInterstitialAd.isLoaded()) {
                    MainActivity.badgeInterstitialAd.show();
                }
            }
        } else {
            // Current wall-clock time in epoch milliseconds, the same unit as INTERSTITIAL_FREQ.
            newTimestamp = Calendar.getInstance().getTime().getTime();
            // The comparison is strict. Example: with a stored 1,000,000, a current 2,300,000
            // gives a difference of 1,300,000 > 1,200,000 and the ad shows. A current 2,200,000
            // gives exactly 1,200,000 and it does not.
            if (newTimestamp - badgeTimestamp > INTERSTITIAL_FREQ) {
                if (MainActivity.badgeInterstitialAd != null) {
                    if (MainActivity.badgeInterstitialAd.isLoaded()) {
                        MainActivity.badgeInterstitialAd.show();
                    }
                }
            }
        }
    }
}
