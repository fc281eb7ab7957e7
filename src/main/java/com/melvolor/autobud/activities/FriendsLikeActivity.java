/*
 * Lists the users who liked one trip, which is identified by a trip resource URI read from the
 * launching intent or restored from saved state. onCreate builds the toolbar, list, footer spinner
 * and adapter, then fetchLikeFriends loads the first page. Scrolling near the end calls
 * fetchNextProfiles, which appends the next page, while currentListResponse holds the paging
 * cursor for both paths. Each row shows a photo, name, rank title and a relationship button;
 * tapping the button changes or creates the relationship and then reloads from the first page.
 * Tapping a row opens ProfileActivity, first fetching the week's metrics when the relationship
 * status is FriendsHelper.FRIEND.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.FriendsHelper;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.StatusConfiguration;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.UserMetricsResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FriendsLikeActivity  extends GlobalInformationActivity {


    /**
     * The last page received. Its meta's next link decides whether loadMore fetches more, and the
     * whole response is the cursor passed to getNextLikeProfiles. It is replaced by every appended
     * page and by every full reload, and it stays null until the first page arrives.
     */
    private ListResponse<Friend> currentListResponse;
    private ListView listView;
    private FriendsFollowingAdapter friendsFollowingAdapter;
    private View footerSpinner;
    /**
     * In the code shown, it is used only to log the follow_button event when a relationship change
     * is about to send status 0.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as a field so that the response callbacks can dismiss the dialog created by the latest
     * button tap.
     */
    private ProgressDialog progress;
    /**
     * Full-area loading indicator for the first page. A first-page success hides it, and so does
     * every failure callback in this class.
     */
    private ProgressBar spinner;
    /**
     * Sent to getLikeProfiles on every full load, and written to the saved state so that a
     * recreated activity lists the same trip.
     */
    private String tripResourceUri;
    /**
     * Set from the metrics response just before it is serialized into the ProfileActivity intent.
     */
    private UserMetricsResponse userMetricsResponse;

    /**
     * Request code used when a friend row opens ProfileActivity for a result.
     */
    private final int PROFILE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_friends_following);
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.addFriendButton);
        floatingActionButton.setVisibility(View.GONE);
        // Registers the regular font as Calligraphy's default, and the context wrapper installed
        // in attachBaseContext applies it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());


        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbarLayout);
        toolbarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.likers_title);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RelativeLayout listViewLayout = (RelativeLayout) findViewById(R.id.listViewLayout);
        // The cast requires listViewLayout to be a direct child of a CoordinatorLayout. The top
        // margin of one action-bar height keeps the list from sitting under the toolbar.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) listViewLayout.getLayoutParams();
        params.setMargins(0, (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material), 0, 0);


        spinner = (ProgressBar)findViewById(R.id.spinner);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // On a fresh start the intent must carry extras with this key, because getExtras() is
        // dereferenced directly. A recreated activity reads the value back from the bundle written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            tripResourceUri = getIntent().getExtras().getString("tripResourceUri");
        }else{
            tripResourceUri = savedInstanceState.getString("tripResourceUri");
        }



        // The order matters. setFooterSpinner needs listView, the footer is added before
        // setAdapter as older ListView versions require, and fetchLikeFriends needs the adapter to
        // receive its results.
        setListView();
        setFooterSpinner();
        setFriendsFollowingAdapter();
        fetchLikeFriends();



    }

    @Override
    public void onStart() {
        // Pushes this class onto ProfileActivity's shared parents stack on every start, before the
        // superclass runs.
        ProfileActivity.parents.push(getClass());
        super.onStart();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("tripResourceUri", tripResourceUri);
        }

    }


    private void setListView(){
        listView = (ListView)findViewById(R.id.listview);
        // loadMore shows the footer spinner, then requests another page only when a response
        // exists and its meta has a next link. Otherwise it hides the spinner again at once. Up
        // and down scrolling are ignored.
        listView.setOnScrollListener(new InfiniteScrollListener(10) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                footerSpinner.setVisibility(View.VISIBLE);
                if(currentListResponse != null && currentListResponse.getMeta().getNext() != null) {
                    fetchNextProfiles();
                }else{
                    footerSpinner.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {

            }

        });
    }

    /**
     * Requests the page after currentListResponse. Success appends that page's objects and then
     * stores the new response, so the next loadMore follows the new next link and does not repeat
     * a page.
     */
    private void fetchNextProfiles(){

        FriendsApi.getInstance(this).getNextLikeProfiles(this, currentListResponse, new ResponseHandler<ListResponse<Friend>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Friend>> response) {
                populateFriendsFollowingList(response.body().getObjects());
                currentListResponse = response.body();
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.GONE);
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Friend>> response) {

            }
        });
    }

    private void setFooterSpinner(){
        footerSpinner = View.inflate(getApplicationContext(), R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        // Starts hidden. loadMore shows it while a page is loading, and a loaded page or a
        // failed request hides it.
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * The adapter starts empty. ArrayAdapter keeps the given list as its backing store, so the
     * adapter's friends field sees each addAll and clear.
     */
    private void setFriendsFollowingAdapter(){
        friendsFollowingAdapter = new FriendsFollowingAdapter(this, new ArrayList<Friend>());
        listView.setAdapter(friendsFollowingAdapter);
    }


    private void populateFriendsFollowingList(List<Friend> friends){
        friendsFollowingAdapter.addAll(friends);
    }



    /**
     * Also called after every successful relationship change. Each call reloads from the first
     * page, so pages that were appended earlier are dropped.
     */
    private void fetchLikeFriends(){

        FriendsApi friendsApi = FriendsApi.getInstance(this);
        spinner.setVisibility(View.VISIBLE);
        friendsApi.getLikeProfiles(this, tripResourceUri, new ResponseHandler<ListResponse<Friend>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Friend>> response) {

                // The list layout is revealed only once a first page succeeds; a failure just
                // hides the spinner.
                RelativeLayout listViewLayout = (RelativeLayout)findViewById(R.id.listViewLayout);
                listViewLayout.setVisibility(View.VISIBLE);
                handlerInformation(response);


            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.GONE);

            }

            @Override
            public void handleInSuccess(Response<ListResponse<Friend>> response) {

            }
        });
    }

    /**
     * Replaces the contents instead of appending. It clears the adapter, adds the first page, and
     * resets currentListResponse so infinite scroll restarts from that page's next link. For
     * example, with three pages loaded, a relationship change shrinks the list back to page one.
     */
    private void handlerInformation(Response<ListResponse<Friend>> response) {
        spinner.setVisibility(View.GONE);
        currentListResponse = response.body();
        friendsFollowingAdapter.clear();
        populateFriendsFollowingList(response.body().getObjects());
        footerSpinner.setVisibility(View.INVISIBLE);
    }


    private class FriendsFollowingAdapter extends ArrayAdapter<Friend>{

        final List<Friend> friends;

        public FriendsFollowingAdapter(Context context, List<Friend> friends) {
            super(context, 0, friends);
            this.friends = friends;
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final Friend friend = getItem(position);

            // Inflates a new row on each call and then binds it through setFriendListItem.
            View friendItemListView = LayoutInflater.from(getContext()).inflate(R.layout.item_friends_following_list, parent, false);
            friendItemListView = setFriendListItem(friendItemListView,friend, position);
            // A row whose friend id equals the signed-in user's id, compared as strings (for
            // example user id 42 and friend id "42"), gets no click listener.
            User user = UserHelper.getUser(FriendsLikeActivity.this);
            if(friend != null && friend.getId().equals(Long.toString(user.getId()))){
                friendItemListView.setOnClickListener(null);
                return friendItemListView;

            }

            friendItemListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a relationship with status FriendsHelper.FRIEND fetches the friend's
                    // metrics for the current date before opening the profile. Any other status,
                    // or no relationship, opens the profile at once with only the friend JSON.
                    Friend.Relationship relationship = friend.getRelationship();
                    if(relationship != null && relationship.getStatus() == FriendsHelper.FRIEND){

                        UsersApi.getInstance(getContext()).getWeekData(getContext(), Long.parseLong(friend.getId()), Calendar.getInstance().getTime(), new ResponseHandler<UserMetricsResponse>() {
                            @Override
                            public void handleSuccess(Response<UserMetricsResponse> response) {
                                userMetricsResponse =response.body();
                                Gson gson = new Gson();

                                Intent intent = new Intent(getContext(),
                                        ProfileActivity.class);
                                intent.putExtra("friend", gson.toJson(friend));
                                // The profile receives the friend and metrics as JSON strings plus
                                // the row position, and it is started with the PROFILE request
                                // code.
                                intent.putExtra("userMetricsResponse", gson.toJson(userMetricsResponse));
                                intent.putExtra("position", position);
                                startActivityForResult(intent, PROFILE);
                            }

                            @Override
                            public void handleInSuccess(Response<UserMetricsResponse> response) {

                            }

                            @Override
                            public void handleFailure() {
                                spinner.setVisibility(View.GONE);

                            }
                        });

                    }else {
                        Gson gson = new Gson();
                        Intent intent = new Intent(getContext(),
                                ProfileActivity.class);
                        intent.putExtra("friend", gson.toJson(friend));
                        startActivity(intent);
                    }
                }
            });

            return friendItemListView;

        }



        /**
         * Binds one row and returns the same view. It sets the photo, name and rank title, styles
         * the relationship button by status, and sets the divider and background by where the row
         * sits in the backing list.
         */
        private View setFriendListItem(View friendItemListView, final Friend friend, final int position){
            CircleImageView userPhoto = (CircleImageView)friendItemListView.findViewById(R.id.profilePhoto);
            System.out.println(friend.getPhotoIco());
            // An empty photo URL skips Picasso, so the layout's own image stays in place.
            if(!friend.getUserPhoto().equals("")){
                Picasso.with(getContext()).load(friend.getUserPhoto()).into(userPhoto);
            }



            TextView name = (TextView)friendItemListView.findViewById(R.id.name);
            name.setText(friend.getName());

            TextView userClass = (TextView)friendItemListView.findViewById(R.id.userClass);
            String[] ranksTitlesArray = BadgesHelper.getRanksTitlesArray(getContext());
            // The rank is a numeric string used as an index into the rank titles; for example,
            // rank "2" shows the third title. It must parse and fall within the array.
            userClass.setText(ranksTitlesArray[Integer.parseInt(friend.getRank())]);

            final TextView friendStatus = (TextView)friendItemListView.findViewById(R.id.button);

            RelativeLayout friendButton = (RelativeLayout)friendItemListView.findViewById(R.id.buttonLayout);

            User user = UserHelper.getUser(FriendsLikeActivity.this);
            // On the signed-in user's own row the relationship button is hidden.
            if(friend.getId().equals(Long.toString(user.getId()))){
                friendButton.setVisibility(View.GONE);
            }else {
                friendButton.setVisibility(View.VISIBLE);
                final Friend.Relationship relationship = friend.getRelationship();
                // A friend with no relationship is styled as status 3. The status configuration
                // then supplies the button's background, text color and label.
                int status = relationship != null ? relationship.getStatus() : 3;

                StatusConfiguration friendStatusConfigurations = FriendsHelper.getFriendStatusConfigurations(status, getContext());
                String friendStatusText = friendStatusConfigurations.getButtonName();

                friendButton.setBackground(friendStatusConfigurations.getDrawable());
                friendStatus.setTextColor(friendStatusConfigurations.getColor());
                friendStatus.setText(friendStatusText);


                friendStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is modal and cannot be cancelled, which blocks further taps
                        // until the request ends. Every callback dismisses it.
                        progress = new ProgressDialog(FriendsLikeActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading_title));
                        progress.setCancelable(false);
                        progress.show();
                        FriendsApi friendsApi = FriendsApi.getInstance(getContext());
                        // With an existing relationship, changeStatus sends the status that
                        // FriendsHelper.getNewStatus derives from the current one, keyed by the
                        // relationship id. Without one, postRelationship creates a relationship
                        // from the friend's id.
                        if (relationship != null) {
                            int newStatus = (FriendsHelper.getNewStatus(friend.getRelationship().getStatus()));

                            // The analytics event is logged before the request, whether or not the
                            // request succeeds.
                            if (newStatus == 0) {
                                mFirebaseAnalytics.logEvent("follow_button", null);
                            }
                            friendsApi.changeStatus(getContext(), Integer.parseInt(friend.getRelationship().getId()), newStatus, new ResponseHandler<Friend.Relationship>() {
                                @Override
                                public void handleSuccess(Response<Friend.Relationship> response) {
                                    // The full reload fetches the rows again, so the button shows
                                    // the relationship the server now returns.
                                    fetchLikeFriends();
                                    progress.dismiss();
                                }

                                @Override
                                public void handleInSuccess(Response<Friend.Relationship> response) {
                                    progress.dismiss();
                                }

                                @Override
                                public void handleFailure() {
                                    spinner.setVisibility(View.GONE);
                                    progress.dismiss();

                                }
                            });
                        } else {

                            friendsApi.postRelationship(getContext(), Integer.parseInt(friend.getId()), new ResponseHandler<Friend.Relationship>() {
                                @Override
                                public void handleSuccess(Response<Friend.Relationship> response) {
                                    fetchLikeFriends();
                                    progress.dismiss();
                                }

                                @Override
                                public void handleInSuccess(Response<Friend.Relationship> response) {
                                    progress.dismiss();
                                }

                                @Override
                                public void handleFailure() {
                                    spinner.setVisibility(View.GONE);
                                    progress.dismiss();

                                }
                            });

                        }

                    }
                });
            }

            // Every row except the last in the backing list shows the divider. The last row hides
            // it and switches followingLayout to the white_buttons background.
            if(position != friends.size() -1){
                LinearLayout lineBetweenLayouts = (LinearLayout)friendItemListView.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.VISIBLE);

            }else{
                LinearLayout lineBetweenLayouts = (LinearLayout)friendItemListView.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.GONE);

                LinearLayout followingLayout = (LinearLayout)friendItemListView.findViewById(R.id.followingLayout);
                followingLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
            }

            // A row followed by an item whose id is "-1" gets the same treatment as the last row:
            // no divider and the white_buttons background.
            if( (position + 1) < friends.size() && friends.get(position + 1).getId().equals("-1")){
                LinearLayout followingLayout = (LinearLayout)friendItemListView.findViewById(R.id.followingLayout);
                followingLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                LinearLayout lineBetweenLayouts = (LinearLayout)friendItemListView.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.GONE);
            }
            return friendItemListView;


        }




    }
}
