/*
 * Shows the vehicle models for a year and make, lets the user pick one, and returns it to the
 * caller as JSON under the "model" extra. The year, make id and an optional previously chosen
 * model come from the launching intent, or from the saved state bundle after recreation. Each
 * fetch through VehicleApi clears the adapter and refills it. The fetched list has duplicate names
 * removed, is sorted by name ignoring case, and gets letter section headers; the adapter draws
 * those headers differently from model rows. The setup in onCreate must run with the list view
 * first, because the footer and adapter steps both use it.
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

public class ModelVehicleActivity extends GlobalInformationActivity {

    private SwipeRefreshLayout swipeContainer;
    private ListView listView;
    private ModelAdapter modelAdapter;
    private VehicleApi vehicleApi;
    /**
     * True until the first successful fetch, and only then does a fetch show the full-screen
     * spinner; a failed fetch leaves it true, so the next refresh shows the spinner again.
     */
    private boolean firstLoad;
    private ProgressBar spinner;
    private View footerSpinner;
    private String year;
    private String makeId;
    /**
     * Previously chosen model, or null when none was passed; the adapter compares row ids against
     * it to show the check mark.
     */
    private Vehicle.Model modelInicial;
    /**
     * First letter of the last section header emitted; reset at the start of every header pass so
     * a refresh starts clean.
     */
    private String separatorLetter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicles_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.model);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sets the default font configuration that the Calligraphy wrapper from attachBaseContext
        // applies to inflated text views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        firstLoad = true;
        spinner = (ProgressBar) findViewById(R.id.spinner);
        vehicleApi = VehicleApi.getInstance(this);
        Gson gson = new Gson();
        if (savedInstanceState == null) {
            try {
            // Intent extras that are absent make getExtras() null; the resulting
            // NullPointerException is caught and leaves no preselected model.
            modelInicial = gson.fromJson(getIntent().getExtras().getString("modelInitial"), Vehicle.Model.class);
            }
            catch (NullPointerException e){
                modelInicial = null;
            }
            year = getIntent().getExtras().getString("year");
            makeId = getIntent().getExtras().getString("makeId");
        }
        else {
            // Reads the same keys that onSaveInstanceState writes; a key that was never written
            // comes back as null.
            String modelJson = savedInstanceState.getString("modelInitial");
            year = savedInstanceState.getString("year");
            makeId = savedInstanceState.getString("makeId");
            if (modelJson != null) {
                modelInicial = DrivianRestApi.getGsonBuilder().fromJson(modelJson, Vehicle.Model.class);
            }
            else {
                modelInicial = null;
            }
        }

        // setListView must run first, because the footer and adapter steps dereference listView;
        // the footer is also added before setAdapter, which older ListView versions require.
        setListView();
        setSwipeContainer();
        setFooterSpinner();
        setModelVehiclesAdapter();

        fetchModels();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored, so a restore gets null exactly where the original value
        // was null.
        if (outState != null) {
            if (modelInicial != null) {
                outState.putString("modelInitial", DrivianRestApi.getGsonBuilder().toJson(modelInicial));
            }
            if (year != null) {
                outState.putString("year", year);
            }
            if (makeId != null) {
                outState.putString("makeId", makeId);
            }
        }
    }

    private void setSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchModels();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setFooterSpinner() {
        // The footer row is inflated without a parent and starts invisible, so it takes up space
        // at the list end without showing a spinner.
        footerSpinner = View.inflate(this, R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setListView() {
        listView = (ListView) findViewById(R.id.listview);
    }

    private void setModelVehiclesAdapter() {
        modelAdapter = new ModelAdapter(this, new ArrayList<>());
        listView.setAdapter(modelAdapter);
    }

    /**
     * Serves both the initial load and pull-to-refresh, so each success replaces the list contents
     * rather than appending.
     */
    private void fetchModels() {
        if (firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }

        vehicleApi.getModels(this, year, makeId, new ResponseHandler<ListResponse<Vehicle.VehiculumSpecs>>() {

            @Override
            public void handleSuccess(Response<ListResponse<Vehicle.VehiculumSpecs>> response) {
                // After the first success, later refreshes rely only on the swipe indicator.
                if (firstLoad) {
                    firstLoad = false;
                }

                spinner.setVisibility(View.INVISIBLE);
                // The adapter is cleared before refilling; without this a refresh would duplicate
                // every row.
                modelAdapter.clear();
                List<Vehicle.VehiculumSpecs> models = response.body().getObjects();
                populateModelVehiclesList(models);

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

    /**
     * Duplicates are removed and the list sorted first, because the header pass only emits a
     * header when the first letter changes, which needs names with the same letter to be adjacent.
     */
    private void populateModelVehiclesList(List<Vehicle.VehiculumSpecs> models) {
        List<Vehicle.VehiculumSpecs> vehiculumSpecses = deleteRepeatElementsList(models);
        vehiculumSpecses = addSectionsToModelList(vehiculumSpecses);
        modelAdapter.addAll(vehiculumSpecses);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation returns RESULT_OK with an intent carrying no "model" extra; every menu
        // item is reported as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return true;
    }

    /**
     * Builds a new list with a header entry (id 0) before each run of names sharing a first
     * letter, plus one "#" header before the first name starting with a non-letter. For example,
     * sorted input [3 Series, Accord, Astro, Civic] gives [#, 3 Series, A, Accord, Astro, C,
     * Civic]. Headers keep the letter's original case, so "civic" and "Civic" get separate "c" and
     * "C" headers.
     */
    private List<Vehicle.VehiculumSpecs> addSectionsToModelList(List<Vehicle.VehiculumSpecs> models) {
        List<Vehicle.VehiculumSpecs> modelsWSections = new ArrayList<>();
        ListIterator<Vehicle.VehiculumSpecs> iter = models.listIterator();
        separatorLetter = "";
        if (models.size() != 0) {
            // Only the first non-letter name gets the "#" header, wherever it falls in the sorted
            // order.
            boolean firstSpecial = true;
            while (iter.hasNext()) {

                Vehicle.VehiculumSpecs model = (iter.next());

                // Takes the first character of the name; an empty name makes substring throw.
                if (!model.getModel().getName(this).substring(0, 1).matches("[a-zA-Z]")) {
                    if (firstSpecial) {
                        Vehicle.VehiculumSpecs ms = new Vehicle.VehiculumSpecs();
                        Vehicle.Model m = new Vehicle.Model();
                        // An id of 0 is what marks a header; the adapter tests for it in getView.
                        ms.setId(0L);
                        m.setName("#");
                        ms.setModel(m);
                        modelsWSections.add(ms);
                        firstSpecial = false;
                    }

                } else {
                    if (!model.getModel().getName(this).substring(0, 1).equals(separatorLetter)) {
                        separatorLetter = model.getModel().getName(this).substring(0, 1);
                        Vehicle.VehiculumSpecs ms = new Vehicle.VehiculumSpecs();
                        Vehicle.Model m = new Vehicle.Model();
                        ms.setId(0L);
                        m.setName(separatorLetter);
                        ms.setModel(m);
                        modelsWSections.add(ms);
                    }
                }

                modelsWSections.add(model);
            }
        }

        return modelsWSections;
    }



    /**
     * Keeps the first entry for each exact name and drops later ones with the same name, so [Golf,
     * Jetta, Golf] becomes [Golf, Jetta]. The matching is case-sensitive, but sorting compares
     * upper-cased names. The list is re-sorted after every insertion, so the result is fully
     * sorted by the end.
     */
    private List<Vehicle.VehiculumSpecs> deleteRepeatElementsList(List<Vehicle.VehiculumSpecs> models) {
        List<Vehicle.VehiculumSpecs> modelsModified = new ArrayList<>();
        ListIterator<Vehicle.VehiculumSpecs> iter = models.listIterator();

        List<String> existingModels = new ArrayList<>();

        if (models.size() != 0) {
            while (iter.hasNext()) {

                Vehicle.VehiculumSpecs model = (iter.next());

                // The contains check is a linear scan of the names kept so far.
                if (existingModels.contains(model.getModel().getName(this))) {
                    continue;
                }
                else   {
                    existingModels.add(model.getModel().getName(this));
                    modelsModified.add(model);

                    Collections.sort(modelsModified, new Comparator<Vehicle.VehiculumSpecs>() {
                        @Override
                        public int compare(Vehicle.VehiculumSpecs lhs, Vehicle.VehiculumSpecs rhs) {
                            return lhs.getModel().getName(ModelVehicleActivity.this).toUpperCase().compareTo(rhs.getModel().getName(ModelVehicleActivity.this).toUpperCase());
                        }
                    });

                }

            }

        }

        return modelsModified;
    }



    /**
     * The models field is the same list handed to ArrayAdapter, which mutates that list on clear
     * and addAll. So models.size() counts header rows too and always matches what getView indexes.
     */
    private class ModelAdapter extends ArrayAdapter<Vehicle.VehiculumSpecs> {

        final List<Vehicle.VehiculumSpecs> models;

        public ModelAdapter(Context context, List<Vehicle.VehiculumSpecs> models) {
            super(context, 0, models);
            this.models = models;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final Vehicle.VehiculumSpecs model = getItem(position);
            View view;
            // Entries with id 0 are section headers
            if (model.getId() == 0) {
                view  = LayoutInflater.from(getContext()).inflate(R.layout.item_separator_friends_list, parent, false);
                ((TextView) view.findViewById(R.id.name)).setText(model.getModel().getName(getContext()));
            }
            else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_edit_vehicle, parent, false);
                ((TextView) view.findViewById(R.id.vehicle)).setText(model.getModel().getName(getContext()));
                // The check mark's visibility is set only when a preselected model exists; ids are
                // compared with equals, so both sides must be the same boxed type.
                if (modelInicial != null) {
                    ImageView vehicleCheck = (ImageView) view.findViewById(R.id.vehicleCheck);
                    if (modelInicial.getId().equals(model.getModel().getId())) {
                        vehicleCheck.setVisibility(View.VISIBLE);
                    }
                    else {
                        vehicleCheck.setVisibility(View.GONE);
                    }
                }

                // The last row, and any row directly before a header, loses its divider line and
                // gets the rounded background. In [A, Accord, Astro, C, Civic], Accord keeps its
                // divider, while Astro (before header C) and Civic (last) lose theirs.
                if (position != models.size() - 1) {
                    ((LinearLayout) view.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.VISIBLE);
                    ((LinearLayout) view.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons_without_shadow));
                } else {
                    ((LinearLayout) view.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.GONE);
                    ((LinearLayout) view.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                }

                if(position+1 < models.size() && models.get(position+1).getId() == 0) {
                    ((LinearLayout) view.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.GONE);
                    ((LinearLayout) view.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                }


                // Only model rows get a click handler, so tapping a header does nothing; the
                // chosen model is returned as JSON and the activity finishes.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gson gson = new Gson();
                        Intent i = new Intent();
                        i.putExtra("model", gson.toJson(model.getModel()));
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            }

            return view;
        }

    }

}
