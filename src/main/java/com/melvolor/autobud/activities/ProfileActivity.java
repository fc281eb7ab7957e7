/*
 * Shows another user's profile: a header with photo, name, rank title, lifetime totals and a
 * follow button, above a pager of weekly stat pages. onCreate restores the friend and their week
 * metrics from the launching intent or from saved state. It then fills the header through
 * setProfileListItem and builds the pager through setupViewPager. The follow button's handler
 * changes or creates the relationship via FriendsApi and restyles the button from the returned
 * status, then either fetches the friend's week data or clears it before rebuilding the pager. The
 * page list mFragmentList is owned by the activity and read by the inner adapter, so each rebuild
 * replaces every page.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.fragments.HomeDistanceStatsFragment;
import com.melvolor.autobud.fragments.HomeDrivingStatsFragment;
import com.melvolor.autobud.fragments.HomeTimeStatsFragment;
import com.melvolor.autobud.fragments.HomeTripsStatsFragment;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.FriendsHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.StatusConfiguration;
import com.melvolor.autobud.models.UserMetricsResponse;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends GlobalInformationActivity {

    public static Stack<Class<?>> parents = new Stack<>();

    private Friend friend;
    /**
     * Week metrics for the friend. When null, only the driving page is shown, and it is reset to
     * null whenever a follow reply's status is not FRIEND.
     */
    private UserMetricsResponse userMetricsResponse;
    private ViewPager viewPager;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Pages backing the adapter. It must exist before setupViewPager runs, because the adapter's
     * methods read this list directly.
     */
    private List<Fragment> mFragmentList;

    /**
     * Page position from the launcher, -1 when absent. It is only read in onCreate and written in
     * onSaveInstanceState.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        // Sets the default font used by the Calligraphy wrapper installed in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());

        Gson gson = new Gson();

        if(savedInstanceState == null) {

            // On first launch both objects arrive as JSON strings in the intent extras, so
            // getExtras() must be non-null. A missing metrics extra parses to null.
            friend = gson.fromJson(getIntent().getExtras().getString("friend"), Friend.class);
            userMetricsResponse = gson.fromJson(getIntent().getExtras().getString("userMetricsResponse"), UserMetricsResponse.class);

            position = getIntent().getIntExtra("position", -1);

        } else {
            String friendString = savedInstanceState.getString("friend");
            String userMetricsResponseString = savedInstanceState.getString("userMetricsResponse");

            position = savedInstanceState.getInt("position");

            // Restores when the friend was saved; metrics saved as null come back as null.
            if (friendString != null) {
                friend = DrivianRestApi.getGsonBuilder().fromJson(friendString, Friend.class);
                userMetricsResponse = DrivianRestApi.getGsonBuilder().fromJson(userMetricsResponseString, UserMetricsResponse.class);
            }
        }

        if (friend != null){
            // The title uses the first space-separated word, e.g. "Ana Lopez" gives "Ana". A name
            // of only spaces splits to an empty array and leaves the toolbar title unchanged.
            String arr[] = friend.getName().split(" ");

            if (arr.length != 0) {
                String firstname = arr[0];
                toolbar.setTitle(String.format(getResources().getString(R.string.profile_title), firstname));
            }

            // The header is filled only when a friend exists, since setProfileListItem reads the
            // friend's name, rank and totals without a null check.
            setProfileListItem(friend);
        }


        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before setupViewPager, which fills it through the adapter.
        mFragmentList = new ArrayList<>();
        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        // The follow click handler is the only code here that logs to analytics, so this instance
        // is set before any click can use it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the friend and the metrics (null for one who shares none), as onCreate reads them.
        if (friend == null || outState == null)
            return;

        outState.putString("friend", DrivianRestApi.getGsonBuilder().toJson(friend));
        outState.putString("userMetricsResponse", DrivianRestApi.getGsonBuilder().toJson(userMetricsResponse));

        outState.putInt("position", position);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the field is cleared; the pager view and its adapter stay in the layout.
        viewPager = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Taken back after onStop let it go; the follow button rebuilds the pager.
        viewPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupViewPager(ViewPager viewPager) {
        // The adapter shares mFragmentList with the activity, so clearing it drops the pages of
        // any earlier build before the new ones are added.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.removeAllFragments();

        Gson gson = new Gson();

        // One bundle is shared by all four fragments. "user" is put as null while the friend and
        // metrics go as JSON, and Gson writes a null metrics object as "null".
        Bundle bundle = new Bundle();
        bundle.putString("user", null);
        bundle.putString("friend", gson.toJson(friend));
        bundle.putString("userMetricsResponse", gson.toJson(userMetricsResponse));

        HomeDrivingStatsFragment drivingStatsFragment = new HomeDrivingStatsFragment();
        drivingStatsFragment.setArguments(bundle);

        HomeTripsStatsFragment tripFragment = new HomeTripsStatsFragment();
        tripFragment.setArguments(bundle);

        HomeDistanceStatsFragment distanceStatsFragment = new HomeDistanceStatsFragment();
        distanceStatsFragment.setArguments(bundle);

        HomeTimeStatsFragment homeTimeStatsFragment = new HomeTimeStatsFragment();
        homeTimeStatsFragment.setArguments(bundle);

        // The driving page always comes first. The other three are added only when metrics exist,
        // so the pager holds either one page or four.
        adapter.addFragment(drivingStatsFragment);

        if (userMetricsResponse != null){
            adapter.addFragment(tripFragment);
            adapter.addFragment(distanceStatsFragment);
            adapter.addFragment(homeTimeStatsFragment);
        }

        // Setting a new adapter replaces the previous one, and the indicator is re-bound so its
        // dots follow the new page count.
        viewPager.setAdapter(adapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up navigation returns RESULT_OK with an empty intent and consumes the event; other items
        // go to the superclass.
        if (id == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Pager adapter whose pages all live in the activity's mFragmentList. getItem returns those
     * same fragment instances rather than creating new ones.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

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

        public void removeAllFragments() {
            mFragmentList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }

    /**
     * Fills the header from friend and wires the follow button. The caller must pass a non-null
     * friend, since only the photo branch checks for null.
     */
    private void setProfileListItem (final Friend friend) {

        CircleImageView profilePhoto = (CircleImageView) findViewById(R.id.profilePhoto);
        // The photo loads only for a non-empty URL; otherwise the view keeps its layout image.
        if (friend != null && friend.getPhotoIco() != null && !friend.getPhotoIco().equals("")) {
            Picasso.with(this)
                    .load(friend.getPhotoIco())
                    .into(profilePhoto);
        }

        TextView userName = (TextView) findViewById(R.id.name);
        userName.setText(friend.getName());

        TextView userClass = (TextView) findViewById(R.id.userClass);
        // The rank is a numeric string used as an index into the rank titles, e.g. "2" picks the
        // third title. A non-numeric or out-of-range rank throws.
        userClass.setText(BadgesHelper.getRanksTitlesArray(this)[Integer.parseInt(friend.getRank())]);

        final TextView button = (TextView) findViewById(R.id.button);
        final RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);

        final Friend.Relationship relationship = friend.getRelationship();

        // With no relationship yet, status 3 is passed to pick the button style. Otherwise the
        // stored status decides the text, color and background.
        StatusConfiguration custom = FriendsHelper.getFriendStatusConfigurations(relationship == null? 3: relationship.getStatus(), this);
        String text = custom.getButtonName();
        Drawable drawable = custom.getDrawable();
        buttonLayout.setBackground(drawable);
        button.setTextColor(custom.getColor());
        button.setText(text);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This non-cancelable dialog blocks further taps until a callback hides it. Each
                // success, in-success and failure path below calls hide.
                final ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setTitle(getResources().getString(R.string.loading_title));
                progressDialog.setCancelable(false);
                progressDialog.show();

                FriendsApi api = FriendsApi.getInstance(ProfileActivity.this);

                // Branches on the friend's current relationship, which a follow below sets.
                if (friend.getRelationship() != null) {

                    // The next status is computed from the current one. When it is 0, the tap is
                    // also logged as a follow event.
                    int newStatus = FriendsHelper.getNewStatus(friend.getRelationship().getStatus());

                    if (newStatus == 0) {
                        mFirebaseAnalytics.logEvent("follow_button", null);

                    }

                    // The relationship id is a numeric string; parseInt throws for anything else.
                    api.changeStatus(ProfileActivity.this, Integer.parseInt(friend.getRelationship().getId()), newStatus, new ResponseHandler<Friend.Relationship>() {

                        @Override
                        public void handleSuccess(Response<Friend.Relationship> response) {

                            // Writes the server's status onto the friend's existing relationship
                            // object, so later taps compute from it.
                            Friend.Relationship relationship = friend.getRelationship();
                            relationship.setStatus(response.body().getStatus());
                            friend.setRelationship(relationship);

                            StatusConfiguration custom = FriendsHelper.getFriendStatusConfigurations(response.body().getStatus(), ProfileActivity.this);
                            String text = custom.getButtonName();
                            Drawable drawable = custom.getDrawable();
                            buttonLayout.setBackground(drawable);
                            button.setTextColor(custom.getColor());
                            button.setText(text);


                            // Becoming a friend fetches that friend's week data for the current
                            // date and rebuilds the pager with four pages. Any other status clears
                            // the metrics and rebuilds with only the driving page.
                            if (response.body().getStatus() == FriendsHelper.FRIEND) {
                                // Get Friends Week Data
                                UsersApi.getInstance(ProfileActivity.this).getWeekData(ProfileActivity.this, Long.parseLong(friend.getId()), Calendar.getInstance().getTime(), new ResponseHandler<UserMetricsResponse>() {
                                    @Override
                                    public void handleSuccess(Response<UserMetricsResponse> response) {

                                        userMetricsResponse = response.body();

                                        setupViewPager(viewPager);
                                        // The dialog is hidden only after the pager is rebuilt.
                                        progressDialog.hide();
                                    }

                                    @Override
                                    public void handleInSuccess(Response response) { progressDialog.hide(); }

                                    @Override
                                    public void handleFailure() { progressDialog.hide(); }
                                });

                            } else {
                                userMetricsResponse = null;
                                setupViewPager(viewPager);
                                progressDialog.hide();
                            }



                        }

                        @Override
                        public void handleInSuccess(Response<Friend.Relationship> response) { progressDialog.hide(); }

                        @Override
                        public void handleFailure() { progressDialog.hide(); }

                    });
                } else {

                    // With no relationship yet, this creates one for the friend's numeric id. On
                    // success it is stored on friend, so the next tap takes the changeStatus
                    // branch.
                    api.postRelationship(ProfileActivity.this, Integer.parseInt(friend.getId()), new ResponseHandler<Friend.Relationship>() {

                        @Override
                        public void handleSuccess(Response<Friend.Relationship> response) {

                                friend.setRelationship(response.body());
                                StatusConfiguration custom = FriendsHelper.getFriendStatusConfigurations(response.body().getStatus(), ProfileActivity.this);
                                String text = custom.getButtonName();
                                Drawable drawable = custom.getDrawable();
                                button.setText(text);
                                button.setBackground(drawable);
                                button.setTextColor(custom.getColor());

                                // Same follow-up as the branch above: FRIEND loads week data and
                                // rebuilds the pager, while any other status clears the metrics
                                // and rebuilds.
                                if (response.body().getStatus() == FriendsHelper.FRIEND) {
                                    // Get Friends Week Data
                                    UsersApi.getInstance(ProfileActivity.this).getWeekData(ProfileActivity.this, Long.parseLong(friend.getId()), Calendar.getInstance().getTime(), new ResponseHandler<UserMetricsResponse>() {
                                        @Override
                                        public void handleSuccess(Response<UserMetricsResponse> response) {

                                            userMetricsResponse = response.body();

                                            setupViewPager(viewPager);
                                            progressDialog.hide();
                                        }

                                        @Override
                                        public void handleInSuccess(Response response) { progressDialog.hide(); }

                                        @Override
                                        public void handleFailure() { progressDialog.hide(); }
                                    });

                                } else {
                                    userMetricsResponse = null;
                                    setupViewPager(viewPager);
                                    progressDialog.hide();
                                }

                        }

                        @Override
                        public void handleInSuccess(Response<Friend.Relationship> response) { progressDialog.hide(); }

                        @Override
                        public void handleFailure() { progressDialog.hide(); }

                    });

                }
            }
        });


        TextView totalTrips = (TextView) findViewById(R.id.totalTripsValue);
        // Total trips are printed as a plain integer in the device locale.
        totalTrips.setText(String.format(Locale.getDefault(), "%d",friend.getTotalTrips()));

        TextView totalTime = (TextView) findViewById(R.id.totalTimeValue);
        totalTime.setText(friend.getTotalTimeWithUnits(this));

        TextView totalDistance = (TextView) findViewById(R.id.totalDistanceValue);
        // Distance and speeds are formatted by UserUnitsHelper, while time and acceleration use
        // the friend's own unit formatters.
        totalDistance.setText(UserUnitsHelper.getDistance(this, friend.getTotalDistance()));

        TextView maxSpeed = (TextView) findViewById(R.id.maxSpeedValue);
        maxSpeed.setText(UserUnitsHelper.getSpeed(this, friend.getMaxSpeed()));

        TextView averageSpeed = (TextView) findViewById(R.id.AverageSpeedValue);
        averageSpeed.setText(UserUnitsHelper.getSpeed(this, friend.getAverageSpeed()));

        TextView maxAccelTextView = (TextView) findViewById(R.id.MaxAccelValue);
        maxAccelTextView.setText(friend.getMaxAccelWithUnits(this));
    }
}
