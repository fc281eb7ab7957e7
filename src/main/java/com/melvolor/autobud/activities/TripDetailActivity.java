/*
 * Shows one recorded trip with its figures, a route map, its likes and, for remote trips, a paged
 * comment thread, and lets the user edit, delete or share it. onCreate reads the trip id and flags
 * from the intent or from saved state. It then loads the trip from the local Sugar database or
 * through TripsApi, and both paths render the figures and start loading the route samples. The map
 * and the samples can arrive in either order, so the isMapLoaded and samplesRead flags decide
 * whether onMapLoaded or the sample download draws the route. The send button posts a comment or
 * toggles a like, and scrollTo brings the comments into view while swapping the options menu as
 * the soft keyboard opens and closes.
 */
package com.melvolor.autobud.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.CommentsApi;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.TripsApi;
import com.melvolor.autobud.helpers.AnimationsHelper;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.DrivingStyleChartHelper;
import com.melvolor.autobud.helpers.GetSamplesInformation;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.helpers.LikesHelper;
import com.melvolor.autobud.helpers.MapHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.ShareHelper;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.Comment;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own map callback: onMapReady receives the map and registers this activity again so
 * that onMapLoaded runs once the map has finished loading.
 */
public class TripDetailActivity extends GlobalInformationActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Request code used when the editor is started from onClickEditButton; onActivityResult reads
     * the edited trip back for it.
     */
    private static final int EDIT_TRIP = 0;
    /**
     * Request code whose result is handled in the same way as EDIT_TRIP in onActivityResult.
     */
    private static final int COMMENT_TRIP = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String dateTitle;
    /**
     * True when the trip lives in the local database. This switches loading, sample reading and
     * the edit action between local and remote paths.
     */
    private boolean fromDatabase;
    private Trip trip;
    /**
     * Route points shared by the sample download, fillMap and goToFullscreen. A null value means
     * the route is not read yet.
     */
    private List<Sample> samples;
    private long tripID;
    /**
     * Index of the trip in the caller's list, returned with results so the caller can update that
     * row. A value of -1 means the intent carried none.
     */
    private int position;
    private GoogleMap googleMap;
    private ListView listView;
    private CommentsAdapter commentsAdapter;
    private CommentsApi commentsApi;
    /**
     * Set in onCreate and cleared after the first comment response, so the spinner and the initial
     * scroll to the comments happen only once.
     */
    private boolean firstLoad;
    private ProgressBar spinner;

    /**
     * Scroll animation started by scrollTo. It is kept so that a new scroll is not started while
     * one is still running.
     */
    ObjectAnimator objectAnimator;
    private ProgressDialog progress;

    private final int STORAGE_PERMISSION = 0;
    private int pos;
    /**
     * Names the screen that opened this one. "trip" enables the more menu, and "social_comment"
     * keeps the keyboard allowed and scrolls to the comments.
     */
    private String parent = "";
    private boolean goToComments;
    /**
     * isMapLoaded is set by onMapLoaded and samplesRead by the remote download; together they
     * decide which of the two draws the route.
     */
    private boolean isMapLoaded = false;
    private boolean samplesRead = false;
    /**
     * optionsMenu and inflater are captured in onCreateOptionsMenu so that scrollTo can clear and
     * refill the menu later.
     */
    private Menu optionsMenu;
    private MenuInflater inflater;
    /**
     * Edge flags for the keyboard: each one lets the menu swap run once per opening or closing,
     * not on every layout pass.
     */
    private boolean keyboardFirstTimeOpen = true;
    private boolean keyboardFirstTimeClose = true;

    /**
     * Last page of comments received. Its meta next link drives infinite scrolling, and null means
     * no more pages are to be fetched.
     */
    private ListResponse<Comment> currentListResponse;
    /**
     * Share card built in createViewToShare. It is kept in a field because, when storage
     * permission has to be asked first, onRequestPermissionsResult shares it later.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);

        // Blocking loader shown until the map is loaded. Cancelling it closes the whole screen
        // rather than leaving a half-filled page.
        progress = new ProgressDialog(this);
        progress.setTitle(getResources().getString(R.string.loading_title));
        progress.setMessage(getResources().getString(R.string.loading_description_trip));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        progress.show();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("trip_detail", null);

        // Ads load only for users who have not bought ad removal and are not testers.
        if (!RemoveAdsHelper.isPurchaseItemSharedPreferences(this) && !UserHelper.isTester(this)) {
            AdView mAdView = (AdView) findViewById(R.id.adTripDetailView);
            AdRequest adRequest = UserHelper.getAdRequest();
            mAdView.loadAd(adRequest);
        }

        // Sets the default Calligraphy font; attachBaseContext wraps the context so views inflated
        // here pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady is called with it when it is ready.
        map.getMapAsync(this);

        final ViewGroup view = (ViewGroup) findViewById(R.id.mapLayout);
        view.requestTransparentRegion(view);

        ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
        // Any touch on the scroll area hides the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyBoard();
                return false;
            }
        });

        // Fresh launch reads the intent extras; recreation reads what onSaveInstanceState wrote.
        // goToComments is not written there, so after recreation the bundle default of false is
        // used.
        if (savedInstanceState == null) {
            dateTitle = getIntent().getExtras().getString("date");
            tripID = (long) getIntent().getExtras().get("tripID");
            position = getIntent().getIntExtra("position", -1);
            parent = getIntent().getExtras().getString("parent");
            fromDatabase = getIntent().getExtras().getBoolean("fromDatabase");
            goToComments = getIntent().getExtras().getBoolean("goToComments");
        } else {
            long tripID = savedInstanceState.getLong("tripId");
            int position = savedInstanceState.getInt("position");
            String parent = savedInstanceState.getString("parent");
            String dateTitle = savedInstanceState.getString("date");
            boolean fromDatabase = savedInstanceState.getBoolean("fromDatabase");
            goToComments = savedInstanceState.getBoolean("goToComments");
            // Saved values are applied only when a parent was saved; otherwise the fields keep
            // their initial values, including an empty parent and a trip id of 0.
            if (parent != null) {
                this.dateTitle = dateTitle;
                this.tripID = tripID;
                this.position = position;
                this.parent = parent;
                this.fromDatabase = fromDatabase;
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(dateTitle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A local trip has no server comments. The loader hides at once, and the method returns
        // before the comment list, send button and message listeners are set up.
        if (fromDatabase) {
            progress.hide();
            // findById returns null for an unknown id; the screen then keeps its layout defaults
            // and no samples are read.
            trip = SugarRecord.findById(Trip.class, tripID);
            if (trip != null) {
                setTripListItem(trip);
                getInformation();
            }
            return;
        } else {
            // Remote trips are fetched by id. Rendering and the sample download start only after
            // the response, while the comment setup below runs at once.
            TripsApi.getInstance(this).getTrip(this, tripID, new ResponseHandler<Trip>() {
                @Override
                public void handleSuccess(Response<Trip> response) {
                    trip = response.body();
                    if (trip != null) {
                        setTripListItem(trip);
                        getInformation();
                    }
                }

                // Without the trip no samples come, so the map that waits for them is never
                // filled: the error shows here.
                @Override
                public void handleInSuccess(Response<Trip> response) {
                    showServerError();
                }

                @Override
                public void handleFailure() {
                    showServerError();
                }
            });
        }

        // Order matters from here on: spinner and listView must be found and the adapter created
        // before fetchComments uses them.
        firstLoad = true;
        spinner = (ProgressBar) findViewById(R.id.spinner);
        checkMessage();
        onSendClickButton();
        setListView();
        setCommentsAdapter();
        fetchComments();

        // The keyboard stays hidden on entry unless the screen was opened to write a comment; a
        // null parent skips this step.
        if (parent != null && !parent.equals("social_comment")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled; every item returns true.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Returns the possibly edited or re-liked trip as JSON with its list position, so the
            // caller can refresh that entry.
            Intent extra = new Intent();
            extra.putExtra("position", position);
            extra.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
            setResult(RESULT_OK, extra);
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflater = getMenuInflater();
        optionsMenu = menu;
        // The more menu is added only when opened from a trip list; other parents get an empty
        // menu.
        if (parent != null && parent.equals("trip")) {
            mFirebaseAnalytics.logEvent("share_trip", null);
            moreOptionsEnable();
        }
        return true;
    }

    private void moreOptionsEnable() {
        inflater.inflate(R.menu.more_menu, optionsMenu);
        // The popup is anchored to a layout view rather than the menu item, and it acts on the
        // trip current at the time of the click.
        optionsMenu.findItem(R.id.menu_more).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                View view = findViewById(R.id.anchorLayout);
                showPopup(trip, view);
                return true;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Trip id, position, source flag, parent and title are enough to reload the screen. The
        // trip JSON is also stored, but onCreate does not read it back.
        if (outState != null) {
            outState.putLong("tripId", this.tripID);
            outState.putInt("position", this.position);
            outState.putBoolean("fromDatabase", this.fromDatabase);
            outState.putString("parent", this.parent);
            outState.putString("date", this.dateTitle);
            if (trip != null) {
                outState.putString("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void goToFullscreen() {
        Intent intent = new Intent(this, MapFullscreenActivity.class);
        // The trip goes in the intent, while the samples go through the mapInformation preferences
        // instead.
        Gson gson = new Gson();
        intent.putExtra("trip", gson.toJson(trip));
        intent.putExtra("date", UserUnitsHelper.getTitleDateFormat(trip.getStartTimestamp()));
        SharedPreferences.Editor editor = getSharedPreferences("mapInformation", Context.MODE_PRIVATE).edit();
        // Cleared first so that only this trip's samples remain. commit writes synchronously, so
        // the data is stored before the fullscreen activity starts and reads it.
        editor.clear();
        editor.putString("samples", gson.toJson(samples));
        editor.commit();
        startActivity(intent);
    }

    /**
     * Fills every figure of the detail screen from one trip. It is called again after an edit, a
     * comment result or a refetch, so it must overwrite every field it sets.
     */
    private void setTripListItem(Trip tripData) {
        ((TextView) findViewById(R.id.startLocation)).setText(tripData.getStartLocation());
        ((TextView) findViewById(R.id.endLocation)).setText(tripData.getEndLocation());
        ((TextView) findViewById(R.id.startTime)).setText(TimeHelper.getTimeFromTimestamp(this, tripData.getStartTimestamp()));
        ((TextView) findViewById(R.id.endTime)).setText(TimeHelper.getTimeFromTimestamp(this, tripData.getEndTimestamp()));
        ((TextView) findViewById(R.id.economyValue)).setText(String.valueOf(tripData.getEconomy()));
        ((TextView) findViewById(R.id.safetyValue)).setText(String.valueOf(tripData.getSafety()));
        TextView carInfoView = (TextView) findViewById(R.id.carInformation);
        // A positive vehicle id means a locally stored vehicle; otherwise the vehicle embedded in
        // the trip's vehicle user is used.
        if (tripData.getVehiculumId() > 0) {
            Vehicle vehicle = SugarRecord.findById(Vehicle.class, tripData.getVehiculumId());
            carInfoView.setText(vehicle.getMakeModel(this));
        } else {
            Vehicle vehicle = tripData.getVehicleUser().getVehicle();
            carInfoView.setText(vehicle.getMakeModel(this));
        }
        ((TextView) findViewById(R.id.typeInformation)).setText(tripData.getTripTypeAsString(this));
        ((TextView) findViewById(R.id.distanceInformation)).setText(UserUnitsHelper.getDistance(this, tripData.getDistanceKm()));
        ((TextView) findViewById(R.id.drivingTimeInformation)).setText(tripData.getTravelTimeWithUnits(this));
        ((TextView) findViewById(R.id.idleTimeInformation)).setText(tripData.getIdleTimeWithUnits(this));
        // Shown as a single count. For example, 2 acceleration, 1 cornering and 3 braking events
        // display as 6.
        int numberEvents = tripData.getAbruptAccelerationEvents() + tripData.getHardCorneringEvents() + tripData.getHardBrakingEvents();
        ((TextView) findViewById(R.id.numberEventsInformation)).setText(String.valueOf(numberEvents));
        ((TextView) findViewById(R.id.CO2EmissionsInformation)).setText(UserUnitsHelper.getCO2(this, tripData.getCo2Emissions()));
        ((TextView) findViewById(R.id.maxSpeedInformation)).setText(UserUnitsHelper.getSpeed(this, tripData.getMaxSpeed()));
        ((TextView) findViewById(R.id.averageSpeedInformation)).setText(UserUnitsHelper.getSpeed(this, tripData.getAverageSpeed()));
        ((TextView) findViewById(R.id.altitudeMaxInformation)).setText(UserUnitsHelper.getAltitudeWithUnits(this, tripData.getMaxAltitude()));
        ((TextView) findViewById(R.id.accelerationMaxInformation)).setText(tripData.getAccelMaxAccelWithUnits(this));
        ((TextView) findViewById(R.id.brakingMaxInformation)).setText(tripData.getAccelMaxBrakeWithUnits(this));
        ((TextView) findViewById(R.id.corneringMaxInformation)).setText(tripData.getAccelMaxTurnWithUnits(this));
        TextView notesText = (TextView) findViewById(R.id.notesInformation);
        // An empty description is shown as "-" so the row is never blank.
        if (tripData.getDescription().length() == 0) {
            notesText.setText("-");
        } else {
            notesText.setText(tripData.getDescription());
        }

        // Chart stroke and margin come from dimension resources rounded to whole pixels; each
        // chart draws a single score.
        int width = Math.round(getResources().getDimension(R.dimen.trip_detail_driving_chart_stroke));
        int margins = Math.round(getResources().getDimension(R.dimen.trip_list_driving_chart_margin));
        DrivingStyleChartHelper.draw(this, tripData.getEconomy(), -1, 270, width, margins, findViewById(R.id.economyChart));
        DrivingStyleChartHelper.draw(this, tripData.getSafety(), -1, 270, width, margins, findViewById(R.id.safetyChart));

        fillLikeInformation(false);
    }

    /**
     * Rebuilds the like row from the trip field rather than from a parameter. It names up to two
     * likers and marks the user's like only when they are the first liker; animate is true only
     * after the user has just liked.
     */
    private void fillLikeInformation(Boolean animate) {
        String[] users = new String[2];
        int numLikes = trip.getNum_likes();
        LinearLayout tripDetailInfo = (LinearLayout) findViewById(R.id.tripDetailLikeInfo);
        Boolean userLike = false;
        ImageView sendImageView = (ImageView) findViewById(R.id.sendImageLike);
        ImageView friendsImageView = (ImageView) findViewById(R.id.likeImage);

        // Resets both icons first, so an unlike followed by a refetch clears the red heart.
        sendImageView.setImageResource(R.drawable.ic_love_trip_detail_button);
        friendsImageView.setImageResource(R.drawable.ic_love_user_detail_red);

        if (numLikes > 0) {
            tripDetailInfo.setVisibility(View.VISIBLE);
            tripDetailInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TripDetailActivity.this, FriendsLikeActivity.class);
                    intent.putExtra("tripResourceUri", trip.getResourceUri());
                    startActivity(intent);
                }
            });
            // users gets one name per like up to two. With three likes both slots are filled; with
            // one like users[1] stays null.
            users[0] = trip.getLikeUsers()[0].getName();
            if (trip.getNum_likes() > 1) {
                users[1] = trip.getLikeUsers()[1].getName();
            }
            User user = UserHelper.getUser(this);
            // The user counts as a liker only when listed first in likeUsers; this same check
            // decides like or unlike in onSendClickButton.
            if (trip.getLikeUsers()[0].getId() == user.getId()) {
                sendImageView.setImageResource(R.drawable.ic_love_trip_detail_button_red);
                if (animate) {
                    AnimationsHelper.likeAnimation(sendImageView);
                }
                userLike = true;
            }

            ((TextView) findViewById(R.id.numOfLikes)).setText(StringHelper.getFormattedMessage(this, LikesHelper.getLikeDescription(this, userLike, numLikes, users), "fonts/AhmetAltun-HalisR-Medium.otf", -1));
        } else {
            tripDetailInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Always returns false: remote samples download in the background, so a map tap that finds no
     * samples shows showServerError while they are asked for again. Whichever of the download and
     * onMapLoaded ends last fills the map; the download does it only when the map had no route.
     * For local trips the map is filled here only if onMapLoaded already ran; otherwise
     * onMapLoaded fills it once the samples are set.
     */
    private boolean getInformation() {
        if (!fromDatabase) {
            // The five sample descriptor values are passed in this order to the download task.
            String[] url = new String[]{trip.getSamples().getUrl(), trip.getSamples().getFilename(), trip.getSamples().getAuth(), trip.getSamples().getDate(), trip.getSamples().getMagic()};
            // Runs from the trip callback and from map taps; the UI stays free while the samples
            // download.
            new GetSamplesInformation() {
                @Override
                protected void onPostExecute(String json) {
                    // Read before samples is replaced. When a route was already drawn, a repeat
                    // download updates the data but does not redraw.
                    boolean noRoute = samples == null;
                    Type sampleListType = new TypeToken<Collection<Sample>>() {
                    }.getType();
                    // Parses the downloaded JSON as a collection of Sample using the app's REST
                    // Gson settings.
                    samples = DrivianRestApi.getGsonBuilder().fromJson(json, sampleListType);
                    samplesRead = true;
                    if (isMapLoaded && noRoute) {
                        fillMap();
                    }
                }
            }.execute(url);
        } else {
            // Local samples are the rows whose trip column equals this trip's id, ordered by
            // timestamp.
            samples = Sample.find(Sample.class, "trip = ?", new String[]{String.format(Locale.getDefault(), "%d", trip.getId())}, "", "timestamp", "");
            Log.e(getClass().getName(), "N Samples = " + Integer.toString(samples.size()));
            if (isMapLoaded) {
                Log.e(getClass().getName(), "MAP LOADED");
                fillMap();
                progress.dismiss();
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // All gestures and the map toolbar are turned off, so the map acts as a static preview and
        // taps reach the click listeners set in fillMap.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        // Set before the check below, so a download that finishes after this point sees the flag
        // and draws the route itself.
        isMapLoaded = true;

        // A remote trip whose samples are not read yet gets its map filled when they arrive.
        if (fromDatabase || samplesRead) {
            fillMap();
        }
        // The loader is dismissed here for every trip, even when the remote samples are still
        // downloading.
        progress.dismiss();
    }

    /**
     * Draws the route and installs the tap handlers. It runs once the map is loaded and samples
     * are set, through onMapLoaded, getInformation or the download callback.
     */
    private void fillMap() {
        // The bounds builder is handed to MapHelper along with the samples.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if (samples != null) {
            MapHelper.fillMap(this, googleMap, samples, bounds);
        } else {
            showServerError();
        }

        // Any tap on the map opens the fullscreen route when samples exist; otherwise
        // getInformation asks for them again and an error is shown.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (samples != null) {
                    goToFullscreen();
                } else {
                    if (getInformation()) {
                        goToFullscreen();
                    } else {
                        showServerError();
                    }
                }
            }
        });

        // Marker taps behave like map taps. Returning true consumes the event, so the default
        // marker behaviour does not run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (samples != null) {
                    goToFullscreen();
                } else {
                    if (getInformation()) {
                        goToFullscreen();
                    } else {
                        showServerError();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Local trips cannot be edited. Remote trips are fetched again first, so the editor gets the
     * latest server copy and this screen is refreshed with it.
     */
    private void onClickEditButton() {
        if (fromDatabase) {
            showWarningError(R.string.trip_not_uploaded_title, R.string.trip_not_uploaded_description);
        } else {
            TripsApi.getInstance(this).getTrip(this, tripID, new ResponseHandler<Trip>() {
                @Override
                public void handleSuccess(Response<Trip> response) {

                    trip = response.body();
                    if (trip != null) {
                        setTripListItem(trip);
                        getInformation();
                    }

                    // The editor receives the trip serialized with SerializationHelper's Gson, and
                    // its result comes back through onActivityResult with EDIT_TRIP.
                    Intent intent = new Intent(TripDetailActivity.this, EditTripActivity.class);
                    intent.putExtra("trip", SerializationHelper.getGsonBuilder().toJson(trip));
                    startActivityForResult(intent, EDIT_TRIP);
                }

                @Override
                public void handleInSuccess(Response<Trip> response) {

                }

                @Override
                public void handleFailure() {

                }
            });
        }
    }

    private void showPopup(final Trip trip, View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.moreEdit:
                        // A trip for which isFinished returns true gets the not-uploaded warning
                        // instead of the editor.
                        if (trip.isFinished()) {
                            showError(WARNING, getResources().getString(R.string.trip_not_uploaded_title), getResources().getString(R.string.trip_not_uploaded_description));
                        } else {
                            onClickEditButton();
                        }
                        return true;
                    case R.id.moreDelete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(TripDetailActivity.this);
                        builder.setTitle(getResources().getString(R.string.delete_trip_title));
                        builder.setMessage(getResources().getString(R.string.delete_trip_subtitle));
                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mFirebaseAnalytics.logEvent("delete_trip", null);
                                // Deletion is confirmed through a dialog. On success the app
                                // restarts at MainActivity in a fresh task with GOTO set to 1, so
                                // this screen is not kept.
                                TripsApi.getInstance(TripDetailActivity.this).deleteTrip(TripDetailActivity.this, trip.getResourceUri(), new ResponseHandler<String>() {
                                    @Override
                                    public void handleSuccess(Response<String> response) {
                                        Intent intent = new Intent(TripDetailActivity.this, MainActivity.class);
                                        intent.putExtra("GOTO", 1);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void handleInSuccess(Response response) {
                                        showError(0, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_description));
                                    }

                                    @Override
                                    public void handleFailure() {
                                        showNetworkError();
                                    }
                                });
                            }
                        });
                        // A null listener for Cancel just closes the dialog.
                        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                        builder.create();
                        builder.show();
                        return true;
                    case R.id.moreShare:
                        createViewToShare();
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.inflate(R.menu.trip_detail_popup_more);
        popup.show();
    }

    /**
     * Both request codes are handled the same way: read the returned trip, redraw the figures and
     * pass the trip on as this screen's result, with its position only when one was given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == EDIT_TRIP) {
                trip = DrivianRestApi.getGsonBuilder().fromJson(data.getStringExtra("trip"), Trip.class);
                setTripListItem(trip);
                Intent extra = new Intent();
                extra.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                if (position != -1) {
                    extra.putExtra("position", position);
                }
                setResult(RESULT_OK, extra);
            } else if (requestCode == COMMENT_TRIP) {
                trip = DrivianRestApi.getGsonBuilder().fromJson(data.getStringExtra("trip"), Trip.class);
                setTripListItem(trip);
                Intent extra = new Intent();
                extra.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                if (position != -1) {
                    extra.putExtra("position", position);
                }
                setResult(RESULT_OK, extra);
            }
        }
    }

    /**
     * Builds an off-screen share card with both scores, distance, time and average speed, then
     * shares it once storage permission is granted.
     */
    private void createViewToShare() {
        view = LayoutInflater.from(this).inflate(R.layout.view_share_trip, null);

        RelativeLayout chartLayout = (RelativeLayout) view.findViewById(R.id.drivingStyleChart);
        // Unlike the detail charts, this chart gets both safety and economy with fixed pixel
        // sizes.
        DrivingStyleChartHelper.draw(this, trip.getSafety(), trip.getEconomy(), 270, 26, 7, chartLayout);

        // The overall score is the integer mean: economy 85 and safety 90 give 175 / 2 = 87.
        int score = (trip.getEconomy() + trip.getSafety()) / 2;
        ((TextView) view.findViewById(R.id.drivingScore)).setText(String.format(Locale.getDefault(), "%d", score));

        ((TextView) view.findViewById(R.id.safety)).setText(String.format(Locale.getDefault(), "%d", trip.getSafety()));
        ((TextView) view.findViewById(R.id.economy)).setText(String.format(Locale.getDefault(), "%d", trip.getEconomy()));
        ((TextView) view.findViewById(R.id.distance)).setText(UserUnitsHelper.getDistance(this, trip.getDistanceKm()));
        ((TextView) view.findViewById(R.id.time)).setText(trip.getTravelTimeWithUnits(this));
        ((TextView) view.findViewById(R.id.averageSpeed)).setText(UserUnitsHelper.getSpeed(this, trip.getAverageSpeed()));

        // Without write permission the request is made and sharing waits for
        // onRequestPermissionsResult; with permission the card is shared at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
        } else {
            ShareHelper.shareView(this, view, getResources().getString(R.string.share_trip_title), 251, 315);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION:
                // Only the first grant result is checked, since a single permission was requested;
                // a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShareHelper.shareView(this, view, getResources().getString(R.string.share_trip_title), 251, 315);
                }
        }
    }

    /**
     * The send button has two roles. With text it posts a comment; with an empty field it toggles
     * the user's like on the trip.
     */
    private void onSendClickButton() {
        final EditText message = (EditText) findViewById(R.id.writeMessage);
        final LinearLayout send = (LinearLayout) findViewById(R.id.sendButton);
        commentsApi = CommentsApi.getInstance(this);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until a callback of the request chain runs, which
                // prevents double posts and double likes; every callback path re-enables it.
                send.setEnabled(false);
                if (!message.getText().toString().isEmpty()) {
                    String text = message.getText().toString();
                    // The field is cleared before the request, so the icon switches back to the
                    // heart while the comment is being posted.
                    message.setText("");
                    commentsApi.postComment(TripDetailActivity.this, Long.toString(trip.getId()), text, new ResponseHandler<ListResponse<Comment>>() {
                        @Override
                        public void handleSuccess(Response<ListResponse<Comment>> response) {
                            // The local comment count is raised without refetching the trip, and
                            // the list is reloaded from the first page.
                            trip.setNum_comments(trip.getNum_comments() + 1);
                            fetchComments();
                            message.setText("");
                            send.setEnabled(true);
                            scrollTo();
                        }

                        @Override
                        public void handleInSuccess(Response<ListResponse<Comment>> response) {
                            send.setEnabled(true);
                        }

                        @Override
                        public void handleFailure() {
                            send.setEnabled(true);
                        }
                    });
                } else {
                    User user = UserHelper.getUser(TripDetailActivity.this);
                    // Liking happens when there are no likes or the first liker is someone else;
                    // otherwise the user's like is removed.
                    if (trip.getNum_likes() == 0 || trip.getLikeUsers()[0].getId() != user.getId()) {
                        final TripsApi tripsApi = TripsApi.getInstance(TripDetailActivity.this);
                        tripsApi.postTripLike(TripDetailActivity.this, trip.getId(), new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                                // After a like, the trip is fetched again so the like row reflects
                                // the server's list, with the animation enabled.
                                tripsApi.getTrip(TripDetailActivity.this, trip.getId(), new ResponseHandler<Trip>() {
                                    @Override
                                    public void handleSuccess(Response<Trip> response) {
                                        trip = response.body();
                                        fillLikeInformation(true);
                                        send.setEnabled(true);
                                    }

                                    @Override
                                    public void handleInSuccess(Response<Trip> response) {
                                        send.setEnabled(true);
                                    }

                                    @Override
                                    public void handleFailure() {
                                        send.setEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {
                                send.setEnabled(true);
                            }

                            @Override
                            public void handleFailure() {
                                send.setEnabled(true);
                            }
                        });

                    } else {
                        final TripsApi tripsApi = TripsApi.getInstance(TripDetailActivity.this);
                        tripsApi.deleteTripLike(TripDetailActivity.this, trip.getId(), new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                                // After an unlike the trip is also refetched, but the like row is
                                // redrawn without animation.
                                tripsApi.getTrip(TripDetailActivity.this, trip.getId(), new ResponseHandler<Trip>() {
                                    @Override
                                    public void handleSuccess(Response<Trip> response) {
                                        trip = response.body();
                                        fillLikeInformation(false);
                                        send.setEnabled(true);
                                    }

                                    @Override
                                    public void handleInSuccess(Response<Trip> response) {
                                        send.setEnabled(true);
                                    }

                                    @Override
                                    public void handleFailure() {
                                        send.setEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {
                                send.setEnabled(true);
                            }

                            @Override
                            public void handleFailure() {
                                send.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });
    }

    private void checkMessage() {
        final EditText message = (EditText) findViewById(R.id.writeMessage);
        // The touch listener returns false, so the field still receives focus and clicks normally.
        message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollTo();
            }
        });

        // Every edit scrolls to the comments, and afterTextChanged swaps between the heart icon
        // and the send label depending on whether the field is empty.
        message.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollTo();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                final ImageView imageView = (ImageView) findViewById(R.id.sendImageLike);
                TextView textView = (TextView) findViewById(R.id.sendText);
                if (message.getText().toString().isEmpty()) {
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    // The trip may still be null while a remote load is pending, so the heart
                    // colour is set only once a trip with likes is present.
                    if (trip != null && trip.getNum_likes() > 0) {
                        if (trip.getLikeUsers()[0].getId() == UserHelper.getUser(TripDetailActivity.this).getId()) {
                            imageView.setImageResource(R.drawable.ic_love_red_button);
                        } else {
                            imageView.setImageResource(R.drawable.ic_love);
                        }
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setListView() {
        listView = (ListView) findViewById(R.id.listview);
    }

    private void setListScroller() {
        // Passes 10 to the infinite scroll helper. More pages are asked for only when the last
        // response has a next link, and scrolling either way hides the keyboard.
        listView.setOnScrollListener(new InfiniteScrollListener(10) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                if (currentListResponse != null && (currentListResponse.getMeta().getNext() != null)) {
                    fetchNextComments();
                }
            }

            @Override
            public void onUpScrolling() {
                hideSoftKeyBoard();
            }

            @Override
            public void onDownScrolling() {
                hideSoftKeyBoard();
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Hides the keyboard only while an input is accepting text, using the focused view's
        // window token.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void setCommentsAdapter() {
        // The adapter starts empty; fetchComments clears it and fills it from the server.
        commentsAdapter = new CommentsAdapter(this, new ArrayList<Comment>());
        listView.setAdapter(commentsAdapter);
    }

    /**
     * Reloads the thread from the first page. The adapter and page state are reset before the
     * request, so a later loadMore cannot follow a stale next link.
     */
    private void fetchComments() {
        if (firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }
        currentListResponse = null;
        commentsAdapter.clear();
        commentsApi.getComments(this, tripID, new ResponseHandler<ListResponse<Comment>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Comment>> response) {
                // An empty thread hides the comments section. On the first load it may still
                // scroll down so the user can write the first comment.
                if (response.body().getObjects().size() == 0) {
                    ((RelativeLayout) findViewById(R.id.commentsList)).setVisibility(View.GONE);
                    if (firstLoad) {
                        if (parent != null && (parent.equals("social_comment") || goToComments)) {
                            scrollTo();
                        }
                        firstLoad = false;
                    }
                } else {
                    ((RelativeLayout) findViewById(R.id.commentsList)).setVisibility(View.VISIBLE);
                    // The scroll listener is installed only once a page exists, since loadMore
                    // relies on currentListResponse.
                    setListScroller();
                    spinner.setVisibility(View.INVISIBLE);
                    currentListResponse = response.body();
                    List<Comment> comments = response.body().getObjects();
                    populateCommentsList(comments);
                }
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Comment>> response) {

            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Appends the next page and stores its response so that the following loadMore uses the newer
     * next link.
     */
    private void fetchNextComments() {
        commentsApi.getNextComments(this, currentListResponse, new ResponseHandler<ListResponse<Comment>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Comment>> response) {
                populateCommentsList(response.body().getObjects());
                currentListResponse = response.body();
                // Selects the list index equal to the size of the page just fetched.
                listView.setSelection(response.body().getObjects().size());
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Comment>> response) {

            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Adds a page, then resizes the list and performs the one-time scroll to the comments for
     * screens opened to comment.
     */
    private void populateCommentsList(List<Comment> comments) {
        commentsAdapter.addAll(comments);

        // Expand the list to its full content height, since it sits inside a ScrollView
        int newHeight = getListHeight();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = newHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();

        if (firstLoad) {
            if (parent != null && (parent.equals("social_comment") || goToComments)) {
                scrollTo();
            }
            firstLoad = false;
        }
    }

    /**
     * Computes the list's full content height by inflating and measuring every row. For example,
     * three rows of 120 px with a 2 px divider give 360 + 2 * 2 = 364 px.
     */
    private int getListHeight() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.commentsList);

        int totalHeight = 0;
        int count = commentsAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View childView = commentsAdapter.getView(i, null, relativeLayout);
            // measure(0, 0) passes unspecified specs, so each row reports its natural height.
            childView.measure(0, 0);
            totalHeight += childView.getMeasuredHeight();
        }

        totalHeight += listView.getDividerHeight() * (commentsAdapter.getCount() - 1);

        return totalHeight;
    }

    /**
     * Animates the page down to where the comments begin and registers the keyboard watcher that
     * swaps the options menu.
     */
    private void scrollTo() {

        // A new scroll starts only when none is running; calls during the 2 s animation are
        // ignored.
        if (objectAnimator == null || !objectAnimator.isRunning()) {
            final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
            // Swap the options menu while the soft keyboard is shown
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The comments can answer before the options menu exists
                    if (optionsMenu == null) return;
                    Rect r = new Rect();
                    scroll.getWindowVisibleDisplayFrame(r);
                    int screenHeight = scroll.getRootView().getHeight();
                    // The keyboard height is the part of the root view below the visible frame.
                    // For example, a 1920 px screen with r.bottom at 1100 gives 820 px, above 15 %
                    // (288 px), so the keyboard counts as open.
                    int keypadHeight = screenHeight - r.bottom;
                    if (keypadHeight > screenHeight * 0.15) {
                        // The two flags make the menu swap run once per open or close, not on
                        // every layout pass. optionsMenu and inflater come from onCreateOptionsMenu,
                        // and parent must be non-null because equals is called on it.
                        if (keyboardFirstTimeOpen && parent.equals("trip")) {
                            // While the keyboard is open the more menu is replaced by its blocked
                            // variant, so the popup cannot open over the keyboard.
                            optionsMenu.clear();
                            inflater.inflate(R.menu.more_menu_blocked, optionsMenu);
                        }
                        keyboardFirstTimeOpen = false;
                        keyboardFirstTimeClose = true;
                    } else {
                        if (keyboardFirstTimeClose) {
                            // When the keyboard closes the menu is cleared, and the more menu is
                            // restored only for the trip parent.
                            optionsMenu.clear();
                            if (parent.equals("trip")) {
                                moreOptionsEnable();
                            }
                        }
                        keyboardFirstTimeOpen = true;
                        keyboardFirstTimeClose = false;
                    }
                }
            });

            // Target offset is the sum of every block above the comments: fixed map and line
            // dimensions plus each row's measured height. Each dimension is cast before
            // multiplying, so a line width of 4.5 px adds 4 * 15 = 60 px.
            int scrollTo = (int) getResources().getDimension(R.dimen.route_draw_line_width) * 15 + (int) getResources().getDimension(R.dimen.trip_detail_map_height) + ((RelativeLayout) findViewById(R.id.tripDetailInfo)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.economy)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.safety)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.car)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.type)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.distance)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.drivingTime)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.idleTime)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.numberEvents)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.CO2Emissions)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.maxSpeed)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.averageSpeed)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.altitudeMax)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.accelerationMax)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.brakingMax)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.corneringMax)).getMeasuredHeight() + ((LinearLayout) findViewById(R.id.notes)).getMeasuredHeight();

            // Animates the scrollY property from the current offset to the target over 2000 ms.
            objectAnimator = ObjectAnimator.ofInt(scroll, "scrollY", scroll.getScrollY(), scrollTo).setDuration(2000);
            objectAnimator.start();
        }
    }

    /**
     * Adapter for the comment rows. It keeps its own reference to the backing list so it can spot
     * the last row.
     */
    private class CommentsAdapter extends ArrayAdapter<Comment> {
        final List<Comment> comments;

        public CommentsAdapter(Context context, List<Comment> comments) {
            super(context, 0, comments);
            this.comments = comments;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Comment comment = getItem(position);
            // A new row is inflated on every call rather than reusing convertView; getListHeight
            // relies on this when it passes null.
            View commentItemView = LayoutInflater.from(getContext()).inflate(R.layout.item_comment_list, parent, false);
            View view = setCommentListItem(commentItemView, comment, position);
            // Clearing the click listener makes the rows non-clickable.
            view.setOnClickListener(null);

            return view;
        }

        private View setCommentListItem(View view, Comment comment, int position) {

            CircleImageView photoImageIco = (CircleImageView) view.findViewById(R.id.profilePhoto);
            // The avatar loads only for a non-empty photo URL; otherwise the layout's default
            // image stays.
            if (comment.getUser().getPhotoIco() != null && !comment.getUser().getPhotoIco().equals("")) {
                Picasso.with(getContext()).load(comment.getUser().getPhotoIco()).into(photoImageIco);
            }
            ((TextView) view.findViewById(R.id.name)).setText(comment.getUser().getName());
            ((TextView) view.findViewById(R.id.userClass)).setText(BadgesHelper.getRanksTitlesArray(getContext())[Integer.parseInt(comment.getUser().getRank())]);

            TimeHelper timeHelper = new TimeHelper(TripDetailActivity.this);
            String dateTime = timeHelper.getMessageDate(comment.getCommentDate());

            ((TextView) view.findViewById(R.id.date)).setText(dateTime);
            ((TextView) view.findViewById(R.id.message)).setText(comment.getText());

            // The last row hides the separator line and gets the field background, so the list
            // closes with a framed bottom item.
            if (position == comments.size() - 1) {
                ((LinearLayout) view.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.commentLayout)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.login_fields));
            } else {
                ((LinearLayout) view.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}
