/*
 * Searches for users from the toolbar field. Each edit restarts a 500 ms delay, after which
 * searchTask shows a FriendsFollowingFragment with the query as its "search" argument, or shows
 * the empty-state layout when the text is empty. The handler, searchTask and searchPending are
 * shared by the text watcher and the lifecycle callbacks: onStop removes a waiting search, and
 * onStart posts it again if it has not yet run. The clear button only empties the field, so
 * clearing goes through the same watcher and delay.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.FriendsFollowingFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FriendsSearchResultsActivity extends GlobalInformationActivity {


    private EditText toolbarSearchView;



    /**
     * A Handler made with no arguments binds to the looper of the thread that creates the
     * activity, so searchTask runs on that thread and can touch views.
     */
    final private Handler handler = new Handler();

    // A search waits in the handler; onStop holds it back and onStart sends it again
    private boolean searchPending;

    final private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that a search that has already run is not posted again by a later
            // onStart.
            searchPending = false;
            if(toolbarSearchView.getText().toString().length() != 0) {
                RelativeLayout emptyLayout = (RelativeLayout)findViewById(R.id.emptyLayout);
                emptyLayout.setVisibility(View.INVISIBLE);

                RelativeLayout friendsListLayout = (RelativeLayout)findViewById(R.id.friendsLayout);
                friendsListLayout.setVisibility(View.VISIBLE);

                FriendsFollowingFragment friendsFollowingFragment = new FriendsFollowingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("search",toolbarSearchView.getText().toString());
                friendsFollowingFragment.setArguments(bundle);

                // replace swaps out any earlier results fragment, so friendsLayout only ever holds
                // the fragment for the latest query.
                getSupportFragmentManager().beginTransaction().replace(R.id.friendsLayout, friendsFollowingFragment).commit();
            }else{
                RelativeLayout friendsListLayout = (RelativeLayout)findViewById(R.id.friendsLayout);
                friendsListLayout.setVisibility(View.INVISIBLE);

                RelativeLayout emptyLayout = (RelativeLayout)findViewById(R.id.emptyLayout);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_search_results);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // fillEmptyInformation fills the empty-state image and texts. Both of the next calls look
        // up the search field, so toolbarSearchView is set before any listener can fire.
        fillEmptyInformation();
        onClickClearButton();
        setListener();



    }

    @Override
    public void onStart() {
        ProfileActivity.parents.push(getClass());
        super.onStart();
        // A search that was still waiting when the activity stopped is posted again after the
        // superclass start, with the full 500 ms delay.
        if (searchPending) handler.postDelayed(searchTask, 500);
    }

    @Override
    public void onStop() {
        // Removing the task keeps its fragment commit from running while the activity is stopped,
        // because a commit after the state has been saved throws IllegalStateException.
        handler.removeCallbacks(searchTask);
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    private void fillEmptyInformation(){
        ImageView imageView = (ImageView)findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_no_friends);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(getResources().getString(R.string.empty_search_users_title));

        TextView description = (TextView)findViewById(R.id.description);
        description.setText(getResources().getString(R.string.empty_search_users_subtitle));
    }

    private void onClickClearButton(){
        toolbarSearchView = (EditText)findViewById(R.id.searchView);
        ImageView searchClear = (ImageView)findViewById(R.id.searchClear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so the empty-state layout appears
                // after the usual delay rather than at once.
                toolbarSearchView.setText("");
            }
        });
    }

    private void setListener(){
        toolbarSearchView = (EditText)findViewById(R.id.searchView);
        toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the waiting task first means fast typing triggers one search, 500 ms
                // after the last change. For example, typing "abc" with keys 200 ms apart runs a
                // single search for "abc".
                handler.removeCallbacks(searchTask);
                handler.postDelayed(searchTask, 500);
                searchPending = true;
            }
        });
    }




}
