/*
 * Lets the user edit a name and returns it to the caller as the "name" extra with RESULT_OK. The
 * starting text comes from the launching intent or from saved state, and the save menu item checks
 * it before finishing.
 */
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

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetNameActivity extends GlobalInformationActivity {

    private EditText nameField;
    /**
     * The name the screen started with. This is what gets saved across recreation, not the text
     * currently typed.
     */
    private String name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_notes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_profile_title);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());

        if(savedInstanceState == null) {
            name = getIntent().getStringExtra("name");
        } else {
            name = savedInstanceState.getString("name");
        }

        nameField = (EditText) findViewById(R.id.notesField);
        if (name != null) {
            nameField.setText(name);
            // Places the cursor after the last character.
            nameField.setSelection(name.length());
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up finishes without setting a result, so the caller sees the default canceled result.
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

                // Empty text shows an error and keeps the screen open. Any non-empty text, even
                // spaces only, is returned.
                if ((nameField.getText().toString().length() == 0)) {

                    showError(0, getResources().getString(R.string.invalid_username_title), getResources().getString(R.string.invalid_username_description));

                } else {
                    // Prepare data intent
                    Intent data = new Intent();
                    data.putExtra("name", nameField.getText().toString());

                    // Activity finished ok, return the data
                    setResult(RESULT_OK, data);

                    finish();
                }

                return true;
            }
        });

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when no name was given at launch.
        if (name == null || outState == null)
            return;

        outState.putString("name", name);
    }
}
