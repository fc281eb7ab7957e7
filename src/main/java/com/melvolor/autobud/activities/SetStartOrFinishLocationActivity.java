/*
 * Edits either the start or the finish location of a trip, chosen by the "activityType" extra,
 * through three text fields for country, region and road. The trip arrives as JSON in the intent
 * or in saved state and prefills the fields. The save menu item returns the three edited strings
 * as extras with RESULT_OK; the trip itself is not sent back.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.models.Trip;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetStartOrFinishLocationActivity extends GlobalInformationActivity {

    /**
     * Values of the "activityType" extra; a missing extra defaults to START.
     */
    public static final int START = 0;
    public static final int FINISH = 1;

    // Fields
    private EditText country;
    private EditText region;
    private EditText road;

    private Trip trip;
    private int activityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_start_or_finish_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());

        Intent intent = getIntent();

        if(savedInstanceState == null) {
            activityType = intent.getIntExtra("activityType", START);
            // The trip JSON is parsed with the shared Gson from DrivianRestApi, the same one used
            // when saving state.
            trip = DrivianRestApi.getGsonBuilder().fromJson(intent.getStringExtra("trip"), Trip.class);
        } else {
            String tripString = savedInstanceState.getString("trip");
            // This local shadows the field. The saved type is applied only when the trip was saved
            // too; otherwise the field stays 0, which equals START.
            int activityType = savedInstanceState.getInt("activityType");

            if (tripString != null) {
                trip = DrivianRestApi.getGsonBuilder().fromJson(tripString, Trip.class);
                this.activityType = activityType;
            }
        }

        country = (EditText) findViewById(R.id.country);
        region = (EditText) findViewById(R.id.region);
        road = (EditText) findViewById(R.id.road);

        // The cursor is placed at the end of the road text, so the trip's road for the chosen end
        // must be non-null.
        if (activityType == START) {
            toolbar.setTitle(R.string.start_location);

            country.setText(trip.getStartLocationCountry());
            region.setText(trip.getStartLocationRegion());
            road.setText(trip.getStartLocationRoad());
            road.setSelection(trip.getStartLocationRoad().length());
        } else if (activityType == FINISH) {
            toolbar.setTitle(R.string.finish_location);

            country.setText(trip.getEndLocationCountry());
            region.setText(trip.getEndLocationRegion());
            road.setText(trip.getEndLocationRoad());
            road.setSelection(trip.getEndLocationRoad().length());
        } else {
            // Any other type closes the screen, though the rest of onCreate still runs.
            finish();
        }


        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.save_menu, menu);

        MenuItem okMenuItem = menu.findItem(R.id.menu_save);
        okMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Prepare data intent
                Intent data = new Intent();
                // The fields are returned as typed, including empty strings; no check is made.
                data.putExtra("country", country.getText().toString());
                data.putExtra("region", region.getText().toString());
                data.putExtra("road", road.getText().toString());


                // Activity finished ok, return the data
                setResult(RESULT_OK, data);

                finish();

                return true;
            }
        });

        return true;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is written only when a trip exists, which is also the condition onCreate uses to
        // restore the type.
        if (trip == null || outState == null)
            return;

        outState.putInt("activityType", activityType);
        outState.putString("trip", DrivianRestApi.getGsonBuilder().toJson(trip));

    }
}
