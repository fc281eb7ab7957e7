package com.melvolor.autobud.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.models.Trip;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edits the notes of a trip (the "trip" extra, API JSON) or plain notes (the "notes" extra) and
 * returns them under "notes" with RESULT_OK. Empty notes are returned too. Up finishes without
 * setting a result.
 */
public class SetNotesActivity extends GlobalInformationActivity {

    private EditText notesField;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_notes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notes_title);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());

        // After a recreation the field restores the edited text itself, over the one set here.
        String notes;
        if (getIntent().getStringExtra("trip") != null) {
            Trip trip = DrivianRestApi.getGsonBuilder().fromJson(getIntent().getStringExtra("trip"), Trip.class);
            notes = trip.getDescription();
        } else {
            notes = getIntent().getStringExtra("notes");
        }

        notesField = (EditText) findViewById(R.id.notesField);
        if (notes != null) {
            notesField.setText(notes);
            notesField.setSelection(notes.length());
        }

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

                Intent data = new Intent();
                data.putExtra("notes", notesField.getText().toString());

                setResult(RESULT_OK, data);

                finish();

                return true;
            }
        });

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
