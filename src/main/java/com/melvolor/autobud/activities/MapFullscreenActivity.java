/*
 * Draws stored GPS samples on a full-screen map, titled with the date passed in. onCreate shows a
 * progress dialog, wires the focus button, requests the map asynchronously and reads the samples
 * JSON from the "mapInformation" preferences. onMapReady parses that JSON and registers the load
 * callback. onMapLoaded then draws the samples through MapHelper and dismisses the dialog. The
 * focus button repeats the same drawing, and the preferences store is cleared once the screen
 * finishes.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.MapHelper;
import com.melvolor.autobud.models.Sample;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MapFullscreenActivity extends GlobalInformationActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private ProgressDialog progress;
    private GoogleMap googleMap;
    /**
     * A fresh builder is created before each fill, so the bounds cover only the samples of that
     * pass.
     */
    private LatLngBounds.Builder builder;
    private String jsonSamples;
    private ArrayList<Sample> samples;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_fullscreen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // carga con animación de fondo los gps samples
        progress = ProgressDialog.show(this, getResources().getString(R.string.loading_title),
                getResources().getString(R.string.loading_description_trip));

        // The button is wired before the map is ready; each click rebuilds the bounds and redraws
        // through MapHelper.fillMap.
        onFocusButtonClick();

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // obtenemos los samples para dibujar en el mapa
        SharedPreferences prefs = getSharedPreferences(
                "mapInformation", Context.MODE_PRIVATE);
        // Read here so that the raw JSON is available when onMapReady runs.
        jsonSamples = prefs.getString("samples", null);

        // On first launch the title comes from the "date" extra. On recreation it comes from what
        // onSaveInstanceState stored under the same key.
        if (savedInstanceState == null) {
            title = getIntent().getStringExtra("date");
        } else {
            String extra = savedInstanceState.getString("date");
            if (extra != null) {
                title = extra;
            }
        }

        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null && title != null) {
            savedInstanceState.putString("date", title);
        }
    }

    /**
     * The samples are meant for a single showing, so the whole "mapInformation" store is wiped
     * when this screen is finished (not when turning the phone recreates it).
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) return;
        SharedPreferences prefs = getSharedPreferences(
                "mapInformation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onMapLoaded() {
        // This callback is registered inside onMapReady, so samples has already been parsed when
        // it runs. The dialog stays up until the map has loaded and the samples are drawn.
        builder = new LatLngBounds.Builder();
        MapHelper.fillMap(this, googleMap, samples, builder);
        progress.dismiss();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMapLoadedCallback(this);

        Gson gson = new Gson();
        // A TypeToken carries the generic element type that erasure would drop, so Gson builds
        // Sample objects instead of generic maps.
        Type type = new TypeToken<Collection<Sample>>() {
        }.getType();
        samples = gson.fromJson(jsonSamples, type);
    }

    private void onFocusButtonClick() {
        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.focusButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                builder = new LatLngBounds.Builder();
                MapHelper.fillMap(MapFullscreenActivity.this, googleMap, samples, builder);
            }
        });
    }

}
