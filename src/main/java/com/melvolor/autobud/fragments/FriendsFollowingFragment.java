/*
 * Shows either the people the user follows or, when created with arguments, the profiles matching
 * a search string, in one list with paging, pull-to-refresh and an empty state.
 * fetchFriendsFollowing asks FriendsApi for a first page, and handlerInformation clears the
 * adapter and refills it through populateFriendsFollowingList; in following mode,
 * addSectionsToFriendsList puts letter header rows with id "-1" in front of each group. Scrolling
 * to the end calls fetchNextProfiles, which follows the stored page's next link and appends rows.
 * Tapping a row opens ProfileActivity, and the row's status button changes or creates a
 * relationship and then refetches the whole list. The fields view, currentListResponse, firstLoad
 * and search are shared by every callback.
 */
package com.melvolor.autobud.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.FriendsSearchResultsActivity;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.ProfileActivity;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.FriendsHelper;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.StatusConfiguration;
import com.melvolor.autobud.models.UserMetricsResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import retrofit2.Response;

/**
 * The full-screen ProgressBar registered with setSpinner in onCreateView is what showSpinner and
 * hideSpinner from SpinnerFragment toggle in the callbacks below.
 */
public class FriendsFollowingFragment extends SpinnerFragment{

    private ListView listView;
    private FriendsFollowingAdapter friendsFollowingAdapter;
    private View footerSpinner;
    /**
     * Holds the last page received: its meta next link decides whether loadMore fetches another
     * page, and it is handed to getNextProfiles. Each full fetch and each appended page replace
     * it, and it stays null until the first successful fetch.
     */
    private ListResponse<Friend> currentListResponse;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Refresh container of the empty layout, so the user can also pull to retry while no rows are
     * shown.
     */
    private SwipeRefreshLayout swipeContainer2;
    /**
     * Inflated root that every lookup and callback uses; it is null until onCreateView, which
     * setUserVisibleHint and the search failure handler check for.
     */
    private View view;
    /**
     * Set again in each onCreateView, so only the first following-mode fetch of a view shows the
     * full-screen spinner; later loads rely on the pull-to-refresh indicators.
     */
    private boolean firstLoad;
    private String searchString;
    /**
     * Request code passed with startActivityForResult when a row opens ProfileActivity.
     */
    private final int PROFILE = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Selects the mode everywhere: which API call fetches, whether headers are added, whether the
     * add button shows and how a row tap opens a profile.
     */
    private boolean search = false;
    /**
     * Metrics of the last tapped row, written by the getWeekData callback just before they are
     * serialized into the profile intent.
     */
    private UserMetricsResponse userMetricsResponse;

    public FriendsFollowingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when the fragment was created without arguments, so the
        // NullPointerException from calling getString on it is what switches to following mode.
        try{
            searchString =  getArguments().getString("search");
            search = true;

        } catch (NullPointerException e) {
            search = false;
        }
        // Kept to log the follow_button event from the status button.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        firstLoad = true;

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_friends_following, container, false);

        // Registered before any fetch so that showSpinner in fetchFriendsFollowing has a view to
        // show.
        setSpinner((ProgressBar) view.findViewById(R.id.spinner));
        // These setup calls all read the view field, so they must come after the inflate;
        // setListView must also come before the footer and adapter steps, which use listView.
        onClickButtonAddFriend();
        setListView();
        setSwipeContainer();
        setSwipeContainer2();
        // The footer is added before setFriendsFollowingAdapter runs, because older ListView
        // versions only accept addFooterView before setAdapter.
        setFooterSpinner();
        setFriendsFollowingAdapter();
        fetchFriendsFollowing();

        return view;
    }

    @Override
    public void onStart() {
        // Each start pushes the host activity's class onto the shared ProfileActivity.parents
        // stack.
        ProfileActivity.parents.push(getContext().getClass());
        // The list may be fetched from onCreateView, onStart and setUserVisibleHint in a row; each
        // successful non-empty fetch clears the adapter in handlerInformation before filling, so
        // repeated loads replace rows rather than stacking them.
        fetchFriendsFollowing();
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView, when there are no views to fill
        // yet.
        if (isVisibleToUser && (view != null)) {
            fetchFriendsFollowing();
        }
    }

    private void setListView(){
        listView = (ListView) view.findViewById(R.id.listview);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.addFriendButton);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible index from the previous callback; comparing it with the new one gives
            // the scroll direction.
            private int mLastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // When the first visible index grows, the button slides down by its height plus
                // its bottom margin, moving it fully off the bottom edge; a 56 px button with a 16
                // px margin moves by 72 px.
                if (mLastFirstVisibleItem < i) {
                    int fabBottomMargin = ((CoordinatorLayout.LayoutParams)fab.getLayoutParams()).bottomMargin;
                    int fabMargin = fab.getHeight() + fabBottomMargin;
                    fab.animate().setDuration(100).translationY(fabMargin).setInterpolator(new LinearInterpolator()).start();
                }
                if (mLastFirstVisibleItem > i) {
                    // When the first visible index shrinks, the button slides back to its resting
                    // position.
                    fab.animate().setDuration(100).translationY(0).setInterpolator(new LinearInterpolator()).start();
                }
                mLastFirstVisibleItem = i;
            }
        });

        listView
                .setOnScrollListener(new InfiniteScrollListener(10) {
                    @Override
                    public void loadMore(int page, int totalItemsCount) {
                        // The footer spinner shows at once and is hidden again immediately when
                        // there is no next link, or after the next page arrives.
                        footerSpinner.setVisibility(View.VISIBLE);
                        // currentListResponse is null before the first successful fetch, and a
                        // null next link means the last page is already shown.
                        if(currentListResponse != null && currentListResponse.getMeta().getNext() != null) {
                            fetchNextProfiles();
                        } else{
                            footerSpinner.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onDownScrolling(){

                    }

                    @Override
                    public void onUpScrolling(){

                    }
                });
    }

    /**
     * Passes the stored page so FriendsApi can request the one after it; success appends without
     * clearing and then stores the new page, so the next loadMore follows its next link.
     */
    private void fetchNextProfiles() {
        FriendsApi.getInstance(getContext()).getNextProfiles(getContext(), currentListResponse, new ResponseHandler<ListResponse<Friend>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Friend>> response) {
                // In following mode the new rows continue the header sequence of the rows already
                // in the adapter.
                populateFriendsFollowingList(response.body().getObjects());
                currentListResponse = response.body();
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Friend>> response) {
                // Any non-success HTTP response is handled the same way as a network failure.
                handleFailure();
            }

            @Override
            public void handleFailure() {
                new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                hideSpinner();
                // Both refresh indicators are stopped because the failure may come from a pull on
                // either layout.
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }
        });
    }

    private void setSwipeContainer(){
        // Setup refresh listener which triggers new data loading
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Pulling the list reruns the full first-page fetch, which clears and refills the adapter.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendsFollowing();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setSwipeContainer2(){
        // Setup refresh listener which triggers new data loading
        swipeContainer2 = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerEmptyLayout);
        // Same refresh for the empty layout, so an empty screen can be reloaded.
        swipeContainer2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendsFollowing();
            }
        });
        // Configure the refreshing colors
        swipeContainer2.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setFooterSpinner(){
        // Inflated without a parent, since the ListView adds it as a footer row itself.
        footerSpinner = View.inflate(getActivity().getApplicationContext(), R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        // Hidden until loadMore needs it.
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setFriendsFollowingAdapter(){
        // ArrayAdapter keeps the list it is given and its add, addAll and clear change that same
        // list, so the friends field always mirrors the adapter's rows, including header rows,
        // which setFriendListItem and addSectionsToFriendsList read.
        friendsFollowingAdapter = new FriendsFollowingAdapter(getContext(), new ArrayList<Friend>());
        listView.setAdapter(friendsFollowingAdapter);
    }

    private void populateFriendsFollowingList(List<Friend> friends){

        List<Friend> friendList;

        // Search results are appended as they come; only the following list gets letter headers.
        if(search == true){
            friendList = friends;
        } else {
            friendList = addSectionsToFriendsList(friends);
        }

        // addAll appends, so callers that replace the list must clear the adapter first.
        friendsFollowingAdapter.addAll(friendList);
    }

    private void fetchFriendsFollowing() {
        FriendsApi friendsApi = FriendsApi.getInstance(getContext());

        if(!search) {

            // The spinner only covers the first load; a pull-to-refresh already shows its own
            // indicator.
            if (firstLoad) {
                showSpinner();
            }

            friendsApi.getFriendsFollowing(getContext(), new ResponseHandler<ListResponse<Friend>>() {
                @Override
                public void handleSuccess(Response<ListResponse<Friend>> response) {
                    // An empty following list hides the list layout and shows the empty layout
                    // instead. The empty layout has its own SwipeRefreshLayout, so that indicator
                    // is the one stopped here, with the full-screen spinner.
                    if (response.body().getObjects().size() == 0) {
                        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                        relativeLayout.setVisibility(View.GONE);
                        fillEmptyInformation();
                        firstLoad = false;
                        hideSpinner();
                        swipeContainer2.setRefreshing(false);
                    } else {
                        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                        relativeLayout.setVisibility(View.VISIBLE);
                        RelativeLayout relativeEmptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
                        relativeEmptyLayout.setVisibility(View.GONE);
                        // A non-empty result makes the list layout visible again and hides the
                        // empty layout, in case an earlier fetch was empty.
                        handlerInformation(response);
                    }
                }

                @Override
                public void handleInSuccess(Response<ListResponse<Friend>> response) {
                    handleFailure();
                }

                @Override
                public void handleFailure() {
                    new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    swipeContainer2.setRefreshing(false);
                }
            });
        } else {

            // The search string is trimmed before sending, so "  ann " is queried as "ann".
            friendsApi.getProfiles(getContext(), searchString.trim(), new ResponseHandler<ListResponse<Friend>>() {
                @Override
                public void handleSuccess(Response<ListResponse<Friend>> response) {

                    // Search mode never shows the full-screen spinner here, so an empty result
                    // only stops both refresh indicators after showing the no-results texts.
                    if (response.body().getObjects().size() == 0) {
                        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                        relativeLayout.setVisibility(View.GONE);
                        fillEmptyProfileInformation();
                        swipeContainer.setRefreshing(false);
                        swipeContainer2.setRefreshing(false);
                    } else {
                        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                        relativeLayout.setVisibility(View.VISIBLE);
                        RelativeLayout relativeEmptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
                        relativeEmptyLayout.setVisibility(View.GONE);
                        handlerInformation(response);

                        // After results are shown the soft keyboard is hidden from the focused
                        // view; getActivity() is checked because the response can arrive after the
                        // fragment is detached.
                        if (getActivity() != null) {
                            View v = getActivity().getCurrentFocus();

                            if (v != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    }
                }

                @Override
                public void handleInSuccess(Response<ListResponse<Friend>> response) {
                    handleFailure();
                }

                @Override
                public void handleFailure() {
                    // The view check keeps the error display from running when the response
                    // arrives before a view exists.
                    if (view != null) {
                        new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                        hideSpinner();
                        swipeContainer.setRefreshing(false);
                        swipeContainer2.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Worked example with an empty adapter and names anna, Alex, bob, 9lives, _x, carl: output is
     * A, anna, Alex, B, bob, #, 9lives, _x, C, carl. Names are not sorted here, so a letter that
     * comes back after another one gets a second header, and only one "#" header is ever added.
     */
    private List<Friend> addSectionsToFriendsList(List<Friend> friends){
        ListIterator<Friend> friendListIterator = friends.listIterator();
        String curSection = "";
        List<Friend> friendsWithSections = new ArrayList<Friend>();
        boolean firstHash = true;
        // A next page goes on from the headers of the rows already shown
        for (Friend shown : friendsFollowingAdapter.friends) {
            if (shown.getId().equals("-1")) {
                if (shown.getName().equals("#")) firstHash = false; else curSection = shown.getName();
            }
        }


        // An empty input returns an empty list, so nothing is added to the adapter.
        if(friends.size() != 0){
            while (friendListIterator.hasNext()) {

                Friend friend = friendListIterator.next();

                // Only ASCII letters start a letter group; digits, symbols and letters such as "É"
                // all fall into the single "#" group.
                if (!friend.getName().substring(0, 1).matches("[a-zA-Z]")) {
                    if (firstHash == true) {
                        // Header rows are plain Friend objects with id "-1" and the header text as
                        // name, which the adapter draws as separators.
                        Friend friend1 = new Friend();
                        friend1.setId("-1");
                        friend1.setName("#");
                        friendsWithSections.add(friend1);
                        firstHash = false;
                    }
                } else {
                    // The first character is uppercased before comparing, so "anna" and "Alex"
                    // share the header "A".
                    if (!friend.getName().substring(0, 1).toUpperCase().equals(curSection)) {
                        curSection = friend.getName().substring(0, 1).toUpperCase();
                        Friend friend1 = new Friend();
                        friend1.setId("-1");
                        friend1.setName(curSection);
                        friendsWithSections.add(friend1);
                    }
                }
                friendsWithSections.add(friend);
            }
        }

        return friendsWithSections;
    }

    private void onClickButtonAddFriend() {
        FloatingActionButton addFriendButton = (FloatingActionButton) view.findViewById(R.id.addFriendButton);

        // Following mode opens FriendsSearchResultsActivity from the button; search mode hides it.
        if (!search) {

            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), FriendsSearchResultsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            addFriendButton.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the shared empty layout with the empty-following image and texts and makes it visible.
     */
    private void fillEmptyInformation(){
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
        relativeLayout.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_no_friends);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.empty_following_list_title));
        TextView textView1 = (TextView) view.findViewById(R.id.description);
        textView1.setText(getResources().getString(R.string.empty_following_list_subtitle));

    }

    /**
     * Uses the same empty layout and image as fillEmptyInformation, with the no-results search
     * texts.
     */
    private void fillEmptyProfileInformation(){
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
        relativeLayout.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_no_friends);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.no_results_users_title));
        TextView textView1 = (TextView) view.findViewById(R.id.description);
        textView1.setText(getResources().getString(R.string.empty_search_users_subtitle));

    }

    /**
     * Handles a non-empty first page: hides the spinner, stores the page for paging and replaces
     * the rows.
     */
    private void handlerInformation(Response<ListResponse<Friend>> response){
        if(firstLoad)
            firstLoad = false;

        hideSpinner();
        currentListResponse = response.body();
        // Clearing must come before populating, because addSectionsToFriendsList reads the
        // adapter's rows; with an empty adapter it starts with no current section and allows a new
        // "#" header.
        friendsFollowingAdapter.clear();
        populateFriendsFollowingList(response.body().getObjects());
        // Only the list's refresh indicator is stopped, since this path shows the list layout.
        swipeContainer.setRefreshing(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs both codes; the list is not refreshed here.
        Log.e(this.getClass().getName(), "RESULT CODE " + resultCode);
        Log.e(this.getClass().getName(), "request code " + requestCode);
    }
    /**
     * Draws header rows with the separator layout and friend rows with the full item layout, based
     * on the id "-1".
     */
    private class FriendsFollowingAdapter extends ArrayAdapter<Friend> {

        final List<Friend> friends;

        public FriendsFollowingAdapter(Context context, List<Friend> friends) {
            super(context, 0, friends);
            this.friends = friends;
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position

            final Friend friend = getItem(position);

            // Section separators carry the id "-1"
            if(friend != null && friend.getId().equals("-1")) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_separator_friends_list, parent, false);
                TextView name = (TextView) convertView.findViewById(R.id.name) ;
                name.setText(friend.getName());
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_friends_following_list, parent, false);

                convertView  = setFriendListItem(convertView, friend, position);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Friend.Relationship relationship = null;
                        if (friend != null)
                            relationship = friend.getRelationship();
                        // In search mode, a row with no relationship or a status other than
                        // FriendsHelper.FRIEND opens the profile with only the friend JSON; every
                        // other row loads this week's metrics first and opens the profile for a
                        // result.
                        if (search == true && (relationship == null || relationship.getStatus() != FriendsHelper.FRIEND)) {
                            Gson gson = new Gson();
                            Intent intent = new Intent(getContext(), ProfileActivity.class);
                            intent.putExtra("friend", gson.toJson(friend));
                            startActivity(intent);
                    } else {
                        // The friend id is parsed as a long and the current time picks the week.
                        UsersApi.getInstance(getContext()).getWeekData(getContext(), Long.parseLong(friend == null ? null : friend.getId()), Calendar.getInstance().getTime(), new ResponseHandler<UserMetricsResponse>() {
                            @Override
                            public void handleSuccess(Response<UserMetricsResponse> response) {
                                userMetricsResponse = response.body();
                                Gson gson = new Gson();
                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                intent.putExtra("friend", gson.toJson(friend));
                                // The profile receives the friend and metrics as JSON plus the row
                                // position, which counts header rows too.
                                intent.putExtra("userMetricsResponse", gson.toJson(userMetricsResponse));
                                intent.putExtra("position", position);
                                // When this fragment is nested, the request goes through the
                                // parent fragment so that the parent receives the result.
                                if (getParentFragment() != null){
                                    getParentFragment().startActivityForResult(intent, PROFILE);
                                } else {
                                    startActivityForResult(intent, PROFILE);
                                }
                            }

                            @Override
                            public void handleInSuccess(Response response) {

                            }

                            @Override
                            public void handleFailure() {
                                // Metrics failures use the same error display and indicator reset
                                // as the list fetches.
                                new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                            }
                        });
                    }
                    }
                });
            }

            return convertView;
        }


        /**
         * Fills one friend row: photo, name, rank title, status button and the divider rules that
         * depend on the neighbouring row.
         */
        private View setFriendListItem(View view, final Friend friend, int position) {

            CircleImageView photo = (CircleImageView) view.findViewById(R.id.profilePhoto);
            // The photo is loaded only for a non-empty URL; otherwise the layout's own image
            // stays.
            if (friend.getPhotoIco() != null && !friend.getPhotoIco().equals(""))
                Picasso.with(getContext()).load(friend.getPhotoIco()).into(photo);

            TextView name = (TextView) view.findViewById(R.id.name) ;
            name.setText(friend.getName());

            TextView userClass = (TextView) view.findViewById(R.id.userClass);
            // The rank string is parsed as an index into the rank titles array, so rank "2" shows
            // the third title.
            userClass.setText(BadgesHelper.getRanksTitlesArray(getContext())[Integer.parseInt(friend.getRank())]);

            final TextView button = (TextView) view.findViewById(R.id.button);
            RelativeLayout backBtn = (RelativeLayout) view.findViewById(R.id.buttonLayout);

            final Friend.Relationship relationship = friend.getRelationship();
            // Without a relationship the button is configured for status 3; otherwise the
            // relationship's status chooses text, color and background.
            StatusConfiguration configuration = FriendsHelper.getFriendStatusConfigurations(relationship != null ? relationship.getStatus() : 3, getContext());

            String btnTxt = configuration.getButtonName();
            backBtn.setBackground(configuration.getDrawable());
            button.setTextColor(configuration.getColor());
            button.setText(btnTxt);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A modal dialog that cannot be cancelled stays up until the request's
                    // callback hides it.
                    final ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setTitle(getResources().getString(R.string.loading_title));
                    progress.setCancelable(false);
                    progress.show();

                    FriendsApi friendApi = FriendsApi.getInstance(getContext());
                    // An existing relationship is moved to the status given by
                    // FriendsHelper.getNewStatus; otherwise a new relationship is posted for the
                    // friend's id.
                    if (relationship != null) {

                        int newStatus = FriendsHelper.getNewStatus(friend.getRelationship().getStatus());

                        // The analytics event is logged before the request, whatever its outcome.
                        if (newStatus == 0) {
                            mFirebaseAnalytics.logEvent("follow_button", null);
                        }

                        friendApi.changeStatus(getContext(), Integer.parseInt(friend.getRelationship().getId()), newStatus, new ResponseHandler<Friend.Relationship>() {
                            @Override
                            public void handleSuccess(Response<Friend.Relationship> response) {
                                // A success refetches the whole list so every button shows the new
                                // status.
                                fetchFriendsFollowing();
                                progress.hide();
                            }

                            @Override
                            public void handleInSuccess(Response<Friend.Relationship> response) {
                                // A non-success response only closes the dialog, with no error
                                // shown.
                                progress.hide();
                            }

                            @Override
                            public void handleFailure() {
                                // The qualified field is needed because the parameter named view
                                // hides it inside this method.
                                new GlobalInformationActivity().showNetworkErrorFragment(FriendsFollowingFragment.this.view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                                progress.hide();

                            }
                        });
                    } else {

                        friendApi.postRelationship(getContext(), Integer.parseInt(friend.getId()), new ResponseHandler<Friend.Relationship>() {
                            @Override
                            public void handleSuccess(Response<Friend.Relationship> response) {
                                fetchFriendsFollowing();
                                progress.hide();
                            }

                            @Override
                            public void handleInSuccess(Response<Friend.Relationship> response) {
                                progress.hide();
                            }

                            @Override
                            public void handleFailure() {
                                new GlobalInformationActivity().showNetworkErrorFragment(FriendsFollowingFragment.this.view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                                progress.hide();

                            }
                        });
                    }
                }
            });

            // Positions index the full row list, headers included; the last row drops its divider
            // line and gets the white_buttons background.
            if (position != friends.size() - 1) {
                LinearLayout lineBetweenLayouts = (LinearLayout) view.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.VISIBLE);
            } else {
                LinearLayout lineBetweenLayouts = (LinearLayout) view.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.GONE);
                LinearLayout followingLayout = (LinearLayout) view.findViewById(R.id.followingLayout);
                followingLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
            }

            // A row followed by a header gets the same treatment, so each group ends without a
            // divider: for A, anna, Alex, B, bob, anna keeps its line while Alex and bob lose it.
            // The bounds check keeps get from going past the end.
            if (position + 1 < friends.size() && friends.get(position + 1).getId().equals("-1")) {
                LinearLayout followingLayout = (LinearLayout) view.findViewById(R.id.followingLayout);
                followingLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.white_buttons));
                LinearLayout lineBetweenLayouts = (LinearLayout) view.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.GONE);
            }

            return view;
        }

    }
}
