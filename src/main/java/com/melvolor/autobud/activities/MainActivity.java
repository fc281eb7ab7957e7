/*
 * Runs the app's main tabbed screen: a ViewPager of five fragments bound to a TabLayout whose tabs
 * carry icons and notification badges, with the starting tab chosen from intent extras. onCreate
 * binds to the Play Store billing service, and only when that connection arrives, and Remove Ads
 * is neither recorded as bought nor the user a tester, does it count launches toward the Remove
 * Ads dialog and load five interstitial ads into public static fields. A receiver registered from
 * onResume to onPause refreshes badges and reacts to purchase broadcasts. setupViewPager must run
 * before setupWithViewPager, and setupTabIcons before any badge update, because setBadge reads the
 * custom views setupTabIcons creates.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.FriendsFragment;
import com.melvolor.autobud.fragments.HomeFragment;
import com.melvolor.autobud.fragments.MessagesFragment;
import com.melvolor.autobud.fragments.RemoveAdsDialogFragment;
import com.melvolor.autobud.fragments.TripSocialFeedFragment;
import com.melvolor.autobud.fragments.TripsFragment;
import com.melvolor.autobud.helpers.PermissionHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.WifiListener;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.melvolor.autobud.services.TripsService;
import com.orm.SugarRecord;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends GlobalInformationActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * A name's index here is its tab position, so "FRIENDS" in a GOTO extra resolves to 3; the
     * order must match the fragment order in setupViewPager and the icon order in tabIcons.
     */
    private static final String[] TABS_IDS = { "HOME", "TRIPS", "SOCIAL", "FRIENDS", "MESSAGES" };
    /**
     * Filled once by ViewPagerAdapter.addFragment and read back by position, both by the adapter
     * and by the search collapse listener through TRIPS.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Indexed by tab position in setupTabIcons, so it needs an entry for every tab.
     */
    private final int[] tabIcons = {
            R.drawable.icon_home,
            R.drawable.icon_trips,
            R.drawable.icon_social,
            R.drawable.icon_friends,
            R.drawable.icon_messages
    };

    private static final int HOME = 0;
    private static final int TRIPS = 1;

    /**
     * These stay null unless setInterstitials has run, which happens only after billing connects
     * for a user without Remove Ads.
     */
    public static InterstitialAd editInterstitialAd;
    public static InterstitialAd stopInterstitialAd;
    public static InterstitialAd saveInterstitialAd;
    public static InterstitialAd interactionInterstitialAd;
    public static InterstitialAd badgeInterstitialAd;

    /**
     * Both are requested together on API 23 and up, but only missing location access triggers the
     * request.
     */
    private static final String[] INITIAL_PERMS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_CONTACTS"
    };
    private static final int INITIAL_REQUEST = 1337;

    /**
     * Created when the billing service connects; dismissed by the receiver and by
     * onActivityResult.
     */
    private DialogFragment dialog;

    private static final int APP_RATING = 5;

    /**
     * Request code that onActivityResult matches for the Remove Ads purchase flow.
     */
    private static final int BUY = 0;
    /**
     * Launch count at which showRemoveAds shows the dialog and restarts counting.
     */
    private static final int REMOVE_ADS = 5;
    /**
     * Static so getService can hand it out; null until the service connects and again after it
     * disconnects.
     */
    private static IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    private NotificationsReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the billing AIDL interface.
                mService = IInAppBillingService.Stub.asInterface(service);
                dialog = new RemoveAdsDialogFragment();
                // Neither the Remove Ads dialog nor any interstitial is set up for purchasers or
                // testers.
                if(!RemoveAdsHelper.isPurchaseItemSharedPreferences(MainActivity.this) && !UserHelper.isTester(MainActivity.this)){
                    // Showing a dialog after the activity state is saved throws
                    // IllegalStateException; it is dropped here, and since showRemoveAds has not
                    // committed yet, the stored count stays at 4 and the next connection reaches 5
                    // again.
                    try{
                        showRemoveAds();
                    }catch (IllegalStateException e){
                    }
                    // Runs whether or not the dialog was shown on this launch.
                    setInterstitials();
                }
            }
        };


        // Sets the app-wide default font; attachBaseContext applies it by wrapping each context
        // with Calligraphy.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_main);

        // monitor() inside initAppRating records this launch before the rating conditions are
        // checked on the next line.
        initAppRating();
        AppRate.showRateDialogIfMeetsConditions(this);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so the dialog and ads are prepared later in onServiceConnected,
        // not here.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        firstTime();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if(!PermissionHelper.canAccessLocation(this)) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            }
        }

        if(!WifiListener.isNetworkConnected(this))
            getDialogWifi(this);

        // The adapter has to be set before setupWithViewPager so the TabLayout creates one tab per
        // fragment.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tab choice goes in order: GOTO_PRECEDENCE string, GOTO string, GOTO int, else HOME; a
        // string such as "TRIPS" maps to 1, and names not in TABS_IDS give -1 and are ignored.
        if(getIntent() != null &&  getIntent().getStringExtra("GOTO_PRECEDENCE") != null){
            String goTo = getIntent().getStringExtra("GOTO_PRECEDENCE");
            List<String> list = Arrays.asList(TABS_IDS);
            int tabAct = list.indexOf(goTo);
            if(tabAct >= 0 && tabAct <= 4){
                setupTabIcons(tabAct);
            }
        }else if(getIntent() != null &&  getIntent().getStringExtra("GOTO") != null){
            String goTo = getIntent().getStringExtra("GOTO");
            List<String> list = Arrays.asList(TABS_IDS);
            int tabAct = list.indexOf(goTo);
            if(tabAct >= 0 && tabAct <= 4){
                setupTabIcons(tabAct);
            }
        }else if(getIntent() != null &&  getIntent().getIntExtra("GOTO", -1) != -1){
            Log.e(getClass().getName(), Integer.toString(getIntent().getIntExtra("GOTO", -1)));
            setupTabIcons(getIntent().getIntExtra("GOTO", -1));
        }else {
            setupTabIcons(HOME);
        }
        // Starts trip tracking right away for users who turned on autostart.
        if(TripsHelper.userHasAutostart(this)) {
            Intent intent = new Intent(this, TripsService.class);
            startService(intent);
        }
        // Logs id, make and model of every stored Vehicle.
        Iterator<Vehicle> vehiclIterator = SugarRecord.findAll( Vehicle.class );
        while(vehiclIterator.hasNext()){
            Vehicle aux = vehiclIterator.next();
            Log.e(getClass().getName(), String.format("%d - %s %s",aux.getId(), aux.getMake(this), aux.getModel(this)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null mService means the connection is still live, so only then is it unbound.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so these broadcasts reach the activity only
        // while it is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sentilant.autobud.REFRESH_NOTIFICATIONS");
        filter.addAction("com.sentilant.autobud.ALREADY_BOUGHT");
        filter.addAction("com.sentilant.autobud.FAILURE");
        filter.addAction("com.sentilant.autobud.PLAYSTORE");
        receiver = new NotificationsReceiver();
        registerReceiver(receiver, filter);

        // Picks up any notification counts that changed while the activity was paused.
        refreshNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    // Reacts to notification refreshes and Remove Ads purchase results
    private class NotificationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(getClass().getName(), intent.getAction());
            switch (intent.getAction()) {
                case "com.sentilant.autobud.REFRESH_NOTIFICATIONS":
                    refreshNotifications();
                    break;
                case "com.sentilant.autobud.ALREADY_BOUGHT":
                    // The user already owns the item
                    alreadyBought();
                    break;
                case "com.sentilant.autobud.FAILURE":
                    // Both FAILURE and PLAYSTORE only close the Remove Ads dialog.
                    dialog.dismiss();
                    break;
                case "com.sentilant.autobud.PLAYSTORE":
                    dialog.dismiss();
                    break;
            }
        }
    }

    // Get notifications
    private void refreshNotifications() {
            // With no stored user the badges are left as they are.
            User user = UserHelper.getUser(this);
            if(user != null){
                Log.e(getClass().getName(), String.format("%d",user.getSocialNNotif()));
                // Counts go to fixed tab positions: social 2, friends 3, messages 4.
                setSocialBadge(user.getSocialNNotif());
                setMessagesBadge(user.getMessNNotif());
                setFriendsBadge(user.getRequestsNNotif());
            }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The friends and search items are inflated but hidden, yet the search view is still
        // configured below.
        menu.findItem(R.id.menu_friends).setVisible(false);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(false);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clear the trips search when collapsed
                TripsFragment fragment = (TripsFragment) mFragmentList.get(TRIPS);
                // Collapsing passes an empty query to the trips fragment, which is fetched by its
                // fixed TRIPS position.
                fragment.getSearchListener().handleSearch("");
                return true;  // Return true to collapse action view
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the launcher instead of finishing, so this activity stays in its task.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        if(intent.getStringExtra("GOTO_PRECEDENCE") != null){
            // setupWithViewPager rebuilds the tabs, dropping their custom views, so setupTabIcons
            // must run again afterwards to restore icons and badge slots.
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons(Arrays.asList(TABS_IDS).indexOf(intent.getStringExtra("GOTO_PRECEDENCE")));
        }else  if(intent.getStringExtra("GOTO") != null){
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons(Arrays.asList(TABS_IDS).indexOf(intent.getStringExtra("GOTO")));
        }
    }

    // Setup tabs with icons and badges
    private void setupTabIcons(int act) {
        // Gives every tab the icon-plus-badge layout; setBadge finds its TextView inside this
        // custom view.
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            View v = tabLayout.getTabAt(i).setCustomView(R.layout.tab_icon_with_badge).getCustomView();
            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            iv.setImageResource(tabIcons[i]);
        }
        viewPager.setCurrentItem(act);
    }

    // Set a badge with n notifications in the associated icon
    private void setBadge(int n, int pos){
        // The text is always updated but shown only for positive counts: n = 3 shows "3", n = 0
        // hides the badge.
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        View v = tab.getCustomView();
        TextView badge = (TextView) v.findViewById(R.id.tab_badge);
        badge.setText(String.format(Locale.getDefault(), "%d", n));
        int visibility = n > 0 ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.tab_badge).setVisibility(visibility);
    }

    public void setSocialBadge(int socialNotif) {
        setBadge(socialNotif, 2);
    }

    public void setMessagesBadge(int messagesNotif) {
        setBadge(messagesNotif, 4);
    }

    public void setFriendsBadge(int friendsNotif) {
        setBadge(friendsNotif, 3);
    }

    /**
     * Adding order fixes each fragment's position and must line up with TABS_IDS and tabIcons.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment());
        adapter.addFragment(new TripsFragment());
        adapter.addFragment(new TripSocialFeedFragment());
        adapter.addFragment(new FriendsFragment());
        adapter.addFragment(new MessagesFragment());
        viewPager.setAdapter(adapter);
        // With five pages, a limit of 5 keeps every page within range of any other, so no fragment
        // is torn down while swiping.
        viewPager.setOffscreenPageLimit(5);
    }

    /**
     * Hands out the fragment instances already built in mFragmentList instead of creating new ones
     * in getItem.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs show only icons, so no page titles are given.
            return null;
        }
    }

    // Handle interstitial ads
    private void setInterstitials() {
        // Each listener follows one pattern: on close, wipe its own preferences file, store the
        // close time or reset a counter, then load the next ad so one is ready again.
        editInterstitialAd = new InterstitialAd(this);
        editInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_edit_trip_unit_id));
        editInterstitialAd.setAdListener(new AdListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onAdClosed() {
                // Current time as milliseconds since the epoch.
                Long tsLong = Calendar.getInstance().getTime().getTime();
                SharedPreferences.Editor editor = getSharedPreferences("interstitialEdit", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.putLong("editTimestamp", tsLong);
                editor.commit();
                requestNewEditInterstitial();
            }
        });


        stopInterstitialAd = new InterstitialAd(this);
        stopInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_stop_trip_unit_id));
        stopInterstitialAd.setAdListener(new AdListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onAdClosed() {
                Long tsLong = Calendar.getInstance().getTime().getTime();
                SharedPreferences.Editor editor = getSharedPreferences("interstitialStop", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.putLong("stopTimestamp", tsLong);
                editor.commit();
                requestNewStopInterstitial();
            }
        });

        saveInterstitialAd = new InterstitialAd(this);
        saveInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_save_trip_unit_id));
        saveInterstitialAd.setAdListener(new AdListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onAdClosed() {
                Long tsLong = Calendar.getInstance().getTime().getTime();
                SharedPreferences.Editor editor = getSharedPreferences("interstitialSave", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.putLong("saveTimestamp", tsLong);
                editor.commit();
                // Closing the save ad also finishes the trip: it saves FinishTripActivity.trip,
                // marks it finished, broadcasts STOP_TRIP and reopens this activity with
                // afterFinish over a cleared stack.
                FinishTripActivity.trip.save();
                FinishTripActivity.trip.update("is_finished", "1");
                Intent broadcast = new Intent("com.sentilant.autobud.STOP_TRIP");
                sendBroadcast(broadcast);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("afterFinish", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                requestNewSaveInterstitial();
            }
        });

        badgeInterstitialAd = new InterstitialAd(this);
        badgeInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_badges_unit_id));
        badgeInterstitialAd.setAdListener(new AdListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onAdClosed() {
                Long tsLong = Calendar.getInstance().getTime().getTime();
                SharedPreferences.Editor editor = getSharedPreferences("interstitialBadge", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.putLong("badgeTimestamp", tsLong);
                editor.commit();
                requestNewBadgeInterstitial();
            }
        });


        interactionInterstitialAd = new InterstitialAd(this);
        interactionInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_interaction_unit_id));
        interactionInterstitialAd.setAdListener(new AdListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onAdClosed() {
                // The interaction ad resets a counter to 0 instead of storing a timestamp.
                SharedPreferences.Editor editor = getSharedPreferences("interstitialInteraction", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.putInt("interactionCount", 0);
                editor.commit();
                requestNewInteractionInterstitial();
            }
        });

        // Loads the first ad for each slot; later loads come from the close listeners.
        requestNewEditInterstitial();
        requestNewStopInterstitial();
        requestNewSaveInterstitial();
        requestNewInteractionInterstitial();
        requestNewBadgeInterstitial();
    }

    private void requestNewEditInterstitial() {
        // Each load builds its request through UserHelper.getAdRequest.
        AdRequest adRequest = UserHelper.getAdRequest();
        editInterstitialAd.loadAd(adRequest);
    }

    private void requestNewStopInterstitial() {
        AdRequest adRequest = UserHelper.getAdRequest();
        stopInterstitialAd.loadAd(adRequest);
    }

    private void requestNewSaveInterstitial() {
        AdRequest adRequest = UserHelper.getAdRequest();
        saveInterstitialAd.loadAd(adRequest);
    }

    private void requestNewBadgeInterstitial() {
        AdRequest adRequest = UserHelper.getAdRequest();
        badgeInterstitialAd.loadAd(adRequest);
    }

    private void requestNewInteractionInterstitial() {
        AdRequest adRequest = UserHelper.getAdRequest();
        interactionInterstitialAd.loadAd(adRequest);
    }

    // Save the current time in milliseconds on the first launch
    @SuppressLint("CommitPrefEdits")
    private void firstTime(){
        // -1 marks a missing value, so the timestamp is written only on the first launch and never
        // overwritten; clear() also wipes any other keys in this file.
        SharedPreferences prefs = getSharedPreferences("firstTimeTimestamp", Context.MODE_PRIVATE);
        Long tsLong = Calendar.getInstance().getTime().getTime();
        if(prefs.getLong("firstTimeTimestamp", -1) == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putLong("firstTimeTimestamp", tsLong);
            editor.commit();
        }
    }

    // Show the Remove Ads dialog every fifth time, then reset the counter
    @SuppressLint("CommitPrefEdits")
    private void showRemoveAds() {
        // The stored count runs 0 to 4: a stored 4 becomes 5, shows the dialog and is saved as 0,
        // while any lower value is saved incremented.
        SharedPreferences prefs = getSharedPreferences("removeAds", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);
        count++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if(count == REMOVE_ADS){
            Bundle args = new Bundle();
            args.putString("activity", "main");
            dialog.setArguments(args);
            // Shown with the platform FragmentManager since the dialog is an
            // android.app.DialogFragment.
            dialog.show(getFragmentManager(), "");
            count = 0;
        }
        editor.putInt("count", count);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Buying Remove Ads through in-app billing
        if (requestCode == BUY) {
            // RESULT_OK shows the success message; otherwise the result is evaluated again, and
            // anything but RESULT_CANCELED shows the error, while a cancel changes nothing.
            if(RemoveAdsHelper.onResultBuy(this, requestCode, resultCode, data) == Activity.RESULT_OK){
                dialog.dismiss();
                showError(2, getResources().getString(R.string.success_remove_ads_title), getResources().getString(R.string.success_remove_ads_subtitle));
            }else if(RemoveAdsHelper.onResultBuy(this, requestCode, resultCode, data) != Activity.RESULT_CANCELED){
                dialog.dismiss();
                showError(0, getResources().getString(R.string.remove_ads_error_title), getResources().getString(R.string.remove_ads_error_subtitle));
            }
        }
    }

    // Initialize App Rate
    private void initAppRating() {
        // With the library's rules, the prompt can appear once the app is 5 days installed and
        // launched 5 times, and again 5 days after "later".
        AppRate.with(this)
                .setStoreType(StoreType.GOOGLEPLAY)
                .setInstallDays(5)
                .setLaunchTimes(5)
                .setRemindInterval(5)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        // The button choice is only logged.
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .setTitle(R.string.rating_title)
                .setTextLater(R.string.rating_reminder_button)
                .setTextNever(R.string.rating_cancel_button)
                .setTextRateNow(R.string.rating_rate_button)
                .monitor();
    }

    /**
     * Returns null whenever the billing service is not connected.
     */
    public static IInAppBillingService getService() {
        return mService;
    }

    // Mark Remove Ads as purchased and tell the user
    private void alreadyBought(){
        // Saving the purchased flag makes the next billing connection skip both the Remove Ads
        // dialog and the interstitials.
        RemoveAdsHelper.setPurchaseItemSharedPreferences(this, true);
        showError(2, getResources().getString(R.string.success_remove_ads_title), getResources().getString(R.string.success_remove_ads_subtitle));
    }
}
