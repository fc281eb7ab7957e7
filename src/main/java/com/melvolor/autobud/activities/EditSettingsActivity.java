/*
 * Lets the user pick one value from a list, either an account setting (distance units, trip
 * sharing, default vehicle) or the vehicle of a trip being edited, and shows the current choice
 * with a check icon. onCreate reads the mode and data from the launching intent or the saved
 * state, loads the stored user and calls checkSetting or checkEdit. Those build the rows through
 * createLayouts, right away or once the vehicle list arrives. A tap goes to onClickButton, which
 * applies the choice and moves the check through changeCheckImage. The shared field option holds
 * the id of the checked row.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.api.VehicleApi;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;

import java.util.List;
import java.util.Stack;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditSettingsActivity extends GlobalInformationActivity {

    public static Stack<Class<?>> parents = new Stack<>();
    private UsersApi usersApi;
    /**
     * Id of the row that carries the check icon, or -1 while none does. For the fixed lists a row
     * id is its index, and for vehicle lists it is the vehicle id.
     */
    private long option = -1;
    private Context context;
    private Trip trip;
    /**
     * Non-null in trip-edit mode; only the value "vehicle" builds a list.
     */
    private String edit;
    /**
     * Non-null in settings mode; names which user setting is edited, such as "distance".
     */
    private String setting;
    private Long vehicleId;
    private User user;
    /**
     * Filled by the vehicle request callbacks and searched in onClickButton to match a tapped row
     * id back to its Vehicle.
     */
    private List<Vehicle> vehicles;
    private String[] distanceUnitsArray;
    private String[] shareTripsArray;
    /**
     * Vehicle picked in trip-edit mode, returned to the caller when the screen closes; stays null
     * until a row is tapped.
     */
    private Vehicle newVehicle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView inflates the layout, so the
        // inflated views and the rows built later use it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_edit_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_trip_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;

        usersApi = UsersApi.getInstance(this);

        // Order matters: the index of each label is the value stored in the distance setting, so 0
        // is metric, 1 imperial and 2 auto.
        distanceUnitsArray = new String[3];
        distanceUnitsArray[0] = getResources().getString(R.string.metric);
        distanceUnitsArray[1] = getResources().getString(R.string.imperial);
        distanceUnitsArray[2] = getResources().getString(R.string.auto);

        // Index 0 is yes and 1 is no; a tapped index is passed on as the trip-sharing value.
        shareTripsArray = new String[2];
        shareTripsArray[0] = getResources().getString(R.string.yes);
        shareTripsArray[1] = getResources().getString(R.string.no);

        Gson gson = new Gson();
        // On a fresh start every value comes from the intent extras, with the trip passed as JSON.
        // getExtras() is read without a null check, so the intent must carry extras.
        if (savedInstanceState == null) {
            trip = gson.fromJson(getIntent().getExtras().getString("trip"), Trip.class);
            edit = getIntent().getExtras().getString("edit");
            vehicleId = (Long) getIntent().getExtras().get("vehicleId");
            setting = getIntent().getExtras().getString("setting");
        } else {
            String tripTemp = savedInstanceState.getString("trip");
            String editTemp = savedInstanceState.getString("edit");
            // getLong gives 0 when the key is absent, so vehicleId is only taken when a trip was
            // saved with it.
            Long vehicleIdTemp = savedInstanceState.getLong("vehicleId");
            String settingTemp = savedInstanceState.getString("setting");

            if (tripTemp != null) {
                trip = gson.fromJson(tripTemp, Trip.class);
                vehicleId = vehicleIdTemp;
            }
            // onSaveInstanceState writes only one of these keys; edit is checked first.
            if (editTemp != null) {
                edit = editTemp;
            } else if (settingTemp != null) {
                setting = settingTemp;
            }
        }

        // The logged-in user is kept as JSON under "user". If it is absent, no list is built and
        // the screen stays empty.
        SharedPreferences sharedPreferences = getSharedPreferences("userInformation", MODE_PRIVATE);
        String userJson = sharedPreferences.getString("user", null);
        if (userJson != null) {
            user = gson.fromJson(userJson, User.class);
            // Settings mode wins when both modes are set.
            if (setting != null)
                checkSetting(setting);
            else if (edit != null) {
                checkEdit();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font whenever views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current screen state
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Trip and vehicle id are saved only as a pair, matching how onCreate restores them.
            if (trip != null && vehicleId != null) {
                savedInstanceState.putString("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                savedInstanceState.putLong("vehicleId", vehicleId);
            }
            if (setting != null) {
                savedInstanceState.putString("setting", setting);
            } else if (edit != null) {
                savedInstanceState.putString("edit", edit);
            }
        }
    }

    /**
     * Builds the option list for one setting. For distance the checked row is the stored unit
     * index, for example a distance of 1 checks the imperial row. For shareTrips option stays -1,
     * so no row starts checked.
     */
    private void checkSetting(String setting) {
        String[] optionsToChoose = new String[0];
        switch (setting) {
            case "distance":
                option = user.getSettings().getDistance().intValue();
                optionsToChoose = distanceUnitsArray;
                break;
            case "shareTrips":
                optionsToChoose = shareTripsArray;
                break;
            case "defaultVehicle":
                // The vehicle list comes from an asynchronous request, so its rows are built in
                // the success callback, not at the end of this method.
                VehicleApi.getInstance(this).getAllVehicles(this, new ResponseHandler<ListResponse<Vehicle>>() {
                    @Override
                    public void handleSuccess(Response<ListResponse<Vehicle>> response) {
                        vehicles = response.body().getObjects();
                        String[] vehiclesArray = new String[vehicles.size()];
                        long[] ids = new long[vehicles.size()];
                        for (int i = 0; i < vehicles.size(); i++) {
                            vehiclesArray[i] = vehicles.get(i).getMakeModel(context);
                            ids[i] = vehicles.get(i).getId();
                            // The row whose vehicle id equals the user's default vehicle becomes
                            // the checked one; if none match, option stays -1.
                            if (user.getDefaultVehicle().getVehicle().getId() == vehicles.get(i).getId())
                                option = vehicles.get(i).getId();
                        }
                        createLayouts(vehiclesArray, option, ids);
                    }

                    @Override
                    public void handleInSuccess(Response<ListResponse<Vehicle>> response) {

                    }

                    @Override
                    public void handleFailure() {
                    }
                });
                break;
        }
        // Skips defaultVehicle so its rows are not built now from the empty array. Any unhandled
        // setting name builds nothing because its array is empty.
        if (!setting.equals("defaultVehicle"))
            createLayouts(optionsToChoose, option, null);
    }

    /**
     * Trip-edit mode: lists the user's vehicles and checks the one whose id equals vehicleId.
     */
    private void checkEdit() {
        if (edit != null) {
            if (edit.equals("vehicle")) {
                VehicleApi.getInstance(this).getAllVehicles(this, new ResponseHandler<ListResponse<Vehicle>>() {
                    @Override
                    public void handleSuccess(Response<ListResponse<Vehicle>> response) {
                        vehicles = response.body().getObjects();
                        String[] vehiclesArray = new String[vehicles.size()];
                        long[] ids = new long[vehicles.size()];
                        for (int i = 0; i < vehicles.size(); i++) {
                            vehiclesArray[i] = vehicles.get(i).getMakeModel(context);
                            ids[i] = vehicles.get(i).getId();
                            // vehicleId is unboxed here, so it must be set when edit is "vehicle";
                            // on restore it is only set when the trip was saved too.
                            if (vehicleId.longValue() == vehicles.get(i).getId())
                                option = vehicles.get(i).getId();
                        }
                        createLayouts(vehiclesArray, option, ids);
                    }

                    @Override
                    public void handleInSuccess(Response<ListResponse<Vehicle>> response) {

                    }

                    @Override
                    public void handleFailure() {
                    }
                });
            }
        }
    }

    /**
     * Adds one row per value to valuesLayout. When ids is null the row id is the index, otherwise
     * it is ids[i] narrowed to int. onClickButton and changeCheckImage rely on this id to know
     * which value a row stands for. The row whose id equals option gets the check icon and no
     * click listener, and every other row is clickable.
     */
    private void createLayouts(String[] values, long option, long[] ids) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.valuesLayout);

        for (int i = 0; i < values.length; i++) {
            final RelativeLayout relativeLayout = new RelativeLayout(this);
            // Vehicle ids become view ids, so onClickButton can compare a row id with
            // Vehicle.getId().
            if (ids != null)
                relativeLayout.setId((int) ids[i]);
            else
                relativeLayout.setId(i);
            relativeLayout.setGravity(RelativeLayout.CENTER_VERTICAL);

            TextView textView = new TextView(this, null, R.style.SettingsTextEditOption);
            textView.setText(values[i]);
            RelativeLayout.LayoutParams paramsText =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginLeftValue = (int) (getResources().getDimension(R.dimen.setting2_margin_left));
            int marginTopValue = (int) (getResources().getDimension(R.dimen.setting2_margin_top));
            int marginBottomValue = (int) (getResources().getDimension(R.dimen.setting2_margin_bottom));
            int marginRightValue = (int) (getResources().getDimension(R.dimen.setting_margin_right));
            paramsText.setMargins(marginLeftValue, marginTopValue, marginRightValue, marginBottomValue);
            textView.setLayoutParams(paramsText);
            relativeLayout.addView(textView);

            //Check which one is our current option so we paint a Check Icon
            if ((ids == null && option == i) || (ids != null && option == ids[i])) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.ic_save);
                // The icon gets the shared R.id.image id so changeCheckImage can find it later to
                // remove it.
                imageView.setId(R.id.image);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginTop = ((int) getResources().getDimension(R.dimen.setting_arrow_margin_top));
                int marginBottom = ((int) getResources().getDimension(R.dimen.setting_arrow_margin_bottom));
                int marginRight = ((int) getResources().getDimension(R.dimen.setting_margin_arrow_right));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, marginTop, marginRight, marginBottom);
                imageView.setLayoutParams(params);
                relativeLayout.addView(imageView);
            } else { //If it's not our current option, we create the listener for it
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickButton(relativeLayout);
                    }
                });
            }
            layout.addView(relativeLayout);

            //We don't want to have this line in the last option
            if (i < values.length - 1) {
                View view = new View(this);
                int drawLineMargin = ((int) getResources().getDimension(R.dimen.setting_draw_line_margin_left));
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.route_draw_line_width));
                params.setMargins(drawLineMargin, 0, 0, 0);
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.application_background));
                view.setLayoutParams(params);
                layout.addView(view);
            }
        }
    }

    /**
     * Applies the value of a tapped row, read back from the row id. In settings mode the user is
     * changed in memory and sent to the server, and the check moves only on success. In edit mode
     * the trip's vehicle is replaced locally and the check moves at once.
     */
    @SuppressLint("CommitPrefEdits")
    private void onClickButton(final RelativeLayout relativeLayout) {
        final int position = relativeLayout.getId();
        Settings settings = user.getSettings();

        if (setting != null) {
            switch (setting) {
                case "distance":
                    // Changing the distance unit empties the whole "settingsDistance" preference
                    // file.
                    SharedPreferences sp = getSharedPreferences("settingsDistance", MODE_PRIVATE);
                    SharedPreferences.Editor editorDistance = sp.edit();
                    settings.setDistance(position);
                    editorDistance.clear();
                    editorDistance.commit();
                    break;
                case "shareTrips":
                    // The row index of shareTripsArray is stored directly, so yes is 0 and no is
                    // 1.
                    settings.setDefaultViewableBy(position);
                    break;
                case "sharedInformation":
                    settings.setDefaultVisibleFields(position);
                    break;
                case "defaultVehicle":
                    // Matches the tapped row's id with a loaded vehicle; if none matches, the
                    // default vehicle is left as it was.
                    for (Vehicle vehicle : vehicles) {
                        if (vehicle.getId() == position) {
                            user.getDefaultVehicle().setVehicle(vehicle);
                        }
                    }
                    break;
            }
            user.setSettings(settings);
            usersApi.editUserSettings(this, user, new ResponseHandler<PostEditUserResponse>() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void handleSuccess(Response<PostEditUserResponse> response) {
                    // After the server accepts the change, the stored user JSON is replaced so
                    // other screens reading "user" see the new settings.
                    SharedPreferences sharedPreferences = getSharedPreferences("userInformation", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.putString("user", new Gson().toJson(user));
                    editor.commit();
                    changeCheckImage(relativeLayout);
                }

                @Override
                public void handleInSuccess(Response<PostEditUserResponse> response) {

                }

                @Override
                public void handleFailure() {
                }
            });
        } else if (edit != null) {
            // The trip object is changed only in memory; the caller receives the chosen vehicle id
            // when the screen closes.
            for (Vehicle vehicle : vehicles) {
                if (vehicle.getId() == position) {
                    newVehicle = vehicle;
                    trip.getVehicleUser().setVehicle(vehicle);
                    changeCheckImage(relativeLayout);
                }
            }
        }
    }

    /**
     * Moves the check icon to the tapped row and swaps click handling, so the newly checked row
     * ignores taps and the previously checked row becomes tappable again.
     */
    private void changeCheckImage(final RelativeLayout relativeLayout) {
        ImageView imageView = (ImageView) findViewById(R.id.image);
        // Only one view with the R.id.image id exists at a time, so the lookup above finds the
        // current icon. While no row is checked (option -1) there is no old row.
        final RelativeLayout oldRelativeLayout = (RelativeLayout) findViewById((int) option);
        if (oldRelativeLayout != null) oldRelativeLayout.removeView(imageView);

        ImageView newImageView = new ImageView(context);
        newImageView.setImageResource(R.drawable.ic_save);
        newImageView.setId(R.id.image);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTop = ((int) getResources().getDimension(R.dimen.setting_arrow_margin_top));
        int marginBottom = ((int) getResources().getDimension(R.dimen.setting_arrow_margin_bottom));
        int marginRight = ((int) getResources().getDimension(R.dimen.setting_margin_arrow_right));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, marginTop, marginRight, marginBottom);
        newImageView.setLayoutParams(params);

        relativeLayout.addView(newImageView);
        relativeLayout.setOnClickListener(null);
        // Recording the new row id keeps option in step with the icon for the next tap.
        option = relativeLayout.getId();

        if (oldRelativeLayout != null) oldRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton(oldRelativeLayout);
            }
        });
    }

    /**
     * Handles the toolbar up button by finishing with RESULT_OK. In edit mode the result carries
     * the picked vehicle id, or the original vehicleId if nothing was tapped. Settings mode
     * returns an empty intent, because those changes were already saved. Every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            if (edit != null) {
                if (newVehicle != null)
                    intent.putExtra("vehicleId", newVehicle.getId());
                else
                    intent.putExtra("vehicleId", vehicleId);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }
}
