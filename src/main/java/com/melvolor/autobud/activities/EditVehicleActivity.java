/*
 * Lists the user's vehicles and lets them pick one, in a mode set by the "activity" extra. In
 * "settings" mode the tapped vehicle becomes the user's default vehicle, both on the server
 * through the users API and in local preferences. In "edit" mode the tapped vehicle's id and names
 * go back to the caller as the activity result. onCreate reads the mode, resource URI and vehicle
 * id from the intent or saved state, loads the stored user, builds the list, refresh control,
 * footer and adapter in that order, then fetches. Every fetch result replaces the adapter contents
 * and hides all loading indicators.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.ImageLoadedCallback;
import com.melvolor.autobud.helpers.MyGarageHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.VehiclesHelper;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.OfflineCallback;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditVehicleActivity extends GlobalInformationActivity {

    private User user;
    /**
     * Mode string, "settings" or "edit"; any other value leaves the title unset and makes row taps
     * do nothing.
     */
    private String activity;
    /**
     * Compared against each vehicle's resource URI to decide which row shows the default-vehicle
     * marker.
     */
    private String vehicleResourceUri;
    /**
     * In edit mode, the id of the currently chosen vehicle; it is returned on up navigation and
     * decides which row gets the check mark.
     */
    private Long vehicleId;

    private ListView listView;
    private View footerSpinner;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar spinner;

    private VehiclesAdapter vehiclesAdapter;

    /**
     * Stays true until the first fetch result arrives, so only the initial load shows the
     * full-screen spinner and later refreshes rely on the swipe indicator.
     */
    private boolean firstLoad;

    private UsersApi usersApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_garage);

        Toolbar toolbar = findViewById(R.id.toolbar);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        firstLoad = true;
        Gson gson = new Gson();

        // A fresh start reads the extras from the intent; after recreation the same keys are read
        // back from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            activity = getIntent().getExtras().getString("activity");
            if(activity!=null && activity.equals("settings")){
                vehicleResourceUri = getIntent().getExtras().getString("vehicleResourceUri");
                toolbar.setTitle(R.string.default_vehicle);
            }else if(activity!=null && activity.equals("edit")){
                vehicleResourceUri = getIntent().getExtras().getString("vehicleResourceUri");
                vehicleId = getIntent().getExtras().getLong("vehicleId");
                toolbar.setTitle(R.string.vehicle);
            }
        } else {
            String savedVehicleResourceUri = savedInstanceState.getString("vehicleResourceUri");
            String savedActivity = savedInstanceState.getString("activity");
            // Bundle.getLong yields 0 when the key is missing, as in settings mode, but the value
            // is only used in edit mode.
            Long savedVehicleId = savedInstanceState.getLong("vehicleId");
            activity = savedActivity;
            if(savedActivity!=null && savedActivity.equals("settings")){
                toolbar.setTitle(R.string.default_vehicle);
                // A missing saved URI leaves the field null rather than overwriting it.
                if(savedVehicleResourceUri!=null)
                    vehicleResourceUri = savedVehicleResourceUri;
            }else if(savedActivity!=null && savedActivity.equals("edit")){
                toolbar.setTitle(R.string.vehicle);
                if(savedVehicleResourceUri!=null)
                    vehicleResourceUri = savedVehicleResourceUri;
                vehicleId = savedVehicleId;
            }
        }
        setSupportActionBar(toolbar);
        //Habilitamos el botón up
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(activity.equals("settings")){
            setWarningError(true);
        }
        usersApi = UsersApi.getInstance(this);
        // user stays null when nothing is stored, and settings mode
        // dereferences it on tap.
        SharedPreferences settings = getSharedPreferences("userInformation", MODE_PRIVATE);
        String userJson = settings.getString("user", null);
        if(userJson != null){
            user = gson.fromJson(userJson, User.class);
        }

        spinner = findViewById(R.id.spinner);
        // Hidden until fetchVehicles shows it for the first load.
        spinner.setVisibility(View.INVISIBLE);

        // The list view must be found before the footer and adapter are attached to it, and the
        // swipe container and footer must exist before fetchVehicles, whose callbacks reset them.
        setListView();
        setSwipeContainer();
        setFooterSpinner();
        setVehiclesAdapter();
        fetchVehicles();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setListView(){
        listView = findViewById(R.id.listview);
    }

    private void setVehiclesAdapter(){
        // Starts empty; handleFetchVehicles fills it once data arrives.
        vehiclesAdapter = new VehiclesAdapter(this, new ArrayList<Vehicle>());
        listView.setAdapter(vehiclesAdapter);
    }

    private void setFooterSpinner(){
        // Inflated without a parent and added as a list footer; it stays invisible here and is set
        // invisible again after each fetch.
        footerSpinner = View.inflate(this, R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setSwipeContainer(){
        swipeContainer =  findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same fetch; by then firstLoad is false, so the
                // full-screen spinner stays hidden.
                fetchVehicles();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    /**
     * Shared by the success and failure callbacks, so the list is replaced by whatever list the
     * helper passes in either case, and every loading indicator is switched off.
     */
    private void handleFetchVehicles(List<Vehicle> vehicles){
        if(firstLoad){
            firstLoad = false;
        }
        // Clearing before adding keeps a refresh from duplicating rows.
        vehiclesAdapter.clear();
        populateVehiclesList(vehicles);
        swipeContainer.setRefreshing(false);
        footerSpinner.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
    }

    private void fetchVehicles(){
        if(firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }
        // VehiclesHelper returns a list through handleSuccess or handleFailure; handleInSuccess is
        // empty, so a response on that path leaves the list and indicators unchanged.
        VehiclesHelper.getAndUpdateVehicles(EditVehicleActivity.this, new OfflineCallback<Vehicle>() {
            @Override
            public void handleSuccess(List<Vehicle> values) {
                handleFetchVehicles(values);
            }

            @Override
            public void handleFailure(List<Vehicle> values) {
                handleFetchVehicles(values);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Vehicle>> response) {

            }
        });
    }

    private void populateVehiclesList(List<Vehicle> vehicles){
        vehiclesAdapter.addAll(vehicles);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //Como tiene el setDisplayHomeAsUpEnabled(true), el id de la flecha up es android.R.id.home
        if(id == android.R.id.home) {
            Intent i = new Intent();
            //Enviamos el bundle de información
            if(activity!=null && activity.equals("edit"))
                i.putExtra("vehicleId", vehicleId);
            setResult(RESULT_OK, i);
            finish();
        }
        // Every menu item is reported as handled, not only the up arrow.
        return true;
    }

    /**
     * Writes the keys onCreate reads back, and only when the mode is known and the values are
     * non-null.
     */
    public void onSaveInstanceState( Bundle bundle) {
        super.onSaveInstanceState(bundle);
        //Si se ha rotado la pantalla, salvaremos el id del vehículo en cuestión

        if(bundle != null){
            if (activity != null) {
                bundle.putString("activity",activity);
                if (activity.equals("settings")) {
                    if (vehicleResourceUri != null)
                        bundle.putString("vehicleResourceUri",vehicleResourceUri);
                } else if (activity.equals("edit")) {
                    if (vehicleResourceUri != null)
                        bundle.putString("vehicleResourceUri",vehicleResourceUri);
                    if (vehicleId != null)
                        bundle.putLong("vehicleId", vehicleId);
                }
            }
        }
    }


    /**
     * Passes resource id 0 to the superclass because getView inflates its own row layout.
     */
    private class VehiclesAdapter extends ArrayAdapter<Vehicle> {

        public VehiclesAdapter(Context context, List<Vehicle> vehicles) {
            super(context, 0, vehicles);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recogemos el objeto que queremos mostrar
            final Vehicle vehicle = getItem(position);
            // A new row is inflated on every call instead of reusing convertView, so no visibility
            // state from a recycled row carries over.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_garage_list, parent, false);
            setVehicleListItem(convertView, vehicle);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity!=null){
                        if(activity.equals("settings")){
                            // userToUpdate refers to the same User object as user, so this change
                            // is already applied to user before the request is sent.
                            User userToUpdate = user;
                            userToUpdate.getDefaultVehicle().setVehicle(vehicle);

                            // Nothing waits for this request. The screen saves the user locally
                            // and finishes right after issuing it. Its success handlers are empty,
                            // and failure only resets the indicators.
                            usersApi.editUserSettings(EditVehicleActivity.this, userToUpdate, new ResponseHandler<PostEditUserResponse>() {
                                @Override
                                public void handleSuccess(Response<PostEditUserResponse> response) {

                                }

                                @Override
                                public void handleInSuccess(Response<PostEditUserResponse> response) {

                                }

                                @Override
                                public void handleFailure() {
                                    spinner.setVisibility(View.INVISIBLE);
                                    swipeContainer.setRefreshing(false);
                                }
                            });

                            user.getDefaultVehicle().setVehicle(vehicle);
                            // Persisting to shared preferences means later reads of
                            // "userInformation" see the new default vehicle.
                            UserHelper.saveUserOnSharedPreferences(EditVehicleActivity.this, user);
                            finish();
                        }else if(activity.equals("edit")){
                            // Edit mode returns the chosen vehicle's id plus its make, model and
                            // combined make-model strings.
                            Intent i = new Intent();
                            i.putExtra("vehicleId",vehicle.getId());
                            i.putExtra("vehicleMake",vehicle.getMake(getContext()));
                            i.putExtra("vehicleModel",vehicle.getModel(getContext()));
                            i.putExtra("vehicleMakeModel",vehicle.getMakeModel(getContext()));
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Fills one row: logo, title, subtitle, default and bluetooth markers, driving score and, in
     * edit mode, the check mark.
     */
    private void setVehicleListItem(View view, final Vehicle vehicle){
        final ImageView logo = view.findViewById(R.id.vehicleLogo);
        // Any exception while building the logo URL or starting the load falls back to the bundled
        // car icon.
        try{
            String url =  VehiclesHelper.getVehicleLogoUrl(vehicle.getMake(this));

            Picasso.with(this)
                    .load(url)
                    .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_logo_car))
                    .into(logo, new ImageLoadedCallback(){

                        @Override
                        public void onSuccess() {
                            // A successfully loaded logo is tinted dark gray.
                            logo.setColorFilter(ContextCompat.getColor(EditVehicleActivity.this, R.color.darkGray));
                            super.onSuccess();
                        }

                        @Override
                        public void onError() {
                            logo.setColorFilter(ContextCompat.getColor(EditVehicleActivity.this, R.color.colorPrimary));
                            logo.setColorFilter(null);
                        }
                    });
        }catch (Exception e){
            Picasso.with(this)
                    .load(R.drawable.ic_logo_car)
                    .into(logo);
        }


        TextView title = view.findViewById(R.id.vehicleDescription);
        // An engine reference of "-" (any case) is omitted; otherwise it is appended after a
        // space, so "X1" gives "<make model> X1".
        String engineRef =  vehicle.getVehiculumSpecs().getEngineRef().equalsIgnoreCase("-") ? "" : " "+vehicle.getVehiculumSpecs().getEngineRef();
        title.setText(vehicle.getVehiculumSpecs().getMakeModel(this)+ engineRef);

        TextView subTitle = view.findViewById(R.id.vehicleDetails);

        ArrayList<String> fuelTypes = MyGarageHelper.getFueltypeList(this);
        ArrayList<String> bodyStyles = MyGarageHelper.getBodystyleList(this);

        // Fuel type and body style are numeric strings used as indexes into the localized lists
        // from MyGarageHelper, so "2" picks the third entry. A non-numeric string makes parseInt
        // throw.
        String fuelType = fuelTypes.get(Integer.parseInt(vehicle.getVehiculumSpecs().getFuelType()));
        String bodyStyle = bodyStyles.get(Integer.parseInt(vehicle.getVehiculumSpecs().getBodystyle()));
        String subTitleText;

        // The displacement segment appears only when present, e.g. "2015 • <fuel> • 1598cc •
        // <body>"; otherwise it is dropped.
        if(vehicle.getVehiculumSpecs().getEngineDisplacement()!=null) {
            subTitleText= vehicle.getYear() + " • " + fuelType + " • " + vehicle.getVehiculumSpecs().getEngineDisplacement() + "cc • " + bodyStyle;
        }else{
            subTitleText= vehicle.getYear() + " • " + fuelType + " • " + bodyStyle;
        }

        subTitle.setText(subTitleText);


        ImageView defaultVehicleImage = view.findViewById(R.id.defaultVehicleImage);
        // The marker shows on the vehicle whose resource URI equals the one the screen was opened
        // with.
        if(vehicleResourceUri.equals(vehicle.getResourceUri()))
            defaultVehicleImage.setVisibility(View.VISIBLE);
        else
            defaultVehicleImage.setVisibility(View.GONE);

        ImageView bluetoothImage = view.findViewById(R.id.bluetoothImage);
        // A null or empty identifier leaves the icon at its layout default.
        if(vehicle.getBluetoothIdentifier()!=null && !vehicle.getBluetoothIdentifier().equals(""))
            bluetoothImage.setVisibility(View.VISIBLE);

        TextView drivingValue = view.findViewById(R.id.drivingValue);
        // The driving score is the integer mean of economy and safety: 70 and 85 give 155 / 2 =
        // 77, truncated.
        drivingValue.setText(String.format(Locale.getDefault(),"%d", (vehicle.getEconomy()+vehicle.getSafety())/2));

        LinearLayout buttonLayout = view.findViewById(R.id.moreButtonLayout);
        // The more-options button is hidden in this picker.
        buttonLayout.setVisibility(View.GONE);

        LinearLayout checkLayout = view.findViewById(R.id.checkLayout);
        checkLayout.setVisibility(View.GONE);

        // The check mark shows only in edit mode, on the row whose id equals vehicleId.
        if(activity.equals("edit")){
            if(vehicleId.equals(vehicle.getId()))
                checkLayout.setVisibility(View.VISIBLE);
            else
                checkLayout.setVisibility(View.GONE);
        }


    }

}
