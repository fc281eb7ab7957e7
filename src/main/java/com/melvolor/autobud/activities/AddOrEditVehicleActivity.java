/*
 * Lets the user create a vehicle or edit a loaded one by picking year, make, model, body style,
 * fuel type and engine in that order, plus inspection and insurance dates and notes. Each step
 * after the year is chosen in a child activity started for a result, and onActivityResult writes
 * the choice into a static Vehicle and into that row's value TextView. TextWatchers on the value
 * views form a cascade: a value reset to "-" locks the rows after it, a real value unlocks the
 * next row, and the engine row swaps the toolbar between a blocked save item and a working one.
 * When the static vehicle is set the screen edits it and saves with patchVehicle; otherwise it
 * fills newVehicle and saves with postVehicle. hasChanges, set by the watchers, the date pickers,
 * the notes result and a comparison with the initialVehicle snapshot, decides whether the home
 * button asks before leaving.
 */
package com.melvolor.autobud.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.helpers.MyGarageHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.models.Vehicle;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen state is split between instance fields (views, menu, flags) and static Vehicle fields, so
 * the vehicle being edited outlives this instance for as long as the process does.
 */
public class AddOrEditVehicleActivity extends GlobalInformationActivity {
    public static String dateType = "";

    /**
     * Becomes true on any year change, on a date or notes change that differs from the baseline,
     * or when the home-button comparison finds a different spec. Once true it is never set back to
     * false after onCreate.
     */
    private boolean hasChanges;

    /**
     * Lets onCreateOptionsMenu enable saving in edit mode only on the first menu creation. Later
     * creations inflate the blocked menu with no listener.
     */
    private boolean firstTime = true;

    /**
     * Each selectable row has a clickable LinearLayout, a label TextView (the ...Text fields), a
     * value TextView (the ...Information fields) and a dot image. The dot is set to
     * R.color.red_dot while the step is pending and to R.color.green_dot once the step has a
     * value. The year row has no label field.
     */
    private LinearLayout year;
    private TextView yearInformation;
    private CircleImageView yearDotImage;

    private LinearLayout make;
    private TextView makeText;
    private TextView makeInformation;
    private CircleImageView makeDotImage;

    private LinearLayout model;
    private TextView modelText;
    private TextView modelInformation;
    private CircleImageView modelDotImage;

    private LinearLayout bodystyle;
    private TextView bodystyleText;
    private TextView bodystyleInformation;
    private CircleImageView bodystyleDotImage;

    private LinearLayout fueltype;
    private TextView fueltypeText;
    private TextView fueltypeInformation;
    private CircleImageView fueltypeDotImage;

    private LinearLayout engine;
    private TextView engineText;
    private TextView engineInformation;
    private CircleImageView engineDotImage;

    /**
     * The date and notes rows have no dot image and no place in the cascade; they are clickable
     * from the start in both modes.
     */
    private LinearLayout inspection;
    private TextView inspectionInformation;

    private LinearLayout insurance;
    private TextView insuranceInformation;

    private LinearLayout notes;
    private TextView notesInformation;

    /**
     * Obtained in onCreate and used only by the save listener to patch or post the vehicle.
     */
    private VehicleApi vehicleApi;

    private ProgressDialog progress;

    /**
     * Kept so that saveListener and the engine watcher can clear and re-inflate the menu from
     * outside onCreateOptionsMenu. save always refers to the item the current listener was set on.
     */
    private Menu optionsMenu;
    private MenuInflater inflater;
    private MenuItem save;

    /**
     * Set only when a vehicle arrives as JSON, from the intent or the saved state; a non-null
     * value means edit mode everywhere in this class. Being static, it is shared by every instance
     * of this activity.
     */
    public static Vehicle vehicle;

    /**
     * Built fresh in onCreate whenever vehicle is null, with empty specs so that the setters
     * called on getVehiculumSpecs() have an object to work on.
     */
    public static Vehicle newVehicle;

    /**
     * Snapshot of the loaded vehicle taken by initializeInitialVehicle, the baseline for the
     * home-button comparison and for the date and notes change checks.
     */
    private static Vehicle initialVehicle;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Their values
     * only need to be distinct.
     */
    private static final int MAKE = 0;
    private static final int MODEL = 1;
    private static final int BODYSTYLE = 2;
    private static final int FUELTYPE = 3;
    private static final int ENGINE = 4;
    private static final int NOTES = 5;


    /**
     * The order of steps matters: the value views are filled before any TextWatcher is attached,
     * so loading an existing vehicle neither resets later rows nor marks the screen as changed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font configuration that the context wrapped in attachBaseContext
        // applies when views are inflated, so it runs before setContentView.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_add_or_edit_vehicle);

        hasChanges = false;

        year = (LinearLayout) findViewById(R.id.year);
        yearInformation = (TextView) findViewById(R.id.yearInformation);
        yearDotImage = (CircleImageView) findViewById(R.id.yearDotImage);

        make = (LinearLayout) findViewById(R.id.make);
        makeText = (TextView) findViewById(R.id.makeText);
        makeInformation = (TextView) findViewById(R.id.makeInformation);
        makeDotImage = (CircleImageView) findViewById(R.id.makeDotImage);

        model = (LinearLayout) findViewById(R.id.model);
        modelText = (TextView) findViewById(R.id.modelText);
        modelInformation = (TextView) findViewById(R.id.modelInformation);
        modelDotImage = (CircleImageView) findViewById(R.id.modelDotImage);

        bodystyle = (LinearLayout) findViewById(R.id.bodystyle);
        bodystyleText = (TextView) findViewById(R.id.bodystyleText);
        bodystyleInformation = (TextView) findViewById(R.id.bodystyleInformation);
        bodystyleDotImage = (CircleImageView) findViewById(R.id.bodystyleDotImage);

        fueltype = (LinearLayout) findViewById(R.id.fueltype);
        fueltypeText = (TextView) findViewById(R.id.fueltypeText);
        fueltypeInformation = (TextView) findViewById(R.id.fueltypeInformation);
        fueltypeDotImage = (CircleImageView)findViewById(R.id.fueltypeDotImage);

        engine = (LinearLayout) findViewById(R.id.engine);
        engineText = (TextView) findViewById(R.id.engineText);
        engineInformation = (TextView) findViewById(R.id.engineInformation);
        engineDotImage = (CircleImageView)findViewById(R.id.engineDotImage);

        inspection = (LinearLayout) findViewById(R.id.inspect);
        inspectionInformation = (TextView) findViewById(R.id.inspectionInformation);

        insurance = (LinearLayout) findViewById(R.id.secure);
        insuranceInformation = (TextView) findViewById(R.id.insuranceInformation);

        notes = (LinearLayout) findViewById(R.id.notes);
        notesInformation = (TextView) findViewById(R.id.notesInformation);


        vehicleApi = VehicleApi.getInstance(this);

        Gson gson = new Gson();

        // A fresh start reads the vehicle from the intent extras; a restart from saved state reads
        // the JSON written by onSaveInstanceState.
        if (savedInstanceState == null) {
            try {
                // getExtras() returns null when the intent has no extras; the call on it then
                // throws, and the catch below treats that as add mode.
                Bundle extras = getIntent().getExtras();
                String json = extras.getString("vehicle");
                if (json != null) {
                    vehicle = gson.fromJson(json, Vehicle.class);

                    // The snapshot is taken only on a fresh start from the intent. On a restore,
                    // the static initialVehicle from earlier is kept if the process still holds
                    // it.
                    initializeInitialVehicle();
                }

            } catch (NullPointerException npe) {
                vehicle = null;

            }
        } else {
            String json = savedInstanceState.getString("vehicle");
            if (json != null) {
                // Read with SerializationHelper's Gson, while onSaveInstanceState writes with
                // DrivianRestApi's, so the two must agree on the Vehicle JSON format.
                vehicle = SerializationHelper.getGsonBuilder().fromJson(json, Vehicle.class);

            } else {
                vehicle = null;
            }
        }

        if (vehicle != null){

            // Fills every row and enables every row's click listener, so an edit begins with all
            // steps unlocked.
            fillInformation();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.edit_vehicle_title);
            setSupportActionBar(toolbar);

        }else {

            // Add mode: a new empty vehicle is created even on a restore, so choices made before
            // the restart are not carried over through this path.
            Vehicle.VehiculumSpecs specs = new Vehicle.VehiculumSpecs();

            newVehicle = new Vehicle();

            newVehicle.setVehiculumSpecs(specs);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.add_vehicle_title);
            setSupportActionBar(toolbar);

            // The rows show today's date in the short local format while newVehicle's dates stay
            // null until the user picks one.
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            Calendar calendar = Calendar.getInstance();
            insuranceInformation.setText(format.format(calendar.getTime()));
            inspectionInformation.setText(format.format(calendar.getTime()));

        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The watchers are attached here, after the filling above, and from now on every setText
        // on a value view runs its watcher synchronously.
        checkYear();
        checkMake();
        checkModel();
        checkBodyStyle();
        checkFuelType();
        checkEngine();

        // These rows are clickable from the start; in add mode the make row and the rows after it
        // become clickable only through the cascade.
        onClickYear();
        onClickInspection();
        onClickInsurance();
        onClickNotes();



    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu_blocked, menu);

        optionsMenu = menu;

        save = optionsMenu.findItem(R.id.menu_save_blocked);


        if (vehicle != null && firstTime) {
            saveListener();

            firstTime = false;
        } else{
            // Clears any listener from the blocked item just found, so tapping it does nothing
            // until the engine watcher calls saveListener.
            save.setOnMenuItemClickListener(null);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The home item is disabled before the check and is not re-enabled in this method,
                // including when the user answers no in the dialog.
                item.setEnabled(false);

                // Edit mode also compares each spec with the snapshot. Make and model are compared
                // by id, and body style, fuel type and resource URI by equals. A pair is compared
                // only when both sides are non-null, so a field cleared to null is not counted
                // here; clearing happens through the year watcher or a result, which mark changes
                // or reset fields on their own.
                if (vehicle != null) {
                    if (initialVehicle != null) {
                        if (initialVehicle.getVehiculumSpecs().getMake() != null && vehicle.getVehiculumSpecs().getMake() != null) {
                            if (!initialVehicle.getVehiculumSpecs().getMake().getId().equals(vehicle.getVehiculumSpecs().getMake().getId())) {
                                hasChanges = true;
                            }
                        }

                        if (initialVehicle.getVehiculumSpecs().getModel() != null && vehicle.getVehiculumSpecs().getModel() != null) {
                            if (!initialVehicle.getVehiculumSpecs().getModel().getId().equals(vehicle.getVehiculumSpecs().getModel().getId())) {
                                hasChanges = true;
                            }
                        }
                        if (initialVehicle.getVehiculumSpecs().getBodystyle() != null && vehicle.getVehiculumSpecs().getBodystyle() != null) {
                            if (!initialVehicle.getVehiculumSpecs().getBodystyle().equals(vehicle.getVehiculumSpecs().getBodystyle())) {
                                hasChanges = true;
                            }
                        }
                        if (initialVehicle.getVehiculumSpecs().getFuelType() != null && vehicle.getVehiculumSpecs().getFuelType() != null) {
                            if (!initialVehicle.getVehiculumSpecs().getFuelType().equals(vehicle.getVehiculumSpecs().getFuelType())) {
                                hasChanges = true;
                            }
                        }
                        // The resource URI is the only engine field that onActivityResult stores,
                        // so it stands for the engine choice in this comparison.
                        if (initialVehicle.getVehiculumSpecs().getResourceUri() != null && vehicle.getVehiculumSpecs().getResourceUri() != null) {
                            if (!initialVehicle.getVehiculumSpecs().getResourceUri().equals(vehicle.getVehiculumSpecs().getResourceUri())) {
                                hasChanges = true;
                            }
                        }
                    }
                }

                // With pending changes a dialog asks first; "yes" goes back and "no" (a null
                // listener) only dismisses the dialog.
                if (hasChanges){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                    alertDialog.setTitle(R.string.discard_changes_title);

                    alertDialog.setMessage(R.string.discard_changes_subtitle);

                    alertDialog.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            });
                    alertDialog.setNegativeButton(R.string.no, null);

                    alertDialog.create().show();
                }else{
                    onBackPressed();
                }


        }

        return true;

    }

    /**
     * Head of the cascade: a new year makes every later spec invalid, so all of them are reset in
     * the views and in the vehicle.
     */
    private void checkYear() {

        // Looks up the same view as the yearInformation field; the local variable hides the field
        // inside this method.
        TextView yearInformation = (TextView) findViewById(R.id.yearInformation);
        yearInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any year text change counts, including the first pick in add mode, so leaving
                // after picking only a year asks for confirmation.
                hasChanges = true;

                // Setting these texts to "-" fires their own watchers right away, which lock the
                // later rows; the engine watcher also swaps back to the blocked save menu.
                makeInformation.setText("-");
                makeDotImage.setImageResource(R.color.red_dot);
                modelInformation.setText("-");
                modelDotImage.setImageResource(R.color.red_dot);
                bodystyleInformation.setText("-");
                bodystyleDotImage.setImageResource(R.color.red_dot);
                fueltypeInformation.setText("-");
                fueltypeDotImage.setImageResource(R.color.red_dot);
                engineInformation.setText("-");
                engineDotImage.setImageResource(R.color.red_dot);

                // Clears every spec on whichever vehicle is active, including the engine
                // reference, power and resource URI, so a stale engine cannot be saved with the
                // new year.
                if (vehicle != null) {
                    vehicle.getVehiculumSpecs().setMake(null);
                    vehicle.getVehiculumSpecs().setModel(null);
                    vehicle.getVehiculumSpecs().setBodystyle(null);
                    vehicle.getVehiculumSpecs().setFuelType(null);
                    vehicle.getVehiculumSpecs().setEngineRef(null);
                    vehicle.getVehiculumSpecs().setEnginePower(null);
                    vehicle.getVehiculumSpecs().setResourceUri(null);
                } else if (newVehicle != null) {
                    newVehicle.getVehiculumSpecs().setMake(null);
                    newVehicle.getVehiculumSpecs().setModel(null);
                    newVehicle.getVehiculumSpecs().setBodystyle(null);
                    newVehicle.getVehiculumSpecs().setFuelType(null);
                    newVehicle.getVehiculumSpecs().setEngineRef(null);
                    newVehicle.getVehiculumSpecs().setEnginePower(null);
                    newVehicle.getVehiculumSpecs().setResourceUri(null);
                }

                // A year still shown as "-" keeps the make row locked; otherwise the make row is
                // unlocked and the later labels are greyed.
                if (yearInformation.getText().toString().equals("-")) {
                    make.setOnClickListener(null);
                } else {
                    onClickMake();

                    modelText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    bodystyleText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltypeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    modelText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                }
            }
        });
    }

    /**
     * Second link of the cascade: the make value decides whether the model row is usable.
     */
    private void checkMake() {
        makeInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no make, all four later rows lose their click listeners and their labels
                // and values are greyed, so none of the child pickers can start without the ids
                // they need.
                if (makeInformation.getText().toString().equals("-")) {
                    model.setOnClickListener(null);
                    modelText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    modelInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    bodystyle.setOnClickListener(null);
                    bodystyleText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    bodystyleInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltype.setOnClickListener(null);
                    fueltypeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltypeInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engine.setOnClickListener(null);
                    engineText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engineInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                } else {
                    // A real make unlocks the model row and resets the later dots; see
                    // onClickModel.
                    onClickModel();
                }
            }
        });
    }

    /**
     * Third link: the model value gates the body style row, since the body style picker needs both
     * the make and model ids.
     */
    private void checkModel() {
        modelInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (modelInformation.getText().toString().equals("-")) {
                    bodystyle.setOnClickListener(null);
                    bodystyleText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    bodystyleInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltype.setOnClickListener(null);
                    fueltypeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltypeInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engine.setOnClickListener(null);
                    engineText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engineInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                } else {
                    onClickBodystyle();
                }
            }
        });
    }

    /**
     * Fourth link: the body style gates the fuel type row.
     */
    private void checkBodyStyle() {
        bodystyleInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (bodystyleInformation.getText().toString().equals("-")) {
                    fueltype.setOnClickListener(null);
                    fueltypeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    fueltypeInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engine.setOnClickListener(null);
                    engineText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engineInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                } else {
                    onClickFuelstyle();
                }
            }
        });
    }

    /**
     * Fifth link: the fuel type gates the engine row.
     */
    private void checkFuelType() {
        fueltypeInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fueltypeInformation.getText().toString().equals("-")) {
                    engine.setOnClickListener(null);
                    engineText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                    engineInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.softerGray));
                } else {
                    onClickEngine();
                }
            }
        });
    }



    /**
     * Last link: the engine value decides whether saving is possible at all.
     */
    private void checkEngine() {
        engineInformation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the menu with the blocked item and clears the listener on save, which
                // can still be the working item, so a tap on it does nothing.
                if (engineInformation.getText().toString().equals("-")) {
                    optionsMenu.clear();
                    inflater.inflate(R.menu.save_menu_blocked, optionsMenu);
                    optionsMenu.findItem(R.id.menu_save_blocked);
                    save.setOnMenuItemClickListener(null);
                } else {
                    // Any non-"-" engine text, including one set when a result arrives, turns on
                    // the working save item.
                    saveListener();
                }
            }
        });
    }

    private void onClickYear() {
        this.year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the year picker; the year is chosen in a dialog here, not in a child
                // activity.
                showNumberPiker();
            }
        });
    }

    /**
     * Darkens the make row and makes it start MakeVehicleActivity with the shown year and the
     * current make as JSON.
     */
    private void onClickMake() {

        makeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        makeInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));

        this.make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddOrEditVehicleActivity.this, MakeVehicleActivity.class);
                intent.putExtra("year", yearInformation.getText().toString());

                Gson gson = new Gson();

                if (vehicle != null) {
                    // When no make is set yet, Gson writes the JSON text null for the null value.
                    intent.putExtra("makeInitial",gson.toJson(vehicle.getVehiculumSpecs().getMake()));
                } else if (newVehicle != null){
                    intent.putExtra("makeInitial",gson.toJson(newVehicle.getVehiculumSpecs().getMake()));
                }

                // The chosen make comes back in onActivityResult under request code MAKE.
                startActivityForResult(intent, MAKE);
            }
        });

    }


    /**
     * Unlocking the model row also sets the dots: make green, model and every later step red.
     */
    private void onClickModel() {
        modelText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        modelInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        makeDotImage.setImageResource(R.color.green_dot);
        modelDotImage.setImageResource(R.color.red_dot);
        bodystyleDotImage.setImageResource(R.color.red_dot);
        fueltypeDotImage.setImageResource(R.color.red_dot);
        engineDotImage.setImageResource(R.color.red_dot);
        this.model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddOrEditVehicleActivity.this, ModelVehicleActivity.class);
                intent.putExtra("year", yearInformation.getText().toString());

                Gson gson = new Gson();

                String makeId;
                Vehicle.Model modelInitial;
                Vehicle.VehiculumSpecs vehicleSpecsInitial;

                // At click time the active vehicle must hold a make, since its id is read without
                // a null check. The cascade only unlocks this row once the make text is not "-".
                // The id is sent as a decimal string, for example 42 becomes "42".
                if (vehicle != null) {
                    makeId = String.format(Locale.getDefault(), "%d", vehicle.getVehiculumSpecs().getMake().getId());
                    modelInitial = vehicle.getVehiculumSpecs().getModel();
                    vehicleSpecsInitial = vehicle.getVehiculumSpecs();

                } else {
                    makeId = String.format(Locale.getDefault(), "%d", newVehicle.getVehiculumSpecs().getMake().getId());
                    modelInitial = newVehicle.getVehiculumSpecs().getModel();
                    vehicleSpecsInitial = newVehicle.getVehiculumSpecs();
                }

                // The child gets the whole current spec set, the current model and the make id.
                // The type extra tells it which list to show.
                intent.putExtra("vehicleSpecsInitial",gson.toJson(vehicleSpecsInitial));
                intent.putExtra("modelInitial",gson.toJson(modelInitial));
                intent.putExtra("makeId", makeId);
                intent.putExtra("type", "model");

                startActivityForResult(intent, MODEL);
            }
        });
    }

    /**
     * Unlocking the body style row marks the model green and the later steps red.
     */
    private void onClickBodystyle() {
        bodystyleText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        bodystyleInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        modelDotImage.setImageResource(R.color.green_dot);
        bodystyleDotImage.setImageResource(R.color.red_dot);
        fueltypeDotImage.setImageResource(R.color.red_dot);
        engineDotImage.setImageResource(R.color.red_dot);
        this.bodystyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Body style, fuel type and engine all use VehiclesSpecsVehicleActivity, told
                // apart by the type extra ("bodystyle", "fueltype", "engine").
                Intent intent = new Intent(AddOrEditVehicleActivity.this, VehiclesSpecsVehicleActivity.class);
                intent.putExtra("year", yearInformation.getText().toString());

                Gson gson = new Gson();

                String makeId;
                String modelId;
                Vehicle.VehiculumSpecs vehicleSpecsInitial;

                // Both the make and the model must be set on the active vehicle, since both ids
                // are read without null checks.
                if (vehicle != null) {
                    makeId = String.format(Locale.getDefault(), "%d", vehicle.getVehiculumSpecs().getMake().getId());
                    modelId = String.format(Locale.getDefault(), "%d", vehicle.getVehiculumSpecs().getModel().getId());
                    vehicleSpecsInitial = vehicle.getVehiculumSpecs();

                } else {
                    makeId = String.format(Locale.getDefault(), "%d", newVehicle.getVehiculumSpecs().getMake().getId());
                    modelId = String.format(Locale.getDefault(), "%d", newVehicle.getVehiculumSpecs().getModel().getId());
                    vehicleSpecsInitial = newVehicle.getVehiculumSpecs();
                }
                intent.putExtra("vehicleSpecsInitial",gson.toJson(vehicleSpecsInitial));
                intent.putExtra("makeId", makeId);
                intent.putExtra("modelId", modelId);
                intent.putExtra("type", "bodystyle");



                startActivityForResult(intent, BODYSTYLE);
            }
        });
    }

    /**
     * Unlocking the fuel type row marks the body style green and the fuel type and engine red.
     */
    private void onClickFuelstyle() {
        fueltypeText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        fueltypeInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        bodystyleDotImage.setImageResource(R.color.green_dot);
        fueltypeDotImage.setImageResource(R.color.red_dot);
        engineDotImage.setImageResource(R.color.red_dot);
        this.fueltype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddOrEditVehicleActivity.this, VehiclesSpecsVehicleActivity.class);
                intent.putExtra("year", yearInformation.getText().toString());

                String modelId;
                String bodyStyle;
                Vehicle.VehiculumSpecs vehicleSpecsInitial;

                // The fuel type query is keyed by model id and body style, not by make id.
                if (vehicle != null) {
                    modelId = String.format(Locale.getDefault(), "%d", vehicle.getVehiculumSpecs().getModel().getId());
                    bodyStyle = vehicle.getVehiculumSpecs().getBodystyle();
                    vehicleSpecsInitial = vehicle.getVehiculumSpecs();
                } else {
                    modelId = String.format(Locale.getDefault(), "%d", newVehicle.getVehiculumSpecs().getModel().getId());
                    bodyStyle = newVehicle.getVehiculumSpecs().getBodystyle();
                    vehicleSpecsInitial = newVehicle.getVehiculumSpecs();
                }
                Gson gson = new Gson();
                intent.putExtra("vehicleSpecsInitial", gson.toJson(vehicleSpecsInitial));
                intent.putExtra("modelId", modelId);
                intent.putExtra("bodystyle", bodyStyle);
                intent.putExtra("type", "fueltype");
                startActivityForResult(intent, FUELTYPE);
            }
        });
    }

    /**
     * Unlocking the engine row marks the fuel type green. The engine dot turns green only in
     * saveListener.
     */
    private void onClickEngine() {

        engineText.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        engineInformation.setTextColor(ContextCompat.getColor(AddOrEditVehicleActivity.this, R.color.darkGray));
        fueltypeDotImage.setImageResource(R.color.green_dot);
        this.engine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddOrEditVehicleActivity.this, VehiclesSpecsVehicleActivity.class);
                intent.putExtra("year", yearInformation.getText().toString());

                Gson gson = new Gson();

                String modelId;
                String bodyStyle;
                String fueltype;
                Vehicle.VehiculumSpecs vehicleSpecsInitial;

                // The engine query adds the fuel type to the model id and body style, so all three
                // must be set.
                if (vehicle != null) {
                    modelId = String.format(Locale.getDefault(), "%d", vehicle.getVehiculumSpecs().getModel().getId());
                    bodyStyle = vehicle.getVehiculumSpecs().getBodystyle();
                    fueltype = vehicle.getVehiculumSpecs().getFuelType();
                    vehicleSpecsInitial = vehicle.getVehiculumSpecs();
                } else {
                    modelId = String.format(Locale.getDefault(), "%d", newVehicle.getVehiculumSpecs().getModel().getId());
                    bodyStyle = newVehicle.getVehiculumSpecs().getBodystyle();
                    fueltype = newVehicle.getVehiculumSpecs().getFuelType();
                    vehicleSpecsInitial = newVehicle.getVehiculumSpecs();
                }

                intent.putExtra("vehicleSpecsInitial", gson.toJson(vehicleSpecsInitial));
                intent.putExtra("modelId", modelId);
                intent.putExtra("bodystyle", bodyStyle);
                intent.putExtra("fueltype", fueltype);
                intent.putExtra("type", "engine");
                startActivityForResult(intent, ENGINE);
            }
        });
    }

    /**
     * Opens a date picker preset to the stored inspection date, or to today when none is stored,
     * and writes the pick back as epoch seconds.
     */
    private void onClickInspection() {

        this.inspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The local variable hides the static vehicle; getVehicle returns whichever
                // vehicle is active.
                Vehicle vehicle = getVehicle();
                Calendar calendar = Calendar.getInstance();

                // Dates are kept in seconds and Calendar needs milliseconds; for example, 86,400 s
                // becomes 86,400,000 ms, one day after the epoch.
                if (vehicle.getInspectionDate() != null) {
                    calendar.setTimeInMillis(vehicle.getInspectionDate() * 1000);
                }
                AddOrEditVehicleActivity.this.showDatepicker(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        TextView text = (TextView) findViewById(R.id.inspectionInformation);
                        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                        // DatePicker months start at zero, matching GregorianCalendar, and the
                        // time is midnight local time on the picked day.
                        Long selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime().getTime();
                        text.setText(format.format(selectedDate));

                        // Integer division drops the milliseconds; a midnight time has none, so
                        // the stored value is an exact number of seconds.
                        getVehicle().setInspectionDate(selectedDate / 1000);

                        // Edit mode compares with the loaded inspection date, and does so only
                        // when the snapshot has one. Add mode compares with today, matching
                        // the prefilled text. Comparing the SHORT formatted strings ignores time
                        // of day, so only a different calendar day counts as a change.
                        if (initialVehicle != null) {
                            if (initialVehicle.getInspectionDate() != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(initialVehicle.getInspectionDate() * 1000);
                                // OR-ed, so a change flagged earlier, to this or another
                                // field, stays flagged.
                                hasChanges |= !format.format(selectedDate).equals(format.format(calendar.getTime()));
                            }
                        } else if (newVehicle != null) {
                            Calendar calendar = Calendar.getInstance();
                            hasChanges |= !format.format(selectedDate).equals(format.format(calendar.getTime()));
                        }
                    }


                }, calendar);

            }
        });
    }

    /**
     * Works like the inspection row, but for the insurance expiration date, with the same change
     * rules against the snapshot or today.
     */
    private void onClickInsurance() {

        this.insurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When no expiration date is stored the picker opens on today, the same day the
                // add-mode row shows at first.
                Vehicle vehicle = getVehicle();
                Calendar calendar = Calendar.getInstance();
                if (vehicle.getInsuranceExpirationDate() != null) {
                    calendar.setTimeInMillis(vehicle.getInsuranceExpirationDate() * 1000);
                }
                AddOrEditVehicleActivity.this.showDatepicker(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        TextView text = (TextView) findViewById(R.id.insuranceInformation);
                        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                        Long selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime().getTime();
                        text.setText(format.format(selectedDate));

                        // Stored in seconds, like the inspection date, after the millisecond value
                        // has been shown in the short local format.
                        getVehicle().setInsuranceExpirationDate(selectedDate / 1000);

                        if (initialVehicle != null) {
                            if (initialVehicle.getInsuranceExpirationDate() != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(initialVehicle.getInsuranceExpirationDate() * 1000);
                                hasChanges |= !format.format(selectedDate).equals(format.format(calendar.getTime()));
                            }
                        } else if (newVehicle != null){
                            Calendar calendar = Calendar.getInstance();
                            hasChanges |= !format.format(selectedDate).equals(format.format(calendar.getTime()));

                        }
                    }


                }, calendar);


            }
        });
    }

    /**
     * Shows a date dialog preset to the year, month and day of the given calendar. API 19 and
     * lower get a separate dialog theme.
     */
    private void showDatepicker(DatePickerDialog.OnDateSetListener listener, Calendar calendar) {

        int style;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            style = R.style.DialogThemeVersion4;
        } else {
            style = R.style.DialogTheme;
        }

        DatePickerDialog dialog = new DatePickerDialog(this, style, listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * Resolves the active vehicle: the static edited vehicle if set, otherwise newVehicle. Used by
     * the date rows so each branch does not repeat the choice.
     */
    private Vehicle getVehicle() {
        Vehicle vehicle;
        if (AddOrEditVehicleActivity.vehicle == null) {
            vehicle = newVehicle;
        } else {
            vehicle = AddOrEditVehicleActivity.vehicle;
        }
        return vehicle;
    }

    /**
     * Starts SetNotesActivity with the active vehicle's notes, passing an empty string in place of
     * null so the child always gets a string extra.
     */
    private void onClickNotes() {

        this.notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddOrEditVehicleActivity.this, SetNotesActivity.class);


                if(vehicle != null){
                    if (vehicle.getNotes() != null) {
                        intent.putExtra("notes", vehicle.getNotes());
                    }else {
                        intent.putExtra("notes", "");
                    }
                }else if(newVehicle != null){
                    if (newVehicle.getNotes() != null) {
                        intent.putExtra("notes", newVehicle.getNotes());
                    }else {
                        intent.putExtra("notes", "");
                    }
                }
                startActivityForResult(intent, NOTES);
            }
        });

    }


    /**
     * Writes an existing vehicle's values into the rows and then unlocks every row. The make and
     * model must be non-null, since getName is called on them without a check.
     */
    private void fillInformation() {
        if (vehicle.getYear() != null) {
            this.yearInformation.setText(vehicle.getYear());
            this.yearDotImage.setImageResource(R.color.green_dot);
        }

        if (vehicle.getVehiculumSpecs().getMake().getName(AddOrEditVehicleActivity.this) != null) {
            this.makeInformation.setText(vehicle.getVehiculumSpecs().getMake().getName(AddOrEditVehicleActivity.this));
        }

        if (vehicle.getVehiculumSpecs().getModel().getName(AddOrEditVehicleActivity.this) != null) {
            this.modelInformation.setText(vehicle.getVehiculumSpecs().getModel().getName(AddOrEditVehicleActivity.this));
        }

        if (vehicle.getVehiculumSpecs().getBodystyle() != null) {
            // Body style and fuel type are stored as string indexes into MyGarageHelper's lists;
            // for example, "2" shows the third entry of the body style list.
            String bodyStyle = MyGarageHelper.getBodystyleList(this).get(Integer.parseInt(vehicle.getVehiculumSpecs().getBodystyle()));
            this.bodystyleInformation.setText(bodyStyle);
        }

        if (vehicle.getVehiculumSpecs().getFuelType() != null) {
            String fuelType = MyGarageHelper.getFueltypeList(this).get(Integer.parseInt(vehicle.getVehiculumSpecs().getFuelType()));
            this.fueltypeInformation.setText(fuelType);
        }

        // Shows the engine as reference plus power, for example a reference "1.6" with power 105
        // reads "1.6 (105 hp)". Without a power only the reference is shown.
        if (vehicle.getVehiculumSpecs().getEnginePower() != null) {
            this.engineInformation.setText(vehicle.getVehiculumSpecs().getEngineRef() + " (" + vehicle.getVehiculumSpecs().getEnginePower() + " hp)");
        } else {
            this.engineInformation.setText(vehicle.getVehiculumSpecs().getEngineRef());
        }


        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

        // Missing dates leave the layout's default text in place, unlike add mode, which shows
        // today.
        if (vehicle.getInsuranceExpirationDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(vehicle.getInsuranceExpirationDate() * 1000);
            this.insuranceInformation.setText(format.format(calendar.getTime()));
        }

        if (vehicle.getInspectionDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(vehicle.getInspectionDate() * 1000);
            this.inspectionInformation.setText(format.format(calendar.getTime()));
        }

        if (vehicle.getNotes() != null) {
            // Empty notes show as "-", the same placeholder the notes result uses.
            if(vehicle.getNotes().equals("")){
                this.notesInformation.setText("-");
            }else {
                this.notesInformation.setText(vehicle.getNotes());
            }
        }

        // Every row is unlocked at once, since a loaded vehicle has all its steps filled. The
        // watchers attached later take over from here.
        onClickYear();

        onClickMake();
        onClickModel();
        onClickBodystyle();
        onClickFuelstyle();
        onClickEngine();
        onClickInspection();
        onClickInsurance();
        onClickNotes();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Gson gson = new Gson();

        if (resultCode == RESULT_OK) {
            if (requestCode == MAKE) {

                String json = data.getStringExtra("make");

                if (json != null) {
                    Vehicle.Make make = gson.fromJson(json, Vehicle.Make.class);

                    // This setText runs the make watcher at once, unlocking the model row before
                    // the later rows are reset below. The model listener reads the make only when
                    // clicked, so storing it after the setText is enough.
                    TextView text = (TextView) findViewById(R.id.makeInformation);
                    text.setText(make.getName(AddOrEditVehicleActivity.this));
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setMake(make);
                    } else {
                        newVehicle.getVehiculumSpecs().setMake(make);
                    }
                    // Each "-" runs its watcher in turn, locking the rows again down to the
                    // engine, which brings back the blocked save menu.
                    modelInformation.setText("-");
                    bodystyleInformation.setText("-");
                    fueltypeInformation.setText("-");
                    engineInformation.setText("-");
                    // The model and every later spec are cleared so that no part of the old
                    // selection stays under the new make.
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setModel(null);
                        vehicle.getVehiculumSpecs().setBodystyle(null);
                        vehicle.getVehiculumSpecs().setFuelType(null);
                        vehicle.getVehiculumSpecs().setEngineRef(null);
                        vehicle.getVehiculumSpecs().setEnginePower(null);
                        vehicle.getVehiculumSpecs().setResourceUri(null);
                    } else if (newVehicle != null) {
                        newVehicle.getVehiculumSpecs().setModel(null);
                        newVehicle.getVehiculumSpecs().setBodystyle(null);
                        newVehicle.getVehiculumSpecs().setFuelType(null);
                        newVehicle.getVehiculumSpecs().setEngineRef(null);
                        newVehicle.getVehiculumSpecs().setEnginePower(null);
                        newVehicle.getVehiculumSpecs().setResourceUri(null);
                    }

                }
            }
            if (requestCode == MODEL) {

                String json = data.getStringExtra("model");

                if (json != null) {
                    // The child returns a single Model as JSON; the make and the model are kept,
                    // and everything after them is cleared.
                    Vehicle.Model model = gson.fromJson(json, Vehicle.Model.class);

                    TextView text = (TextView) findViewById(R.id.modelInformation);
                    text.setText(model.getName(AddOrEditVehicleActivity.this));
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setModel(model);
                    } else {
                        newVehicle.getVehiculumSpecs().setModel(model);
                    }
                    bodystyleInformation.setText("-");
                    fueltypeInformation.setText("-");
                    engineInformation.setText("-");
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setBodystyle(null);
                        vehicle.getVehiculumSpecs().setFuelType(null);
                        vehicle.getVehiculumSpecs().setEngineRef(null);
                        vehicle.getVehiculumSpecs().setEnginePower(null);
                        vehicle.getVehiculumSpecs().setResourceUri(null);
                    } else if (newVehicle != null) {
                        newVehicle.getVehiculumSpecs().setBodystyle(null);
                        newVehicle.getVehiculumSpecs().setFuelType(null);
                        newVehicle.getVehiculumSpecs().setEngineRef(null);
                        newVehicle.getVehiculumSpecs().setEnginePower(null);
                        newVehicle.getVehiculumSpecs().setResourceUri(null);
                    }

                }
            }
            if (requestCode == BODYSTYLE) {

                // The body style result is a whole VehiculumSpecs JSON, of which only the body
                // style index is used.
                String json = data.getStringExtra("bodystyle");

                if (json != null) {
                    Vehicle.VehiculumSpecs vehicleSpecs = gson.fromJson(json, Vehicle.VehiculumSpecs.class);

                    TextView text = (TextView) findViewById(R.id.bodystyleInformation);
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setBodystyle(vehicleSpecs.getBodystyle());
                    } else {
                        newVehicle.getVehiculumSpecs().setBodystyle(vehicleSpecs.getBodystyle());
                    }

                    // Integer.parseInt expects the index as digits; it selects the label shown,
                    // while the vehicle keeps the string index.
                    int pos = Integer.parseInt(vehicleSpecs.getBodystyle());
                    String bodystyle = MyGarageHelper.getBodystyleList(AddOrEditVehicleActivity.this).get(pos);

                    text.setText(bodystyle);

                    fueltypeInformation.setText("-");
                    engineInformation.setText("-");
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setFuelType(null);
                        vehicle.getVehiculumSpecs().setEngineRef(null);
                        vehicle.getVehiculumSpecs().setEnginePower(null);
                        vehicle.getVehiculumSpecs().setResourceUri(null);
                    } else if (newVehicle != null) {
                        newVehicle.getVehiculumSpecs().setFuelType(null);
                        newVehicle.getVehiculumSpecs().setEngineRef(null);
                        newVehicle.getVehiculumSpecs().setEnginePower(null);
                        newVehicle.getVehiculumSpecs().setResourceUri(null);
                    }


                }
            }

            if (requestCode == FUELTYPE) {

                String json = data.getStringExtra("fueltype");
                if (json != null) {
                    // As with the body style, only the fuel type index is taken from the returned
                    // specs, and the engine fields are cleared.
                    Vehicle.VehiculumSpecs vehicleSpecs = gson.fromJson(json, Vehicle.VehiculumSpecs.class);

                    TextView text = (TextView) findViewById(R.id.fueltypeInformation);
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setFuelType(vehicleSpecs.getFuelType());
                    } else {
                        newVehicle.getVehiculumSpecs().setFuelType(vehicleSpecs.getFuelType());
                    }

                    int pos = Integer.parseInt(vehicleSpecs.getFuelType());
                    String fueltype = MyGarageHelper.getFueltypeList(AddOrEditVehicleActivity.this).get(pos);
                    text.setText(fueltype);
                    engineInformation.setText("-");
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setEngineRef(null);
                        vehicle.getVehiculumSpecs().setEnginePower(null);
                        vehicle.getVehiculumSpecs().setResourceUri(null);
                    } else if (newVehicle != null) {
                        newVehicle.getVehiculumSpecs().setEngineRef(null);
                        newVehicle.getVehiculumSpecs().setEnginePower(null);
                        newVehicle.getVehiculumSpecs().setResourceUri(null);
                    }
                }
            }

            if (requestCode == ENGINE) {

                String json = data.getStringExtra("engine");
                if (json != null) {
                    // Only the resource URI is stored on the vehicle; the reference and power from
                    // the returned specs are used only to build the shown text. Setting that text
                    // runs the engine watcher, which turns on the working save item.
                    Vehicle.VehiculumSpecs vehicleSpecs = gson.fromJson(json, Vehicle.VehiculumSpecs.class);

                    TextView text = (TextView) findViewById(R.id.engineInformation);
                    String engine;
                    if (vehicleSpecs.getEnginePower() != null) {
                        engine = vehicleSpecs.getEngineRef() + " (" + vehicleSpecs.getEnginePower() + " hp)";
                    } else {
                        engine = vehicleSpecs.getEngineRef();
                    }
                    text.setText(engine);
                    if (vehicle != null) {
                        vehicle.getVehiculumSpecs().setResourceUri(vehicleSpecs.getResourceUri());
                    } else {
                        newVehicle.getVehiculumSpecs().setResourceUri(vehicleSpecs.getResourceUri());
                    }

                }
            }

            if (requestCode == NOTES) {

                // A null notes extra leaves everything unchanged; an empty string is stored as is
                // but shown as "-".
                String notes = data.getStringExtra("notes");
                if (notes != null) {

                    notesInformation.setText(notes);

                    if (vehicle != null){
                        // Notes count as changed when they differ from the loaded ones in edit
                        // mode (or the snapshot is gone, the process having been restarted), or
                        // are non-empty in add mode. Earlier changes stay flagged.
                        hasChanges |= initialVehicle == null || !notes.equals(initialVehicle.getNotes());

                        vehicle.setNotes(notes);
                    }else if(newVehicle != null){
                        hasChanges |= !notes.equals("");

                        newVehicle.setNotes(notes);
                    }

                    if (notes.equals("")) {
                        notesInformation.setText("-");
                    }
                }
            }
        }
    }

    /**
     * Shows a year wheel from 1940 to the current year. OK writes the year into the row and onto
     * the active vehicle; cancel does nothing.
     */
    private void showNumberPiker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        picker.setMinValue(1940);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // year is chosen by scrolling, not by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout layout = new FrameLayout(this);
        layout.addView(picker, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER)
        );
        alert.setView(layout);

        // In edit mode the stored year must be a numeric string, since it is parsed without a
        // check. In add mode a missing year falls back to the current year, as does the exception
        // caught below.
        if (vehicle != null) {
            picker.setValue(Integer.parseInt(vehicle.getYear()));
        } else if (newVehicle != null) {
            try {
                if (newVehicle.getYear() != null) {
                    picker.setValue(Integer.parseInt(newVehicle.getYear()));
                } else {
                    picker.setValue(Calendar.getInstance().get(Calendar.YEAR));
                }
            } catch (NullPointerException npe) {
                picker.setValue(Calendar.getInstance().get(Calendar.YEAR));

            }
        }


        // With wrapping off, scrolling stops at 1940 and at the current year instead of going
        // round.
        picker.setWrapSelectorWheel(false);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String year = Integer.toString(picker.getValue());
                // This setText runs the year watcher at once, resetting every later step, so the
                // dots set on the next lines override those the watcher left.
                yearInformation.setText(year);
                yearDotImage.setImageResource(R.color.green_dot);
                makeDotImage.setImageResource(R.color.red_dot);
                if (vehicle != null) {
                    vehicle.setYear(year);
                } else if (newVehicle != null) {
                    newVehicle.setYear(year);
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), null);

        alert.show();
    }

    /**
     * Marks the engine step done, swaps the menu to the working save item and attaches the save
     * action to it. Both the engine watcher and onCreateOptionsMenu in edit mode call it.
     */
    private void saveListener() {
        engineDotImage.setImageResource(R.color.green_dot);
        optionsMenu.clear();
        inflater.inflate(R.menu.save_menu, optionsMenu);

        save = optionsMenu.findItem(R.id.menu_save);

        save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // A non-cancellable progress dialog stays up until one of the three callbacks
                // hides it.
                progress = new ProgressDialog(AddOrEditVehicleActivity.this);
                progress.setTitle(getResources().getString(R.string.loading_title));
                progress.setCancelable(false);
                progress.show();


                // The static vehicle, when set, is sent with patchVehicle; otherwise newVehicle is
                // sent with postVehicle.
                if (vehicle != null){

                    vehicleApi.patchVehicle(AddOrEditVehicleActivity.this, vehicle, new ResponseHandler<Vehicle>() {
                        @Override
                        public void handleSuccess(Response<Vehicle> response) {
                            progress.hide();
                            // Only a success closes the screen; handleInSuccess and handleFailure
                            // just hide the progress and leave the user's input in place.
                            finish();
                        }

                        @Override
                        public void handleInSuccess(Response<Vehicle> response) {
                            progress.hide();
                        }

                        @Override
                        public void handleFailure() {
                            progress.hide();
                        }
                    });

                }else {

                    vehicleApi.postVehicle(AddOrEditVehicleActivity.this, newVehicle, new ResponseHandler<Vehicle>() {
                        @Override
                        public void handleSuccess(Response<Vehicle> response) {
                            progress.hide();
                            finish();
                        }

                        @Override
                        public void handleInSuccess(Response<Vehicle> response) {
                            progress.hide();
                        }

                        @Override
                        public void handleFailure() {
                            progress.hide();
                        }
                    });
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Copies each field of the loaded vehicle into a new Vehicle with its own VehiculumSpecs. The
     * Make and Model objects are shared rather than copied, but the code shown replaces them
     * through setMake and setModel instead of changing them, so the snapshot keeps the loaded
     * values.
     */
    private void initializeInitialVehicle() {
        initialVehicle = new Vehicle();
        initialVehicle.setYear(vehicle.getYear());

        Vehicle.VehiculumSpecs vehiculumSpecs = new Vehicle.VehiculumSpecs();
        vehiculumSpecs.setMake(vehicle.getVehiculumSpecs().getMake());
        vehiculumSpecs.setModel(vehicle.getVehiculumSpecs().getModel());
        vehiculumSpecs.setBodystyle(vehicle.getVehiculumSpecs().getBodystyle());
        vehiculumSpecs.setFuelType(vehicle.getVehiculumSpecs().getFuelType());
        vehiculumSpecs.setEngineRef(vehicle.getVehiculumSpecs().getEngineRef());
        vehiculumSpecs.setEnginePower(vehicle.getVehiculumSpecs().getEnginePower());
        vehiculumSpecs.setResourceUri(vehicle.getVehiculumSpecs().getResourceUri());

        initialVehicle.setVehiculumSpecs(vehiculumSpecs);


        initialVehicle.setInsuranceExpirationDate(vehicle.getInsuranceExpirationDate());
        initialVehicle.setInspectionDate(vehicle.getInspectionDate());
        initialVehicle.setNotes(vehicle.getNotes());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written with DrivianRestApi's Gson and read back in onCreate with
            // SerializationHelper's, under the same "vehicle" key that the intent uses.
            outState.putString("vehicle", DrivianRestApi.getGsonBuilder().toJson(vehicle));
        }
    }



}
