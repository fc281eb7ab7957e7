/*
 * Shows the vehicle makes for a given year as a list grouped under letter headers, and hands the
 * tapped make back to the calling screen as JSON. onCreate restores the preselected make and the
 * year from the intent or from saved state, sets up the list, footer, swipe-to-refresh and
 * adapter, and then calls fetchMakes. On success, fetchMakes clears the adapter and refills it
 * through addSectionsToMakeList, which inserts header entries marked with id 0. The adapter's
 * getView uses that id to choose between a header row and a make row, and shows a check mark on
 * the row whose id matches the preselected make.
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
import java.util.List;
import java.util.ListIterator;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MakeVehicleActivity extends GlobalInformationActivity {

    /**
     * True until the first successful fetch, and only while it is true does fetchMakes show the
     * centre spinner. Later pull-to-refresh loads rely on the swipe indicator instead.
     */
    private boolean firstLoad;
    /**
     * Letter of the last header emitted; addSectionsToMakeList resets it to "" at the start of
     * each pass so a refresh starts grouping from scratch.
     */
    private String separatorLetter = "";
    private SwipeRefreshLayout swipeContainer;
    private ListView listView;
    private View footerSpinner;
    private MakeAdapter makesAdapter;
    private ProgressBar spinner;
    private VehicleApi vehicleApi;
    private String year;
    /**
     * Make that arrives already selected. When null, the adapter leaves the check-mark view as the
     * layout defines it.
     */
    private Vehicle.Make makeInicial;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicles_settings);

        // Inicializando
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.make);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());


        firstLoad = true;
        spinner = (ProgressBar) findViewById(R.id.spinner);
        vehicleApi = VehicleApi.getInstance(this);
        Gson gson = new Gson();
        if (savedInstanceState == null) {
            // When the intent carries no extras, getExtras() returns null and the chained
            // getString throws NullPointerException; the catch turns that into "no preselected
            // make".
            try{
                String extra = getIntent().getExtras().getString("makeInitial");
                if(extra != null){
                    // The intent JSON is parsed with a plain Gson, while saved state is written
                    // and read with DrivianRestApi.getGsonBuilder().
                    makeInicial = gson.fromJson(extra, Vehicle.Make.class);
                }
            }
            catch (NullPointerException e){
                makeInicial = null;
            }
            // The year may be null if the caller did not pass one, and it is handed to getMakes as
            // it is.
            year = getIntent().getStringExtra("year");
        } else {
            String extra = savedInstanceState.getString("makeInitial");
            year = savedInstanceState.getString("year");
            if(extra != null){
                makeInicial = DrivianRestApi.getGsonBuilder().fromJson(extra, Vehicle.Make.class);
            }
            else{
                makeInicial = null;
            }
        }

        // Inicializando funciones
        setListView();
        setSwipeContainer();
        setFooterSpinner();
        setMakesVehiclesAdapter();
        fetchMakes();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only non-null values are stored, so a missing key on restore leaves makeInicial null and
        // year null.
        if (savedInstanceState != null) {
            if(makeInicial != null){
                savedInstanceState.putString("makeInitial", DrivianRestApi.getGsonBuilder().toJson(makeInicial));
            }
            if(year != null){
                savedInstanceState.putString("year", year);
            }
        }
    }

    private void setSwipeContainer() {

        //set continuous refresh i progress view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-runs the same request; once firstLoad is false, only the swipe
                // indicator shows progress.
                fetchMakes();
            }
        });
        //set refreshing colors (1 color = nondegradable)
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);

    }

    private void setFooterSpinner() {
        //load footer to listview
        footerSpinner = View.inflate(this, R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);

        // dont show dividers for footer&header view
        listView.setFooterDividersEnabled(false);

        // hide until used
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setListView() {
        listView = (ListView) findViewById(R.id.listview);
    }

    private void setMakesVehiclesAdapter() {
        // adapter for listView
        makesAdapter = new MakeAdapter(this, new ArrayList<Vehicle.Make>());
        listView.setAdapter(makesAdapter);
    }

    /**
     * Requests the makes for year through VehicleApi. A success replaces the adapter contents
     * entirely, so repeated refreshes never stack duplicate rows. An unsuccessful response or a
     * failure only stops both progress indicators and leaves the current list in place.
     */
    private void fetchMakes() {
        if (firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }

        vehicleApi.getMakes(this, year, new ResponseHandler<ListResponse<Vehicle.Make>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Vehicle.Make>> response) {

                // firstLoad is cleared only on success, so after a failed first load the centre
                // spinner appears again on the next refresh.
                if (firstLoad) {
                    firstLoad = false;
                }
                spinner.setVisibility(View.INVISIBLE);

                // Clearing before refilling makes a refresh replace the list rather than append to
                // it.
                makesAdapter.clear();
                List<Vehicle.Make> makes = response.body().getObjects();
                populateMakesVehiclesList(makes);

                swipeContainer.setRefreshing(false);
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Vehicle.Make>> response) {
                spinner.setVisibility(View.INVISIBLE);
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.INVISIBLE);
                swipeContainer.setRefreshing(false);
            }
        });

    }

    private void populateMakesVehiclesList(List<Vehicle.Make> makes){
        List<Vehicle.Make> newList = addSectionsToMakeList(makes);
        makesAdapter.addAll(newList);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow returns RESULT_OK with an empty intent, so the caller receives no "make"
        // extra. Every item, handled or not, is reported as consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            // Al hacer click sobre la flecha del action bar se vuelve al activity principal
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return true;
    }

    private class MakeAdapter extends ArrayAdapter<Vehicle.Make> {

        /**
         * The same list object is passed to ArrayAdapter, which keeps it as its backing list. As a
         * result, makes.size() and makes.get() in getView see what clear() and addAll() left.
         */
        final List<Vehicle.Make> makes;
        public MakeAdapter(Context context, List<Vehicle.Make> makes) {
            super(context, 0, makes);
            this.makes = makes;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Vehicle.Make make = getItem(position);
            View itemView;
            // Id 0 is the header marker set by addSectionsToMakeList; real makes are expected to
            // have non-zero ids.
            if (make != null && make.getId() == 0) {
                // letra
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_separator_friends_list, parent, false);
                // Lookup view for data population
                TextView txtSectionHeader = (TextView) itemView.findViewById(R.id.name);
                // Populate the data into the template view using the data object
                txtSectionHeader.setText(make.getName(getContext()));
            } else {
                // vehiculo
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_edit_vehicle, parent, false);
                // Lookup view for data population
                TextView vehicleTextView = (TextView) itemView.findViewById(R.id.vehicle);
                // Populate the data into the template view using the data object
                vehicleTextView.setText(make != null ? make.getName(getContext()) : "");
                if(makeInicial != null){
                    ImageView imageCheck = (ImageView) itemView.findViewById(R.id.vehicleCheck);
                    // Ids are compared with equals, so the check mark appears on every row sharing
                    // the preselected id and is hidden on the rest.
                    if(makeInicial.getId().equals(make.getId())){
                        imageCheck.setVisibility(View.VISIBLE);
                    }
                    else{
                        imageCheck.setVisibility(View.GONE);
                    }
                }
                // Configurando los bordes
                if(position != makes.size()-1){
                    ((LinearLayout)itemView .findViewById(R.id.lineBetweenLayouts)).setVisibility(View.VISIBLE);
                    ((LinearLayout) itemView.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons_without_shadow));
                }
                else{
                    ((LinearLayout)itemView.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.GONE);
                    ((LinearLayout) itemView.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                }
                // The last row, and any row directly followed by a header, loses its divider and
                // takes the white_buttons background, so each letter group closes its block. For
                // example, in [A, Acura, Audi, B, BMW], Audi at position 2 is followed by header B
                // at 3, so it loses its divider; BMW loses it as the last row.
                int nextPosition = position + 1;
                if(nextPosition < makes.size() && makes.get(nextPosition).getId() == 0){
                    ((LinearLayout)itemView.findViewById(R.id.lineBetweenLayouts)).setVisibility(View.GONE);
                    ((LinearLayout) itemView.findViewById(R.id.vehicleName)).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                }



                // Only make rows get a click listener, so tapping a header does nothing. The
                // tapped make goes back under the "make" extra with RESULT_OK, and the screen
                // closes.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gson gson = new Gson();
                        Intent result = new Intent();
                        result.putExtra("make", gson.toJson(make));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
            // Return the completed view to render on screen
            return itemView;
        }
    }

    /**
     * Walks the makes in the order given and emits a header whenever a name starts with an
     * uppercase A–Z letter that differs from the last header. Grouping therefore assumes sorted
     * input: [Audi, BMW, Alfa] yields A, Audi, B, BMW, A, Alfa. Names not starting with A–Z,
     * including lowercase ones, fall under a single "#" header placed before the first such make.
     * For example, [9ff, Audi, Acura] yields #, 9ff, A, Audi, Acura. Every name needs at least one
     * character for substring(0,1).
     */
    private List<Vehicle.Make> addSectionsToMakeList(List<Vehicle.Make> makes) {
        // logica  para separar por secciones
        separatorLetter = "";
        List<Vehicle.Make> newList =  new ArrayList<>();
        ListIterator<Vehicle.Make> listIterator =  makes.listIterator();
        boolean firstSpecial = true;
        if(makes.size() != 0) {
            while (listIterator.hasNext()) {
                Vehicle.Make make = listIterator.next();
                if(make.getName(this).substring(0,1).matches("[A-Z]")){
                    if(!make.getName(this).substring(0,1).equals(separatorLetter)){
                        // nueva letra en la lista
                        separatorLetter =  make.getName(this).substring(0,1);
                        // añadimos una sección
                        Vehicle.Make section = new Vehicle.Make();
                        section.setId(0l);
                        section.setName(separatorLetter);
                        newList.add(section);
                    }
                }
                else{
                    // firstSpecial makes sure only one "#" header is ever added, even when
                    // non-letter names are scattered through the list.
                    if(firstSpecial){
                        // añadimos una sección
                        Vehicle.Make section = new Vehicle.Make();
                        section.setId(0l);
                        section.setName("#");
                        newList.add(section);
                        firstSpecial = false;
                    }
                }
                newList.add(make);
            }
        }

        return newList;
    }
}
