/*
 * Shows a pickable list of vehicle specification values of one kind (model, body style, fuel type
 * or engine) for a year, make and model, fetched through VehicleApi, and returns the tapped entry
 * to the caller as JSON. onCreate reads the query fields and an optional current selection from
 * the launching intent or from saved state, sets up the list, pull-to-refresh and footer, then
 * calls fetchVehicleSpecs. Each request's success handler clears the adapter and refills it
 * through populateModelVehiclesList, which removes duplicates and sorts by the chosen field. The
 * string field type drives every step: toolbar title, which request is sent, how duplicates are
 * removed, how rows are labelled and checked, and the key of the returned extra.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.content.Intent;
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
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.helpers.MyGarageHelper;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that lists the choices for one specification kind and ends with setResult as soon as a
 * row is tapped or the up button is pressed.
 */
public class VehiclesSpecsVehicleActivity extends GlobalInformationActivity {


    private VehicleSpecsAdapter vehiculumSpecsAdapter;
    private SwipeRefreshLayout swipeContainer;
    private View footerSpinner;
    private ListView listView;

    /**
     * Obtained once in onCreate via VehicleApi.getInstance; it is used for every request,
     * including pull-to-refresh.
     */
    private VehicleApi vehicleApi;
    /**
     * Query fields sent to VehicleApi; bodystyle and fueltype are only needed by the fuel type and
     * engine requests.
     */
    private String year;
    private String makeId;
    private String modelId;
    private String bodystyle;
    private String fueltype;
    /**
     * Expected to be one of "model", "bodystyle", "fueltype" or "engine", the values the switches
     * below handle.
     */
    private String type;
    /**
     * Stays true until the first successful response; while it is true, fetchVehicleSpecs shows
     * the centre progress bar, and later refreshes rely on the swipe indicator instead.
     */
    private boolean firstLoad;
    private ProgressBar spinner;
    /**
     * The caller's current selection. Rows whose matching field equals it get the check image;
     * when it is null, getView leaves the check image at its layout default.
     */
    private Vehicle.VehiculumSpecs vehicleSpecsInicial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_vehicles_settings);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Sets the default font that Calligraphy applies to views inflated through the context
        // wrapped in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        firstLoad = true;

        spinner = (ProgressBar)findViewById(R.id.spinner);
        vehicleApi = VehicleApi.getInstance(this);

        Gson gson = new Gson();
        // On a fresh start, values come from the intent extras; after recreation, they come from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {

            try{
                // If the intent has no extras, getExtras() returns null and the resulting
                // NullPointerException is caught, so the initial selection stays null.
                String vehicleSpecsInitialStr = getIntent().getExtras().getString("vehicleSpecsInitial");
                if(vehicleSpecsInitialStr != null){
                    // The extra holds the selection as JSON and is parsed back into a
                    // VehiculumSpecs.
                    vehicleSpecsInicial = gson.fromJson(vehicleSpecsInitialStr, Vehicle.VehiculumSpecs.class);
                }
            }catch (NullPointerException e){
                vehicleSpecsInicial = null;
            }




            // bodystyle and fueltype are not read here; fetchVehicleSpecs takes them from the
            // intent extras for the types that need them.
            year = getIntent().getExtras().getString("year");
            makeId = getIntent().getExtras().getString("makeId");
            modelId = getIntent().getExtras().getString("modelId");

            type = getIntent().getExtras().getString("type");



        } else {

            String vehicleSpecsInitialStr = savedInstanceState.getString("vehicleSpecsInitial");
            year = savedInstanceState.getString("year");
            makeId = savedInstanceState.getString("makeId");
            modelId = savedInstanceState.getString("modelId");
            bodystyle = savedInstanceState.getString("bodystyle");
            fueltype = savedInstanceState.getString("fueltype");
            type = savedInstanceState.getString("type");

            if(vehicleSpecsInitialStr != null){
                // Parsed with the same Gson builder that onSaveInstanceState used to write it.
                vehicleSpecsInicial = DrivianRestApi.getGsonBuilder().fromJson(vehicleSpecsInitialStr, Vehicle.VehiculumSpecs.class);
            }else{
                vehicleSpecsInicial = null;
            }


        }

        // type must be non-null here, because a switch on a null String throws
        // NullPointerException; a value not listed leaves the toolbar title unchanged.
        switch (type){
            case "engine":
                toolbar.setTitle(R.string.engine);
                break;
            case "fueltype":
                toolbar.setTitle(R.string.fueltype);
                break;
            case "bodystyle":
                toolbar.setTitle(R.string.bodystyle);
                break;
            case "model":
                toolbar.setTitle(R.string.model);
                break;
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // setListView must run first, because setFooterSpinner and setVehicleSpecsAdapter both use
        // listView; the footer is added before the adapter is set.
        setListView();

        setSwipeContainer();

        setFooterSpinner();

        setVehicleSpecsAdapter();

        // First load: firstLoad is still true, so the centre spinner is shown until a response
        // arrives.
        fetchVehicleSpecs();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only non-null fields are stored. Missing keys read back as null when onCreate restores
        // them.
        if (outState != null) {

            if(vehicleSpecsInicial != null){
                // Stored as JSON because the bundle only holds the string form here; onCreate
                // parses it with the same builder.
                outState.putString("vehicleSpecsInitial", DrivianRestApi.getGsonBuilder().toJson(vehicleSpecsInicial));
            }
            if(year!= null){
                outState.putString("year", year);
            }
            if(makeId != null){
                outState.putString("makeId", makeId);
            }
            if(modelId != null){
                outState.putString("modelId", modelId);
            }

            if(bodystyle != null){
                outState.putString("bodystyle", bodystyle);
            }

            if(fueltype != null){
                outState.putString("fueltype", fueltype);
            }

            if(type != null){
                outState.putString("type", type);
            }

        }
    }


    private void setSwipeContainer(){
        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same request for the current type; both the success
                // and failure handlers call setRefreshing(false) to stop the indicator.
                fetchVehicleSpecs();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setFooterSpinner(){
        // The footer is inflated without a parent and attached to the list as a footer view,
        // starting out invisible; every success handler sets it invisible again.
        footerSpinner = View.inflate(this, R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setListView(){
        listView = (ListView) findViewById(R.id.listview);
    }

    private void setVehicleSpecsAdapter() {
        // ArrayAdapter keeps this list as its backing store, so clear and addAll change it;
        // getView uses its size to find the last row.
        vehiculumSpecsAdapter = new VehicleSpecsAdapter(this,new ArrayList<Vehicle.VehiculumSpecs>());
        listView.setAdapter(vehiculumSpecsAdapter);
    }


    /**
     * Picks the request by type: model uses year and make; bodystyle adds the model; fueltype adds
     * the body style; engine adds the fuel type as well. The switch has no "model" case, so each
     * call sends one request.
     */
    private void fetchVehicleSpecs() {
        // Only the first load shows the centre spinner; later calls come from pull-to-refresh,
        // which shows its own indicator.
        if (firstLoad) {
            spinner.setVisibility(View.VISIBLE);

        }


        if(type.equals("model")){
            vehicleApi.getModels(this, year, makeId, new ResponseHandler<ListResponse<Vehicle.VehiculumSpecs>>() {
                @Override
                public void handleSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {
                    if (firstLoad) {
                        firstLoad = false;
                    }
                    spinner.setVisibility(View.INVISIBLE);
                    // Clearing before refilling makes a refresh replace the rows instead of
                    // appending a second copy.
                    vehiculumSpecsAdapter.clear();
                    List<Vehicle.VehiculumSpecs> vehiculumSpecsList = response.body().getObjects();
                    populateModelVehiclesList(vehiculumSpecsList);
                    swipeContainer.setRefreshing(false);
                    footerSpinner.setVisibility(View.INVISIBLE);

                }

                @Override
                public void handleFailure() {
                    spinner.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void handleInSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {

                }
            });
        }

       switch (type){
            case "bodystyle":


                vehicleApi.getBodyStyle(this, year, makeId, modelId, new ResponseHandler<ListResponse<Vehicle.VehiculumSpecs>>() {
                    @Override
                    public void handleSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {
                        if (firstLoad) {
                            firstLoad = false;
                        }
                        spinner.setVisibility(View.INVISIBLE);
                        vehiculumSpecsAdapter.clear();
                        List<Vehicle.VehiculumSpecs> vehiculumSpecsList = response.body().getObjects();
                        populateModelVehiclesList(vehiculumSpecsList);
                        swipeContainer.setRefreshing(false);
                        footerSpinner.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void handleFailure() {
                        spinner.setVisibility(View.INVISIBLE);
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void handleInSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {

                    }
                });

                break;

            case "fueltype":
                // Read from the launching intent on every fetch, because the fuel type request is
                // narrowed by the body style chosen earlier.
                bodystyle = getIntent().getExtras().getString("bodystyle");
                vehicleApi.getFueltype(this, year, makeId, modelId,bodystyle, new ResponseHandler<ListResponse<Vehicle.VehiculumSpecs>>() {
                    @Override
                    public void handleSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {
                        if (firstLoad) {
                            firstLoad = false;
                        }
                        spinner.setVisibility(View.INVISIBLE);
                        vehiculumSpecsAdapter.clear();
                        List<Vehicle.VehiculumSpecs> vehiculumSpecsList = response.body().getObjects();
                        populateModelVehiclesList(vehiculumSpecsList);
                        swipeContainer.setRefreshing(false);
                        footerSpinner.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void handleFailure() {
                        spinner.setVisibility(View.INVISIBLE);
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void handleInSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {

                    }
                });
                break;

            case "engine":
                bodystyle = getIntent().getExtras().getString("bodystyle");
                // The engine request also needs the fuel type chosen earlier, read from the intent
                // the same way.
                fueltype= getIntent().getExtras().getString("fueltype");
                vehicleApi.getEngine(this, year, makeId, modelId,bodystyle,fueltype, new ResponseHandler<ListResponse<Vehicle.VehiculumSpecs>>() {
                    @Override
                    public void handleSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {
                        if (firstLoad) {
                            firstLoad = false;
                        }
                        spinner.setVisibility(View.INVISIBLE);
                        vehiculumSpecsAdapter.clear();
                        List<Vehicle.VehiculumSpecs> vehiculumSpecsList = response.body().getObjects();
                        populateModelVehiclesList(vehiculumSpecsList);
                        swipeContainer.setRefreshing(false);
                        footerSpinner.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void handleFailure() {
                        spinner.setVisibility(View.INVISIBLE);
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void handleInSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {

                    }
                });
                break;
       }


    }

    /**
     * Removes duplicates and sorts the response for the current type, then appends the result to
     * the adapter, which the caller has already cleared.
     */
    private void populateModelVehiclesList(List<Vehicle.VehiculumSpecs> vehiculumSpecsList) {
        List<Vehicle.VehiculumSpecs> vehiculumSpecsListOrdered = deleteRepeatElementsList(vehiculumSpecsList);
        vehiculumSpecsAdapter.addAll(vehiculumSpecsListOrdered);
    }

    /**
     * For "bodystyle" and "fueltype", keeps the first entry for each distinct value of that field
     * and re-sorts the kept list after each insert. For example, body styles "3", "1", "3", "2"
     * keep three entries, ordered "1", "2", "3". For "engine", the input list is returned
     * unchanged.
     */
    private List<Vehicle.VehiculumSpecs> deleteRepeatElementsList(List<Vehicle.VehiculumSpecs> vehiculumSpecsList) {
        List<Vehicle.VehiculumSpecs> vehiculumSpecsListOrdered = new ArrayList<>();
        ListIterator<Vehicle.VehiculumSpecs> iter = vehiculumSpecsList.listIterator();

        List<String> existingValues = new ArrayList<>();
        // An empty response skips all filtering and returns the new empty list.
        if(vehiculumSpecsList.size() != 0){

            // Engine entries are kept in server order, duplicates included, and the same list
            // object is handed to the adapter.
            if(type.equals("engine")){
                return vehiculumSpecsList;
            }

            while (iter.hasNext()) {
                Vehicle.VehiculumSpecs element = iter.next();

                if(type.equals("bodystyle")){

                    // existingValues holds each field value already kept, so a later entry with
                    // the same value is dropped. Its contains() check uses equals, so a null field
                    // counts as one distinct value.
                    if(!existingValues.contains(element.getBodystyle())){
                        existingValues.add(element.getBodystyle());
                        vehiculumSpecsListOrdered.add(element);
                        // Sorting inside the loop keeps the list ordered after every insertion;
                        // the comparator uses String.compareTo on the field, so it assumes each
                        // kept value is non-null.
                        Collections.sort(vehiculumSpecsListOrdered, new Comparator<Vehicle.VehiculumSpecs>() {
                            @Override
                            public int compare(Vehicle.VehiculumSpecs o1, Vehicle.VehiculumSpecs o2) {
                                return o1.getBodystyle().compareTo(o2.getBodystyle());
                            }
                        });
                    }

                }


               if(type.equals("fueltype")){
                    if(!existingValues.contains(element.getFuelType())){
                        existingValues.add(element.getFuelType());
                        vehiculumSpecsListOrdered.add(element);
                        Collections.sort(vehiculumSpecsListOrdered, new Comparator<Vehicle.VehiculumSpecs>() {
                            @Override
                            public int compare(Vehicle.VehiculumSpecs o1, Vehicle.VehiculumSpecs o2) {
                                return o1.getFuelType().compareTo(o2.getFuelType());
                            }
                        });
                    }
                }
            }
        }


        return vehiculumSpecsListOrdered;
    }

    /**
     * Builds one row per spec with the label and check mark that match type, plus a tap handler
     * that returns the entry and closes the activity.
     */
    private class VehicleSpecsAdapter extends ArrayAdapter<Vehicle.VehiculumSpecs> {

        /**
         * Same list instance that ArrayAdapter uses as its backing store, so its size is the
         * current row count.
         */
        final List<Vehicle.VehiculumSpecs> vehiculumSpecs;

        public VehicleSpecsAdapter(Context context, List<Vehicle.VehiculumSpecs> vehiculumSpecs) {
            super(context, 0, vehiculumSpecs);
            this.vehiculumSpecs = vehiculumSpecs;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {


            final Vehicle.VehiculumSpecs vehiculum = getItem(position);

            // A new row is inflated on every call; convertView is not used.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_edit_vehicle, parent, false);
            TextView nameView = (TextView) view.findViewById(R.id.vehicle);

            switch (type){
                case "bodystyle":
                    // The body style is a numeric string used as an index into the labels from
                    // MyGarageHelper.getBodystyleList. For example, "2" shows the third label.
                    nameView.setText(MyGarageHelper.getBodystyleList(getContext()).get(Integer.parseInt((vehiculum != null) ? vehiculum.getBodystyle() : null)));
                    // The check image is set only when an initial body style exists; otherwise it
                    // keeps its layout default.
                    if(vehicleSpecsInicial!= null && vehicleSpecsInicial.getBodystyle() != null) {
                        ImageView img = (ImageView) view.findViewById(R.id.vehicleCheck);
                        if(vehicleSpecsInicial.getBodystyle().equals((vehiculum != null) ? vehiculum.getBodystyle() : null)){
                            img.setVisibility(View.VISIBLE);
                        }else{
                            img.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "fueltype":
                    // Same scheme for fuel type: the numeric code indexes the labels from
                    // MyGarageHelper.getFueltypeList.
                    nameView.setText(MyGarageHelper.getFueltypeList(getContext()).get(Integer.parseInt((vehiculum != null) ? vehiculum.getFuelType() : null)));
                    if(vehicleSpecsInicial!= null && vehicleSpecsInicial.getFuelType() != null){
                        ImageView img = (ImageView) view.findViewById(R.id.vehicleCheck);
                        if(vehicleSpecsInicial.getFuelType().equals((vehiculum != null) ? vehiculum.getFuelType() : null)){
                            img.setVisibility(View.VISIBLE);
                        }else{
                            img.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "model":
                    // Model rows show the model name from getName(context); the check compares the
                    // Model objects with equals.
                    nameView.setText((vehiculum != null) ? vehiculum.getModel().getName(getContext()) : null);
                    if(vehicleSpecsInicial != null){
                        ImageView img = (ImageView) view.findViewById(R.id.vehicleCheck);
                        if(vehicleSpecsInicial.getModel().equals((vehiculum != null) ? vehiculum.getModel() : null)){
                            img.setVisibility(View.VISIBLE);
                        }else{
                            img.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "engine":
                    // Engine label is the reference followed by the power in parentheses, or the
                    // reference alone when the power is null. For example, ref "R1" with power 150
                    // shows "R1 (150 hp)".
                    nameView.setText(((vehiculum != null) ? vehiculum.getEnginePower() : null) != null ? (vehiculum!= null ?vehiculum.getEngineRef() :null ) + " (" + vehiculum.getEnginePower()+ " hp)": (vehiculum != null) ? vehiculum.getEngineRef() : null);
                    // Engine rows are matched to the current selection by resource URI, not by a
                    // displayed field.
                    if(vehicleSpecsInicial != null && vehicleSpecsInicial.getResourceUri() != null){
                        ImageView img = (ImageView) view.findViewById(R.id.vehicleCheck);
                        if(vehicleSpecsInicial.getResourceUri().equals((vehiculum != null) ? vehiculum.getResourceUri() : null)){
                            img.setVisibility(View.VISIBLE);
                        }else{
                            img.setVisibility(View.GONE);
                        }
                    }
                    break;
            }



            // The last row hides the divider line and uses the white_buttons background; every
            // other row shows the divider and uses white_buttons_without_shadow.
            if(position == vehiculumSpecs.size()-1){
                view.findViewById(R.id.lineBetweenLayouts).setVisibility(View.GONE);
                LinearLayout vehicleName = (LinearLayout) view.findViewById(R.id.vehicleName);
                vehicleName.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
            }else{
                view.findViewById(R.id.lineBetweenLayouts).setVisibility(View.VISIBLE);
                LinearLayout vehicleName = (LinearLayout) view.findViewById(R.id.vehicleName);
                vehicleName.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons_without_shadow));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gson = new Gson();
                    // The result extra key equals type and holds the tapped entry as JSON; for
                    // "model", only the entry's model object is serialised.
                    Intent intent= new Intent();
                    switch (type){

                        case "bodystyle":
                            // The result extra key equals the type and holds the tapped entry as
                            // JSON; for "model" it holds the entry's model, as the caller reads it.
                            intent.putExtra("bodystyle",gson.toJson(vehiculum));
                            break;
                        case "model":
                            intent.putExtra("model",gson.toJson(vehiculum.getModel()));
                            break;
                        case "fueltype":
                            intent.putExtra("fueltype",gson.toJson(vehiculum));
                            break;

                        case "engine":
                            intent.putExtra("engine",gson.toJson(vehiculum));
                            break;
                    }

                    // Returns the chosen entry to the activity that started this one, then closes
                    // this screen.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The up button also returns RESULT_OK, but with an empty intent, so the caller gets
            // no selection extra.
            setResult(RESULT_OK, new Intent());
            finish();
        }
        // Returns true for every item, so all menu selections are reported as handled here.
        return true;
    }
}
