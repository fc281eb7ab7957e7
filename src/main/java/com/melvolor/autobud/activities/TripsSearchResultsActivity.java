package com.melvolor.autobud.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.TripsFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Searches the user's trips from a toolbar text field. Results appear in a TripsFragment in search
 * mode once typing pauses.
 */
public class TripsSearchResultsActivity extends GlobalInformationActivity {

    private EditText toolbarSearchView;
    private RelativeLayout emptyLayout;
    private RelativeLayout tripsLayout;

    final private Handler handler = new Handler();

    /**
     * Runs after the typing delay. Non-empty text shows the trips found for it; empty text shows
     * the empty-state layout.
     */
    final private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            if (toolbarSearchView.getText().toString().length() != 0) {
                emptyLayout.setVisibility(View.INVISIBLE);
                tripsLayout.setVisibility(View.VISIBLE);

                TripsFragment tripsFragment = new TripsFragment();
                Bundle bundle = new Bundle();
                // The query reaches the fragment as the "search" argument.
                bundle.putString("search", toolbarSearchView.getText().toString());
                tripsFragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.tripsLayout, tripsFragment).commit();
            } else {
                tripsLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_search_results);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Looked up before any fragment is added, whose layout has views with the same ids.
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
        tripsLayout = (RelativeLayout) findViewById(R.id.tripsLayout);

        fillEmptyInformation();
        onClickClearButton();
        setListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void fillEmptyInformation() {
        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_no_search_trips);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.empty_search_trips_title));

        TextView description = (TextView) findViewById(R.id.description);
        description.setText(getResources().getString(R.string.empty_search_trips_subtitle));
    }

    private void onClickClearButton() {
        toolbarSearchView = (EditText) findViewById(R.id.searchView);
        ImageView searchClear = (ImageView) findViewById(R.id.searchClear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSearchView.setText("");
            }
        });
    }

    private void setListener() {
        toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search and schedules it again 500 ms later.
                handler.removeCallbacks(searchTask);
                handler.postDelayed(searchTask, 500);
            }
        });
    }
}
