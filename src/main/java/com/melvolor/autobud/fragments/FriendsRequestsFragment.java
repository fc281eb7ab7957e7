/*
 * Lists incoming follow requests, with Ignore and Accept buttons on each row. onCreateView wires
 * the list, two pull-to-refresh containers (one around the list and one around the empty layout),
 * a hidden footer and the adapter, then fetches. The same fetch runs when the page becomes
 * visible, on a swipe, and after every status change. A successful fetch writes the request count
 * to the activity badge, the parent FriendsFragment tab badge and the stored user. It then shows
 * either the empty layout or the new rows. The casts require the host activity to be MainActivity
 * and the parent fragment to be FriendsFragment.
 */
package com.melvolor.autobud.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.MainActivity;
import com.melvolor.autobud.activities.ProfileActivity;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.helpers.FriendsHelper;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class FriendsRequestsFragment extends SpinnerFragment {

    private FriendsRequestsAdapter friendsRequestsAdapter;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Wraps the empty layout so that pull-to-refresh still works when there are no requests.
     */
    private SwipeRefreshLayout swipeContainer2;
    private ListView listView;
    private View view;
    /**
     * The loading spinner is shown only while this is true; it turns false after the first
     * non-empty result. An empty result leaves it true, so the spinner also shows on the next
     * fetch.
     */
    private boolean firstLoad;
    private View footerSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset on each view creation so that a recreated view shows the spinner again.
        firstLoad = true;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_friends_requests, container, false);

        setSpinner((ProgressBar)view.findViewById(R.id.spinner));

        setListView();

        setSwipeContainer();

        setSwipeContainer2();

        setFooterSpinner();

        // The adapter starts with an empty list, and the fetch below fills it asynchronously.
        setFriendsRequestsAdapter();

        fetchFriendsRequests();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreateView has inflated the view that the fetch writes into.
        if (isVisibleToUser && (view != null)){
            fetchFriendsRequests();
        }
    }

    private void setListView() {
        listView = (ListView) view.findViewById(R.id.listview);
    }

    private void setSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendsRequests();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setSwipeContainer2() {
        swipeContainer2 = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerEmptyLayout);
        // Setup refresh listener which triggers new data loading
        swipeContainer2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendsRequests();
            }
        });
        // Configure the refreshing colors
        swipeContainer2.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setFooterSpinner() {
        // The footer is added before setFriendsRequestsAdapter runs; older ListView versions accept
        // footers only before an adapter is set. It stays invisible, so it takes up space without
        // showing.
        footerSpinner = View.inflate(getActivity().getApplicationContext(), R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setFriendsRequestsAdapter() {
        // Create the adapter to convert the array to views
        friendsRequestsAdapter = new FriendsRequestsAdapter(getContext(), new ArrayList<Friend>());
        // Attach the adapter to a ListView
        listView.setAdapter(friendsRequestsAdapter);
    }

    /**
     * Reads the stored user, lowers the request count by one, saves it, and pushes the new value
     * to both badges; for example, 3 becomes 2. This needs a stored user to be present.
     */
    private void decrementNotifications(){
        User user = UserHelper.getUser(getContext());
        user.setRequestsNNotif(user.getRequestsNNotif() - 1);
        UserHelper.saveUserOnSharedPreferences(getContext(),user);
        ((MainActivity)getActivity()).setFriendsBadge(user.getRequestsNNotif());
        ((FriendsFragment) getParentFragment()).setRequestsBadge(user.getRequestsNNotif());
    }

    private class FriendsRequestsAdapter extends ArrayAdapter<Friend> {
        public FriendsRequestsAdapter(Context context, List<Friend> friendsList) {
            super(context, 0, friendsList);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Friend friend = getItem(position);
            // Inflate a new item view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_friends_requests_list, parent, false);
            // Lookup view for data population

            convertView = setFriendListItem(convertView, friend);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson g = new Gson();
                    Intent intent = new Intent(getContext(),ProfileActivity.class);
                    // The friend is serialized to JSON and passed to ProfileActivity under the
                    // "friend" extra.
                    intent.putExtra("friend",g.toJson(friend));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        private View setFriendListItem(View convertView, final Friend friend) {

            CircleImageView profilePhoto = (CircleImageView) convertView.findViewById(R.id.profilePhoto);
            // A null photo URL throws here and falls back to the default avatar. An empty string
            // skips loading and leaves the layout's own image.
            try {
                if (!friend.getPhotoIco().equals("")) {
                    Picasso.with(getContext()).load(friend.getPhotoIco()).into(profilePhoto);
                }
            }catch (NullPointerException ex) {
                profilePhoto.setImageResource(R.drawable.ic_avatar2);
            }
            TextView message = (TextView) convertView.findViewById(R.id.message);
            // Inserts the requester's name into the localized request message, which is then
            // styled with the regular font.
            String messageFormatted = String.format(getResources().getString(R.string.is_requesting_to_follow), friend.getName());
            String fontLight = "fonts/AhmetAltun-HalisR-Regular.otf";
            message.setText(StringHelper.getFormattedMessage(getContext(),messageFormatted,fontLight,-1));

            TimeHelper timeHelper = new TimeHelper(getContext());

            String date = timeHelper.getMessageDate(friend.getRelationship().getTimestamp());

            TextView postTime = (TextView) convertView.findViewById(R.id.date);
            postTime.setText(date);

            TextView textView;
            textView = (TextView) convertView.findViewById(R.id.buttonText);
            textView.setText(getResources().getString(R.string.ignore_button_title));

            RelativeLayout buttonIgnore = (RelativeLayout) convertView.findViewById(R.id.buttonIgnore);
            buttonIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore sets the relationship to REQUEST_IGNORED. The relationship id is a
                    // string parsed to int, so a non-numeric id throws NumberFormatException.
                    FriendsApi.getInstance(getContext()).changeStatus(getContext(), Integer.parseInt(friend.getRelationship().getId()), FriendsHelper.REQUEST_IGNORED, new ResponseHandler<Friend.Relationship>() {
                        @Override
                        public void handleSuccess(Response<Friend.Relationship> response) {
                            if (getActivity() == null) {
                                return;
                            }
                            // The fetch is asynchronous, so the local decrement applies first. The
                            // fetch result later overwrites the count with the server's list size.
                            fetchFriendsRequests();
                            decrementNotifications();
                        }

                        @Override
                        public void handleFailure() {
                            if (getActivity() == null) {
                                return;
                            }
                            // On a network failure the error view is shown and both refresh
                            // indicators and the spinner are stopped.
                            new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                            hideSpinner();
                            swipeContainer.setRefreshing(false);
                            swipeContainer2.setRefreshing(false);
                        }

                        @Override
                        public void handleInSuccess(Response<Friend.Relationship> response) {
                            // Only a 404 triggers a refresh; other codes are ignored.
                            if (response.code() == 404){
                                fetchFriendsRequests();
                            }
                        }
                    });
                }
            });

            textView = (TextView) convertView.findViewById(R.id.button2Text);
            textView.setText(getResources().getString(R.string.accept_button_title));

            // Despite its id, this button accepts the request: it sets status FRIEND.
            RelativeLayout buttonSnooze = (RelativeLayout) convertView.findViewById(R.id.buttonSnooze);
            buttonSnooze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendsApi.getInstance(getContext()).changeStatus(getContext(), Integer.parseInt(friend.getRelationship().getId()), FriendsHelper.FRIEND, new ResponseHandler<Friend.Relationship>() {
                        @Override
                        public void handleSuccess(Response<Friend.Relationship> response) {
                            if (getActivity() == null) {
                                return;
                            }
                            decrementNotifications();
                            fetchFriendsRequests();
                        }

                        @Override
                        public void handleFailure() {
                            if (getActivity() == null) {
                                return;
                            }
                            new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                            hideSpinner();
                            swipeContainer.setRefreshing(false);
                            swipeContainer2.setRefreshing(false);
                        }

                        @Override
                        public void handleInSuccess(Response<Friend.Relationship> response) {
                            if (getActivity() == null) {
                                return;
                            }
                            // A 404 also shows the requests error. The list is refetched whatever
                            // the code is.
                            if (response.code() == 404){
                                new GlobalInformationActivity().showErrorFragment(view, getContext(), 0,
                                        getResources().getString(R.string.requests_error_title),
                                        getResources().getString(R.string.requests_error_description));
                            }
                            fetchFriendsRequests();
                        }
                    });
                }
            });


            return convertView;
        }
    }

    private void populateFriendsRequestsList(List<Friend> friendsList){
        // addAll appends, so callers clear the adapter first to replace the rows.
        friendsRequestsAdapter.addAll(friendsList);
    }

    private void fetchFriendsRequests(){

        if(firstLoad){
            showSpinner();
        }

        // Requests are fetched through the shared FriendsApi instance, and the result arrives in
        // one of the three handler callbacks.
        FriendsApi.getInstance(getContext()).getFriendsRequests(getContext(), new ResponseHandler<ListResponse<Friend>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Friend>> response) {
                // The callback can arrive after the fragment has left its activity; without this
                // guard, the casts and view lookups below would fail.
                if (getActivity() == null) {
                    return;
                }


                ((MainActivity)getActivity()).setFriendsBadge(response.body().getObjects().size());
                ((FriendsFragment) getParentFragment()).setRequestsBadge(response.body().getObjects().size());
                // The server's list size becomes the stored count, which replaces any local
                // decrements.
                User user = UserHelper.getUser(getContext());
                user.setRequestsNNotif(response.body().getObjects().size());
                UserHelper.saveUserOnSharedPreferences(getContext(),user);

                // With no requests, the list layout is hidden and the empty layout is filled with
                // its image and texts. The adapter keeps its old rows, but they are not shown.
                if (response.body().getObjects().size() == 0){

                    hideSpinner();

                    RelativeLayout listViewLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                    listViewLayout.setVisibility(View.GONE);

                    RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
                    emptyLayout.setVisibility(View.VISIBLE);

                    ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    imageView.setImageResource(R.drawable.ic_no_activity);

                    TextView textView = (TextView) view.findViewById(R.id.title);
                    textView.setText(getResources().getString(R.string.empty_requests_list_title));

                    textView = (TextView) view.findViewById(R.id.description);
                    textView.setText(getResources().getString(R.string.empty_requests_list_subtitle));

                    // Only the empty layout's refresh indicator is stopped in this branch.
                    swipeContainer2.setRefreshing(false);

                }else {

                    RelativeLayout listViewLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                    listViewLayout.setVisibility(View.VISIBLE);
                    RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
                    emptyLayout.setVisibility(View.GONE);

                    if(firstLoad){
                        firstLoad = false;
                    }
                    hideSpinner();
                    // Clearing before populateFriendsRequestsList replaces the rows instead of
                    // appending duplicates.
                    friendsRequestsAdapter.clear();

                    List<Friend> friendsList = response.body().getObjects();
                    populateFriendsRequestsList(friendsList);

                    // Now we call setRefreshing(false) to signal refresh has finished
                    swipeContainer.setRefreshing(false);
                    // The footer is kept invisible after every load.
                    footerSpinner.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void handleFailure() {
                if (getActivity() == null) {
                    return;
                }
                new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Friend>> response) {
                if (getActivity() == null) {
                    return;
                }
                // A non-success response shows the generic server error and stops every loading
                // indicator.
                new GlobalInformationActivity().showErrorFragment(view, getContext(), 0,
                        getResources().getString(R.string.server_error_title),
                        getResources().getString(R.string.server_error_description));
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }
        });
    }
}
