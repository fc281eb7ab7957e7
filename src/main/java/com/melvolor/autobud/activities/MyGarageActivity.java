/*
 * Shows the user's vehicles in a pull-to-refresh list and marks the one whose resource URI matches
 * the stored default. Each row's popup menu can set that vehicle as default, open the edit or
 * Bluetooth screen, or delete it. onCreate wires the list, swipe container, footer spinner and
 * adapter in that order, then calls fetchVehicles. fetchVehicles asks VehiclesHelper for vehicles
 * and routes both the success and the failure list through handleFetchResponse, which refills the
 * adapter. The vehicleResourceUri field comes from the launching intent or the saved bundle,
 * drives the default badge and is updated after a successful default change. Any result from a
 * launched screen triggers another fetch.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.helpers.ImageLoadedCallback;
import com.melvolor.autobud.helpers.MyGarageHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.VehiclesHelper;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.OfflineCallback;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyGarageActivity extends GlobalInformationActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult ignores them and refetches for
     * every result.
     */
    private final Integer ADD = 0;
    private final Integer EDIT = 1;
    private final Integer BLUETOOTH = 2;
    private MyGarageAdapter myGarageAdapter;
    private VehicleApi vehicleApi;
    private ListView listView;
    /**
     * True until the first non-empty fetch result; only while true does fetchVehicles show the
     * centre spinner, so later reloads rely on the swipe indicator.
     */
    private boolean firstLoad;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Resource URI of the default vehicle, compared with each row's vehicle to show the default
     * badge and kept across recreation through onSaveInstanceState.
     */
    private String vehicleResourceUri;
    private ProgressBar spinner;
    private View footerSpinner;
    /**
     * First visible position from the previous scroll callback, compared with the new one to tell
     * the scroll direction.
     */
    private int mLastFirstVisibleItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up arrow returns RESULT_OK with an empty intent; every other item is still reported
        // as handled because the method returns true for all.
        if (menuItem.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Content View
        setContentView(R.layout.activity_my_garage);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // Ads are initialised on every create, but a banner is requested only when ad removal was
        // not bought and the user is not a tester.
        if(!RemoveAdsHelper.isPurchaseItemSharedPreferences(this)  && !UserHelper.isTester(this)) {
            AdRequest adRequest = UserHelper.getAdRequest();
            AdView mAdView = (AdView) findViewById(R.id.adMyGarageView);
            mAdView.loadAd(adRequest);
        }
        ((FloatingActionButton) findViewById(R.id.addVehicleButtonLayout)).setVisibility(View.VISIBLE);
        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_garage_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Application font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        //Savedinstance of variables
        if (savedInstanceState == null) {
            //SavedInstance is null > first time create
            vehicleResourceUri = getIntent().getExtras().getString("vehicleResourceUri");
        } else {
            //SavedInstance is not null
            String vehicleResourceUriTemp = savedInstanceState.getString("vehicleResourceUri");
            // A fresh start needs the launching intent to carry extras, or getExtras() is null and
            // throws; on recreation the saved URI is used only if one was stored.
            if(vehicleResourceUriTemp != null)  {
                vehicleResourceUri = vehicleResourceUriTemp;
            }
        }

        //Instance VehicleApi
        vehicleApi = VehicleApi.getInstance(this);
        // Set before the first fetch so the centre spinner shows during the initial load.
        firstLoad = true;
        spinner = (ProgressBar) findViewById(R.id.spinner);

        // listView must be assigned first because the next three steps use it, and the footer is
        // added before the adapter is set, as older Android versions require for ListView footers.
        setListView();
        setSwipeContainer();
        setFooterSpinner();
        setMyGarageAdapter();

        fetchVehicles();
        onClickAddVehicle();

        //Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("my_garage_menu", null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy applies the default font configured in onCreate to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the URI only when it is known, matching the null check made when onCreate
        // restores it.
        if(outState != null && vehicleResourceUri != null) {
            outState.putString("vehicleResourceUri", vehicleResourceUri);
        }
    }

    private void setListView() {
        listView = (ListView) this.findViewById(R.id.listview);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.addVehicleButtonLayout);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling down slides the button off screen by its height plus its bottom
                // margin, e.g. a 56 px button with a 16 px margin moves 72 px; the cast needs the
                // button to sit directly in a CoordinatorLayout.
                if(mLastFirstVisibleItem < firstVisibleItem) {
                    int bottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
                    fab.animate().setDuration(100).translationY(fab.getHeight() + bottomMargin).setInterpolator(new DecelerateInterpolator()).start();
                    Log.i("SCROLLING DOWN","TRUE");
                }
                // Scrolling up returns the button to its laid-out position; an unchanged first
                // position leaves it where it is.
                if(mLastFirstVisibleItem > firstVisibleItem) {
                    fab.animate().setDuration(100).translationY(0).setInterpolator(new LinearInterpolator()).start();
                    Log.i("SCROLLING UP","TRUE");
                }
                // Recorded after both checks so the next callback compares against this one.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    private void setSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reuses the normal fetch; once a non-empty load has cleared firstLoad,
                // only the swipe indicator shows.
                fetchVehicles();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setMyGarageAdapter() {
        // Starts empty; rows arrive through handleFetchResponse, which clears and refills this
        // adapter.
        myGarageAdapter = new MyGarageAdapter(this, new ArrayList<Vehicle>());
        listView.setAdapter(myGarageAdapter);
    }

    private void setFooterSpinner() {
        // Inflated without a parent, so the footer gets the list's default layout params when it
        // is added.
        footerSpinner = View.inflate(this, R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        // The footer keeps its space in the list but stays hidden; handleFetchResponse sets it
        // invisible again after each non-empty load.
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Array-backed adapter whose getView does its own inflation, so the resource id 0 given to
     * super is never used.
     */
    private class MyGarageAdapter extends ArrayAdapter<Vehicle> {

        public MyGarageAdapter(Context context, List<Vehicle> vehicles) {
            super(context, 0, vehicles);
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
            // Get the data item for this position
            final Vehicle vehicle = getItem(position);
            // convertView is ignored, so every call inflates a new row instead of recycling one,
            // and no per-row state needs resetting.
            View listItem = LayoutInflater.from(getContext()).inflate(R.layout.item_my_garage_list, parent, false);

            listItem = setVehicleListItem(listItem, vehicle, position);
            listItem.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            // Clears any click listener on the whole row; actions are reached only through the
            // more button's popup.
            listItem.setOnClickListener(null);

            return listItem;
        }

        @SuppressLint("SetTextI18n")
        private View setVehicleListItem(View listItem, final Vehicle vehicle, final int position) {
            final ImageView logo = listItem.findViewById(R.id.vehicleLogo);
            // Any exception while reading the make, building the logo URL or starting the request
            // falls back to loading the bundled car drawable.
            try {
                String logoUrl = VehiclesHelper.getVehicleLogoUrl(vehicle.getMake(getContext()));
                Picasso.with(getContext())
                        .load(logoUrl)
                        .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_logo_car))
                        .into(logo, new ImageLoadedCallback() {
                            @Override
                            public void onSuccess() {
                                // A loaded logo is tinted dark gray before the callback's own
                                // onSuccess runs.
                                logo.setColorFilter(ContextCompat.getColor(getContext(), R.color.darkGray));
                                super.onSuccess();
                            }

                            @Override
                            public void onError() {
                                // The primary-colour tint is immediately replaced by null, so
                                // after an error the placeholder is shown untinted.
                                logo.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                                logo.setColorFilter(null);
                            }
                        });

            } catch (Exception e) {
                Picasso
                        .with(getContext())
                        .load(R.drawable.ic_logo_car)
                        .into(logo);
            }

            TextView vehicleDescription = listItem.findViewById(R.id.vehicleDescription);
            // The engine reference is appended after a space unless it is the literal "-", e.g.
            // "Model A" with engine "1.6" gives "Model A 1.6", and with "-" just "Model A".
            String vehicleName = vehicle.getVehiculumSpecs().getMakeModel(getContext()) + (vehicle.getVehiculumSpecs().getEngineRef().equalsIgnoreCase("-") ? "" : " " + vehicle.getVehiculumSpecs().getEngineRef());
            vehicleDescription.setText(vehicleName);

            TextView vehicleDetails = listItem.findViewById(R.id.vehicleDetails);
            // Fuel type and body style are stored as numeric strings used as indexes into the
            // lists MyGarageHelper returns; a non-numeric value throws NumberFormatException, and
            // these lines lie outside the try.
            String fuelType = MyGarageHelper.getFueltypeList(MyGarageActivity.this).get(Integer.parseInt(vehicle.getVehiculumSpecs().getFuelType()));
            String bodystyle = MyGarageHelper.getBodystyleList(MyGarageActivity.this).get(Integer.parseInt(vehicle.getVehiculumSpecs().getBodystyle()));
            // Details read year, fuel, optional displacement and body, e.g. 2015, diesel, 1598 and
            // hatchback give "2015 • diesel • 1598cc • hatchback", and without a displacement
            // "2015 • diesel • hatchback".
            String details = vehicle.getYear() + " • " + fuelType + " • ";
            if(vehicle.getVehiculumSpecs().getEngineDisplacement() != null) {
                details += vehicle.getVehiculumSpecs().getEngineDisplacement() + "cc • " + bodystyle;
            } else {
                details += bodystyle;
            }
            vehicleDetails.setText(details);

            ImageView defaultImage = listItem.findViewById(R.id.defaultVehicleImage);
            // The badge is shown only for the vehicle matching vehicleResourceUri; because rows
            // are never reused, no other row needs it hidden again.
            if(vehicle.getResourceUri().equals(vehicleResourceUri)) {
                defaultImage.setVisibility(View.VISIBLE);
            }

            ImageView bluetoothImage = listItem.findViewById(R.id.bluetoothImage);
            // The Bluetooth icon shows only when an identifier is set and non-empty.
            if(vehicle.getBluetoothIdentifier() != null && !vehicle.getBluetoothIdentifier().equals("")) {
                bluetoothImage.setVisibility(View.VISIBLE);
            }

            TextView drivingValue = listItem.findViewById(R.id.drivingValue);
            // The score is the integer mean of economy and safety, truncated: economy 7 and safety
            // 8 give 7.
            int mark = (vehicle.getEconomy() + vehicle.getSafety()) / 2;
            drivingValue.setText(String.format(Locale.getDefault(), "%d", mark));

            LinearLayout moreButton = listItem.findViewById(R.id.moreButtonLayout);
            final LinearLayout anchorLayout = listItem.findViewById(R.id.anchorLayout);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup anchors on a separate layout rather than the button, and takes the
                    // row's position for later removal.
                    showPopup(anchorLayout, vehicle, position);
                }
            });

            LinearLayout checkLayout = listItem.findViewById(R.id.checkLayout);
            // The check column is always hidden on this screen.
            checkLayout.setVisibility(View.GONE);
            return listItem;
        }
    }

    /**
     * Builds the row's action menu; each handled item returns true, and unknown ids return false
     * so the menu framework can handle them.
     */
    private void showPopup(View v, final Vehicle vehicle, final int position) {
        PopupMenu popup = new PopupMenu(MyGarageActivity.this, v, Gravity.END);
        final Gson gson = new Gson();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.moreDefaultVehicle:
                        // Default change: the user object is changed and sent to the server; only
                        // on success is it saved to preferences, the badge URI updated and the
                        // list refetched so the badge moves.
                        final User user = UserHelper.getUser(MyGarageActivity.this);
                        user.getDefaultVehicle().setVehicle(vehicle);
                        UsersApi.getInstance(MyGarageActivity.this).editUserSettings(MyGarageActivity.this, user, new ResponseHandler<PostEditUserResponse>() {
                            @Override
                            public void handleSuccess(Response<PostEditUserResponse> response) {
                                user.getDefaultVehicle().setVehicle(vehicle);
                                UserHelper.saveUserOnSharedPreferences(MyGarageActivity.this, user);
                                vehicleResourceUri = vehicle.getResourceUri();
                                fetchVehicles();
                            }

                            @Override
                            public void handleInSuccess(Response<PostEditUserResponse> response) {}

                            @Override
                            public void handleFailure() {
                                // Only the centre spinner is hidden; vehicleResourceUri stays
                                // unchanged, so the badge remains on the previous default.
                                spinner.setVisibility(View.INVISIBLE);
                            }
                        });
                        return true;
                    case R.id.moreEdit:
                        Intent intent = new Intent(MyGarageActivity.this, AddOrEditVehicleActivity.class);
                        // The vehicle is passed as its Gson JSON string under the "vehicle" extra;
                        // the Bluetooth item uses the same key.
                        intent.putExtra("vehicle", gson.toJson(vehicle));
                        startActivityForResult(intent, EDIT);
                        return true;
                    case R.id.moreDelete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyGarageActivity.this);
                        builder.setTitle(getResources().getString(R.string.delete_vehicle_alert_title));
                        builder.setMessage(getResources().getString(R.string.delete_vehicle_alert_subtitle));
                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Two guards run before any request: the last remaining vehicle
                                // cannot be deleted, and neither can the user's default vehicle.
                                if(myGarageAdapter.getCount() == 1) {
                                    showError(0, getResources().getString(R.string.delete_vehicle_alert_title), getResources().getString(R.string.delete_only_vehicle_error));
                                } else {

                                    Vehicle defaultVehicle = UserHelper.getUser(MyGarageActivity.this).getDefaultVehicle().getVehicle();

                                    // Matched by id against the default vehicle stored on the
                                    // user, not against vehicleResourceUri.
                                    if(defaultVehicle.getId() == vehicle.getId()) {
                                        showError(0, getResources().getString(R.string.delete_vehicle_alert_subtitle), getResources().getString(R.string.delete_default_vehicle_error));
                                    } else {
                                        vehicleApi.deleteVehicle(MyGarageActivity.this, vehicle.getId(), new ResponseHandler<String>() {
                                            @Override
                                            public void handleSuccess(Response<String> response) {
                                                // Removes the adapter item at the position captured
                                                // when the row was built, which refreshes the list,
                                                // then deletes the local Sugar ORM record of the
                                                // vehicle.
                                                Vehicle adapterItem = myGarageAdapter.getItem(position);
                                                myGarageAdapter.remove(adapterItem);
                                                SugarRecord.delete(vehicle);
                                            }

                                            @Override
                                            public void handleInSuccess(Response response) {
                                                // Any non-success server response is reported to the
                                                // user as the vehicle still having trips.
                                                String errorTitle = getResources().getString(R.string.delete_vehicle_alert_title);
                                                String errorMessage = getResources().getString(R.string.delete_vehicle_with_trips_error);
                                                showError(0, errorTitle, errorMessage);
                                            }

                                            @Override
                                            public void handleFailure() {
                                                spinner.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                        // The created dialog is discarded; show() builds and displays a dialog
                        // itself.
                        builder.create();
                        builder.show();
                        return true;
                    case R.id.moreBluetooth:
                        Intent bluetoothIntent = new Intent(MyGarageActivity.this, BluetoothActivity.class);
                        bluetoothIntent.putExtra("vehicle", gson.toJson(vehicle));
                        startActivityForResult(bluetoothIntent, BLUETOOTH);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.my_garage_popup_more);
        popup.show();
    }

    private void populateVehicleList(List<Vehicle> vehicles) {
        // Appends without clearing; handleFetchResponse clears first so a reload replaces the rows
        // instead of duplicating them.
        myGarageAdapter.addAll(vehicles);
    }

    /**
     * An empty list hides the list layout and stops the loading indicators. A non-empty one
     * replaces the adapter contents and stops every loading indicator.
     */
    private void handleFetchResponse(List<Vehicle> vehicles) {
        if(vehicles.size() == 0) {
            ((RelativeLayout)findViewById(R.id.listViewLayout)).setVisibility(View.GONE);
            spinner.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);
        } else {
            ((RelativeLayout)findViewById(R.id.listViewLayout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.emptyLayout)).setVisibility(View.GONE);
            // firstLoad changes only on a non-empty result, so after empty results the centre
            // spinner keeps appearing on each fetch.
            if(firstLoad) {
                firstLoad = false;
            }
            spinner.setVisibility(View.INVISIBLE);
            // Clearing before refilling makes each reload replace the previous rows.
            myGarageAdapter.clear();
            populateVehicleList(vehicles);
            swipeContainer.setRefreshing(false);
            footerSpinner.setVisibility(View.INVISIBLE);
        }
    }

    private void fetchVehicles() {
        if(firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }
        // Both success and failure pass a vehicle list to handleFetchResponse, so a failed fetch
        // still fills the list from the items handed to handleFailure; an unsuccessful response
        // goes to handleInSuccess, which changes no indicator.
        VehiclesHelper.getAndUpdateVehicles(MyGarageActivity.this, new OfflineCallback<Vehicle>() {
            @Override
            public void handleSuccess(List<Vehicle> items) {
                handleFetchResponse(items);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Vehicle>> response) {

            }

            @Override
            public void handleFailure(List<Vehicle> items) {
                handleFetchResponse(items);
            }
        });
    }

    private void onClickAddVehicle() {
        FloatingActionButton addVehicleBtn = (FloatingActionButton) findViewById(R.id.addVehicleButtonLayout);
        addVehicleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MyGarageActivity.this, AddOrEditVehicleActivity.class);
                // Uses the ADD request code; whatever the result, onActivityResult refetches.
                startActivityForResult(intent, ADD);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returned result, including cancellations and any request code, reloads the list.
        fetchVehicles();
    }

}
