/*
 * Shows trips in a list grouped under sticky month headers, either as the main trips tab or, when
 * created with arguments, as a search results list. A load starts from tab visibility, a swipe
 * refresh or, in search mode, onCreate. fetchTrips asks TripsApi for the first page and
 * deleteFetchedOfflineTrips drops local copies of uploaded trips. addSectionsToTripsList then
 * works out the month range and, outside search, requests month summaries before TripsAdapter
 * appends the rows and merges in finished trips stored locally. Scrolling to the end pages on
 * through fetchNextTrips using the stored currentListResponse, while row menus and the detail and
 * edit screens change or remove rows by position through onActivityResult.
 */
package com.melvolor.autobud.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.EditTripActivity;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.TripDetailActivity;
import com.melvolor.autobud.activities.TripsSearchResultsActivity;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.TripsApi;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.DrivingStyleChartHelper;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SearchListener;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The ProgressBar set in onCreateView is driven through the inherited setSpinner, showSpinner and
 * hideSpinner.
 */
public class TripsFragment extends SpinnerFragment {
    private View view;
    private TripsAdapter tripsAdapter;
    /**
     * Last page returned by the server. Its meta next link decides whether scrolling loads more,
     * and fetchNextTrips passes it to getNextTrips. It is set to null at the start of each
     * fetchTrips, so no paging happens until the first page arrives.
     */
    private ListResponse<Trip> currentListResponse;
    private StickyListHeadersListView listview;
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainer2;
    private View footerSpinner;
    private SearchListener searchListener;
    /**
     * Set in onCreate: true when the fragment has arguments. It then skips ads, the search button,
     * month summaries and the offline merge.
     */
    private boolean search = false;
    /**
     * Query text, trimmed before it is sent. It is empty outside search mode.
     */
    private String searchString = "";
    /**
     * Raw JSON body of the month summary request, an object keyed by yyyy-MM strings. It stays
     * null until a summary arrives, and while null, headers show month and year only.
     */
    private String tripMonthDetail;
    /**
     * Month range in yyyy-MM form sent with the month summary request. maxDate is taken from the
     * first month met while first is true, and minDate moves to each new month met. On a
     * newest-first list, minDate therefore ends at the oldest loaded month.
     */
    private String maxDate = "";
    private String minDate = "";
    /**
     * While true, the next month change seen in addSectionsToTripsList becomes maxDate.
     * setUserVisibleHint raises it before each fetch it starts.
     */
    private Boolean first = true;
    /**
     * Gate for fetchTrips: a call goes ahead only while this is true, and that call clears it at
     * once. Swipe refresh sets it back to true; becoming visible does not, so a later tab visit
     * returns without reloading.
     */
    private Boolean firstTime = true;
    /**
     * True from onCreateView until the first non-empty page arrives. While it is true, fetchTrips
     * shows the spinner.
     */
    private boolean firstLoad;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request codes checked in onActivityResult: detail and edit results replace the row at the
     * returned position, and a delete result removes it.
     */
    private static final int TRIP_DETAIL = 0;
    private static final int TRIP_EDIT = 1;
    private static final int TRIP_DELETED = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The arguments decide the mode. With no arguments, getArguments() returns null, the call
        // throws NullPointerException, and the catch keeps tab mode. With arguments, search mode
        // starts its first fetch here, before onCreateView has run.
        try {
            searchString = getArguments().getString("search");
            search = true;
            fetchTrips();

        } catch (NullPointerException e) {
            search = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        firstLoad = true;
        view = inflater.inflate(R.layout.fragment_trips, container, false);

        RelativeLayout adsLayout = (RelativeLayout) view.findViewById(R.id.ads);
        AdView mAdView;
        AdRequest adRequest;

        // Banner ads load only in tab mode, and only when this is not the first session, no ad
        // removal was purchased and the user is not a tester. Otherwise in tab mode the ads
        // container keeps its layout visibility, while in search mode it is removed from layout.
        if (!search) {

            if (!InterstitialHelper.isFirstSession(getContext()) &&
                    !RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) &&
                    !UserHelper.isTester(getContext())) {
                adsLayout.setVisibility(View.VISIBLE);
                mAdView = (AdView) view.findViewById(R.id.adTripView);
                adRequest = UserHelper.getAdRequest();
                mAdView.loadAd(adRequest);
            }
        } else {
            adsLayout.setVisibility(View.GONE);
        }

        setSpinner((ProgressBar) view.findViewById(R.id.spinner));

        // The search fetch started in onCreate ran while firstLoad was still false, so it showed
        // no spinner, and the spinner is hidden here too.
        if (search) {
            hideSpinner();
        }

        // The list, both swipe containers, the footer and the adapter must exist before fetch
        // callbacks or the setUserVisibleHint call below touch them.
        listview = (StickyListHeadersListView) view.findViewById(R.id.listview);
        onClickButtonSearchTrip();

        setSwipeContainer();

        setSwipeContainer2();

        setFooterSpinner();

        setTripsAdapter();

        // A tab shown at once (MainActivity's GOTO) was made visible before it had a view
        if (!search && getUserVisibleHint()) {
            // An earlier visible call found view null and skipped the fetch. Calling it again now
            // that view is set lets the fetch and banner checks run.
            setUserVisibleHint(true);
        }

        return view;
    }

    /**
     * Installs a new InfiniteScrollListener, seeded with the adapter's current row count,
     * replacing any earlier one. fetchTrips calls this on every non-empty first page.
     */
    private void setListScroller() {
        listview.setOnScrollListener(new InfiniteScrollListener(tripsAdapter.getCount()) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                footerSpinner.setVisibility(View.VISIBLE);
                // Hide keyboard
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }

                // With no stored page, because a first load is running or has failed, or with no
                // next link, the end is reached. The footer spinner goes back to invisible without
                // a request.
                if (currentListResponse != null && currentListResponse.getMeta().getNext() != null) {
                    fetchNextTrips();
                } else {
                    footerSpinner.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onUpScrolling() {
                // Scrolling up slides the search button back to its resting place.
                FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.searchTripButton);
                fab.animate().setDuration(100).translationY(0).setInterpolator(new LinearInterpolator()).start();

                // Hide keyboard
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDownScrolling() {
                FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.searchTripButton);
                // Scrolling down slides the button off by its height plus bottom margin. For
                // example, a 56 px button with a 16 px margin moves down 72 px.
                int fabBottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
                fab.animate().setDuration(100).translationY(fab.getHeight() + fabBottomMargin).setInterpolator(new LinearInterpolator()).start();

                // Hide keyboard
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }


        });
    }

    private void setSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // firstTime must be reset before calling fetchTrips, or its gate would drop the
                // refresh. The other container's listener does the same.
                firstTime = true;
                fetchTrips();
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
                firstTime = true;
                fetchTrips();
            }
        });
        // Configure the refreshing colors


        swipeContainer2.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setTripsAdapter() {
        // The adapter starts on an empty list that it also keeps as its trips field. Rows arrive
        // only through addTrips and the offline merge.
        tripsAdapter = new TripsAdapter(getContext(), new ArrayList<Trip>());
        listview.setAdapter(tripsAdapter);
    }

    private void setFooterSpinner() {
        // The footer stays in the list from here on. Paging only toggles it between visible and
        // invisible, so it keeps its space at the list's end.
        footerSpinner = View.inflate(getActivity().getApplicationContext(), R.layout.view_footer_spinner, null);
        listview.addFooterView(footerSpinner);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getContext() is null while detached, and view is null until onCreateView. A visible call
        // with a context logs the section event and may preload an interstitial, but only one with
        // a view hides the banner for purchasers or testers and starts a fetch.
        if (isVisibleToUser && getContext() != null) {
            mFirebaseAnalytics.logEvent("trips_section", null);

            if (!InterstitialHelper.isFirstSession(getContext()) &&
                    !RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) &&
                    !UserHelper.isTester(getContext())) {
                InterstitialHelper.getInteractionInterstitial(getContext());
            }

            if (view != null) {
                if (RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) ||
                        UserHelper.isTester(getContext())) {
                    AdView adView = (AdView) view.findViewById(R.id.adTripView);
                    adView.setVisibility(View.GONE);
                }
                // first is raised so the coming fetch picks a fresh maxDate. sendFinishedTrips is
                // called here directly and does not wait for the fetch, which may itself return at
                // once at the firstTime gate.
                first = true;
                fetchTrips();
                TripsHelper.sendFinishedTrips(getContext());
            }
        }
    }

    //-------------- API calls -----------//

    private void fetchTrips() {

        // Loads the first page and rebuilds the list from it. Only a call made while firstTime is
        // true proceeds.
        if (!firstTime) {
            return;
        }
        firstTime = false;
        if (firstLoad) {
            showSpinner();
        }
        // Clearing the stored page stops loadMore from paging while this load runs. Outside search
        // the rows are dropped now, while in search mode they are kept here.
        currentListResponse = null;

        if (!search) {
            tripsAdapter.clear();
        }

        TripsApi tripsApi = TripsApi.getInstance(getContext());
        tripsApi.getTrips(getContext(), searchString.trim(), new ResponseHandler<ListResponse<Trip>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Trip>> response) {
                // An empty first page swaps in the empty layout, and the loading indicators stop.
                if (response.body().getObjects().size() == 0) {
                    if (!search) {
                        fillEmptyInformation();
                    } else {
                        fillSearchEmptyInformation();
                    }
                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    swipeContainer2.setRefreshing(false);
                } else {
                    // A non-empty page shows the list layout and hides the empty one, which an
                    // earlier empty result may have left visible.
                    RelativeLayout listViewLayout = (RelativeLayout) view.findViewById(R.id.listViewLayout);
                    listViewLayout.setVisibility(View.VISIBLE);

                    RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
                    emptyLayout.setVisibility(View.GONE);

                    if (firstLoad) {
                        firstLoad = false;
                    }
                    // The scroll listener is rebuilt before the rows are appended, and the page is
                    // then stored as the paging cursor.
                    setListScroller();
                    hideSpinner();
                    currentListResponse = response.body();
                    // Local copies of uploaded trips are deleted before addSectionsToTripsList,
                    // whose adapter step merges in local finished trips. The merge therefore reads
                    // only trips still held locally.
                    deleteFetchedOfflineTrips(response.body().getObjects());
                    addSectionsToTripsList(response.body().getObjects());


                    // Hide keyboard
                    View focusView = getActivity().getCurrentFocus();
                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }
                }


            }

            @Override
            public void handleInSuccess(Response<ListResponse<Trip>> response) {
                // A non-success response and a failed call are handled alike: the network error
                // view is shown and every loading indicator stops. In tab mode, rows merged
                // earlier are dropped and the stored finished trips are merged again, so they stay
                // listed without server data.
                GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                networkErrorFragment.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);

                if (!search) {
                    tripsAdapter.removeOfflineTrips();
                    tripsAdapter.addOfflineTrips();
                }

            }

            @Override
            public void handleFailure() {

                GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                networkErrorFragment.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);

                if (!search) {
                    tripsAdapter.removeOfflineTrips();
                    tripsAdapter.addOfflineTrips();
                }

            }
        });

    }

    /**
     * The start timestamp is the key linking a server trip to its local copy. Each returned trip
     * flagged uploaded deletes the local rows with the same start timestamp; other trips leave the
     * store untouched.
     */
    private void deleteFetchedOfflineTrips(List<Trip> trips) {
        for (Trip trip : trips){
            if (trip.isUploaded()) {
                SugarRecord.deleteAll(Trip.class, "start_timestamp = ?", Long.toString(trip.getStartTimestamp()));
            }
        }
    }

    private void fetchNextTrips() {
        // currentListResponse must be non-null here; loadMore checks it and its next link before
        // calling.
        TripsApi tripsApi = TripsApi.getInstance(getContext());
        Log.e("Next: ", currentListResponse.getMeta().getNext());
        tripsApi.getNextTrips(getContext(), currentListResponse, new ResponseHandler<ListResponse<Trip>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Trip>> response) {
                // Outside search, the rows merged earlier are taken out first. addTrips then
                // merges again and replaces addedPositions, so earlier merged rows would otherwise
                // no longer be tracked for removal.
                if (!search) {
                tripsAdapter.removeOfflineTrips();
                }

                deleteFetchedOfflineTrips(response.body().getObjects());

                currentListResponse = response.body();
                addSectionsToTripsList(response.body().getObjects());

                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Trip>> response) {
                // A paging error leaves the rows already shown in place and only shows the error
                // view and stops indicators.
                GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                networkErrorFragment.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }

            @Override
            public void handleFailure() {
                GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                networkErrorFragment.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }
        });
    }


    //-------------- TripsAdapter ----------//

    private void addSectionsToTripsList(List<Trip> trips) {
        // No header rows are inserted here, since the sticky headers come from getHeaderId. The
        // page is walked to track month changes in minDate and maxDate and is then handed to the
        // adapter.
        List<Trip> tripsList = new ArrayList<>();
        ListIterator<Trip> listIterator = trips.listIterator();
        Trip previousTrip = null;
        // Comparison starts from the last row already shown, so a page that continues the previous
        // page's month does not count it as new.
        if (tripsAdapter.getCount() > 0) {
            previousTrip = tripsAdapter.getItem(tripsAdapter.getCount() - 1);
        }
        while (listIterator.hasNext()) {
            Trip trip = listIterator.next();
            // Months are compared as formatted month-and-year text. Take a newest-first page
            // spanning months A, B and C with first set: maxDate becomes A, and minDate steps A,
            // B, C, ending at the oldest. If first was already cleared, maxDate keeps its earlier
            // value and the range only grows downward.
            if (previousTrip == null || !TimeHelper.getDateFromTimestamp(previousTrip.getStartTimestamp(), "MMMM yyyy").equals(TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "MMMM yyyy"))) {
                if (first) {
                    maxDate = TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "yyyy-MM");
                    first = false;
                }
                minDate = TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "yyyy-MM");
            }
            tripsList.add(trip);

            previousTrip = trip;
        }

        // Search mode appends at once. Tab mode shows the spinner and waits for the month
        // summaries; whichever way that request ends, the rows are added and the indicators stop.
        if (search) {
            tripsAdapter.addTrips(tripsList);

            hideSpinner();
            swipeContainer.setRefreshing(false);
            footerSpinner.setVisibility(View.INVISIBLE);
        } else {
            User user = UserHelper.getUser(getContext());
            UsersApi usersApi = UsersApi.getInstance(getContext());

            showSpinner();

            // Month summaries for minDate..maxDate (format yyyy-MM) are asked for before the page is
            // shown. If that request fails, the page is shown without them.
            usersApi.getMonthData(getContext(), user.getId(), minDate, maxDate, new ResponseHandler<String>() {
                @Override
                public void handleSuccess(Response<String> response) {
                    // The body is stored before the rows are added, so headers drawn for them can
                    // read it.
                    tripMonthDetail = response.body();
                    tripsAdapter.addTrips(tripsList);

                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    footerSpinner.setVisibility(View.INVISIBLE);
                }

                @Override
                public void handleInSuccess(Response<String> response) {
                    tripsAdapter.addTrips(tripsList);
                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    footerSpinner.setVisibility(View.INVISIBLE);
                }

                @Override
                public void handleFailure() {
                    tripsAdapter.addTrips(tripsList);
                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    footerSpinner.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * Positions are the adapter positions that rows carry from getView and that the detail and
     * edit screens send back.
     */
    private void changeItem(int position, Trip trip) {
        tripsAdapter.changeTrip(position, trip);
    }

    private void deleteItem(int position) {
        tripsAdapter.deleteTrip(position);
    }

    /**
     * ArrayAdapter over the same list it keeps in trips, so super.addAll and direct edits to trips
     * change one shared store; it also supplies the month headers. addedPositions records where
     * local finished trips were inserted, in insertion order, so they can be removed again.
     */
    private class TripsAdapter extends ArrayAdapter<Trip> implements StickyListHeadersAdapter {
        final List<Trip> trips;
        List<Integer> addedPositions;

        public TripsAdapter(Context context, List<Trip> trips) {
            super(context, 0, trips);
            this.trips = trips;
            this.addedPositions = new ArrayList<>();
        }


        @Override
        public int getCount() {
            return trips.size();
        }

        @Override
        public Trip getItem(int position) {
            return trips.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index indexOf finds for this trip. That is the position itself unless
            // an equal trip sits earlier in the list.
            return trips.indexOf(getItem(position));
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            Trip trip = getItem(position);
            View view;

            // Headers and rows share recycled views. A view is reused as a header only if it lacks
            // the startLocation field that trip rows carry; getView applies the opposite test.
            if (convertView == null || convertView.findViewById(R.id.startLocation) != null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_separator_trips_list, parent, false);
            } else {
                view = convertView;
            }

            return setSeparatorListItem(view, trip);
        }

        @Override
        public long getHeaderId(int i) {

            // The header id is the start year followed by the two-digit month, parsed as one
            // number. Trips of the same month share a header, and later months get larger ids.
            return Long.parseLong(TimeHelper.getDateFromTimestamp(trips.get(i).getStartTimestamp(), "yyyyMM"));
        }

        public void addTrips(List<Trip> trips) {
            // super.addAll appends to the shared list. Outside search, the stored local finished
            // trips are then merged in and addedPositions is rebuilt.
            super.addAll(trips);
            if (!search) {
                addOfflineTrips();
            }
            notifyDataSetChanged();
        }

        public void removeOfflineTrips(){
            // Each position was recorded when its trip went in, and later inserts can shift
            // earlier rows. Removing in reverse insertion order undoes the inserts like a stack,
            // so each stored index still points at its trip. The reverse is done in place.
            Collections.reverse(addedPositions);
            for (int removedTripPosition : addedPositions) {
                deleteItem(removedTripPosition);
            }
        }

        private void addOfflineTrips(){
            addedPositions = new ArrayList<>();
            Log.e(TripsFragment.this.getClass().getName(), Long.toString(UserHelper.getUser(TripsFragment.this.getContext()).getId()));
            // Reads this user's trips with is_finished equal to 1 from the SugarRecord store,
            // ordered by start_timestamp. The user id comes from UserHelper for both the log line
            // and the query.
            Iterator<Trip> actualLocalTrips = SugarRecord.findAsIterator(Trip.class, "user_id = ? AND is_finished = ?",
                    new String[]{Long.toString(UserHelper.getUser(TripsFragment.this.getContext()).getId()), "1"}, "", "start_timestamp", "");
            while (actualLocalTrips.hasNext()) {
                Trip localTrip = actualLocalTrips.next();
                addOfflineTrip(localTrip);
            }
            notifyDataSetChanged();
        }

        private void addOfflineTrip(Trip trip) {
            // Assumes the list is ordered newest first. A trip older than every row, or one added
            // to an empty list, goes last.
            ListIterator<Trip> li = trips.listIterator();
            while (li.hasNext()) {
                Trip veryfiedTrip = li.next();
                // Take rows with start timestamps 300, 200 and 100. A local trip at 250 goes in
                // before 200, at index 1, and 1 is recorded. One at 200 matches a row and is
                // dropped. One at 50 passes every row and is appended at index 3.
                if (trip.getStartTimestamp() > veryfiedTrip.getStartTimestamp()) {
                    // Returning right after the insert means the iterator is never advanced over
                    // the changed list.
                    trips.add(trips.indexOf(veryfiedTrip), trip);
                    addedPositions.add(trips.indexOf(trip));
                    return;
                } else if(trip.getStartTimestamp() == veryfiedTrip.getStartTimestamp()){
                    return;
                }
            }
            trips.add(trip);
            addedPositions.add(trips.size() - 1);
        }

        public void changeTrip(int tripPosition, Trip trip) {
            // The incoming trip takes the id of the row it replaces, so later lookups by id, such
            // as the edit menu's getTrip, keep using that id.
            trip.setId(trips.get(tripPosition).getId());
            trips.set(tripPosition, trip);
            notifyDataSetChanged();
        }


        public void deleteTrip(int tripPosition) {
            // Rows with id -1 act as section rows. If the row before the deleted one is a section,
            // and the row after is another section or there is none, that section is removed too.
            // Example: section at 4, trip at 5, section at 6. Deleting 5 also removes 4, and the
            // section from 6 moves to 4.
            if (trips.size() == 0) {
                return;
            }

            boolean emptySection = false;

            // check if the previous object and the next object is a section.
            // if true, the object and its section should be deleted
            if (tripPosition > 0 && trips.get(tripPosition - 1).getId() == -1) {
                try {
                    if (trips.get(tripPosition + 1).getId() == -1) {
                        emptySection = true;
                    }
                } catch (IndexOutOfBoundsException e) {
                    emptySection = true;
                }

            }

            trips.remove(tripPosition);

            if (emptySection) {
                // After the first removal, the preceding section still sits at tripPosition - 1.
                trips.remove(tripPosition - 1);
            }

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Trip trip = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view

            View view;

            if (convertView == null || convertView.findViewById(R.id.startLocation) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_trips_list, parent, false);
            } else {
                view = convertView;
            }

            view = setTripListItem(view, trip, position);

            // The listener captures this position. It goes to the detail screen and comes back in
            // the result to find the row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToDetails(trip, position);
                }
            });

            // Return the completed view to render on screen
            return view;
        }

        private View setTripListItem(View view, final Trip trip, final int position) {
            ((TextView) view.findViewById(R.id.startLocation)).setText(trip.getStartLocation());
            ((TextView) view.findViewById(R.id.endLocation)).setText(trip.getEndLocation());
            ((TextView) view.findViewById(R.id.startTime)).setText(TimeHelper.getTimeFromTimestamp(getContext(), trip.getStartTimestamp()));
            ((TextView) view.findViewById(R.id.endTime)).setText(TimeHelper.getTimeFromTimestamp(getContext(), trip.getEndTimestamp()));
            ((TextView) view.findViewById(R.id.dayTrip)).setText(TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "EEEE") + ", " + UserUnitsHelper.getDateFormat(getContext(), trip.getStartTimestamp()));

            // Distance and travel time are stripped of spaces and joined with the same #•# marker
            // the month summaries use, and StringHelper formats the result.
            String distance = UserUnitsHelper.getDistanceButtons(getContext(), trip.getDistanceKm()).replace(" ", "");

            String time = trip.getTravelTimeWithUnitsButtons(getContext()).replace(" ", "");

            String detailsResult = distance + "  #•#  " + time;

            ((TextView) view.findViewById(R.id.tripDetailsInfo)).setText(StringHelper.getFormattedMessage(getContext(), detailsResult, "fonts/AhmetAltun-HalisR-Medium.otf", R.color.buttonSeparatorGrey));

            ((TextView) view.findViewById(R.id.type)).setText(trip.getTripTypeAsString(getContext()));
            ((TextView) view.findViewById(R.id.drivingValue)).setText(String.format(Locale.getDefault(), "%d", Math.round(((double) trip.getEconomy() + trip.getSafety()) / 2.0)));
            // The driving score set just above is the rounded mean of economy and safety. For
            // example, economy 80 and safety 71 give 75.5, shown as 76.
            RelativeLayout greyZone = (RelativeLayout) view.findViewById(R.id.greyZone);
            greyZone.setVisibility(View.VISIBLE);

            int strokeWidth = Math.round(getContext().getResources().getDimension(R.dimen.trip_list_driving_chart_stroke));

            int chartMargin = Math.round(getContext().getResources().getDimension(R.dimen.trip_list_driving_chart_margin));

            DrivingStyleChartHelper.draw(getContext(), trip.getSafety(), trip.getEconomy(), 270, strokeWidth, chartMargin, view.findViewById(R.id.chart));

            final LinearLayout moreButtonLayout = (LinearLayout) view.findViewById(R.id.moreButtonLayout);
            final LinearLayout anchorLayout = (LinearLayout) view.findViewById(R.id.anchorLayout);

            // The more button opens the edit and delete menu on anchorLayout, carrying this row's
            // trip and position.
            moreButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup(anchorLayout, trip, position);

                }
            });


            LinearLayout tripElementLayout = (LinearLayout) view.findViewById(R.id.tripElementLayout);
            LinearLayout likeCommentLayout = (LinearLayout) view.findViewById(R.id.likeCommentLayout);

            // With no likes and no comments, the card uses white_buttons and hides the social row.
            // Otherwise it uses white_buttons_without_shadow, and the row shows each non-zero
            // counter.
            if (trip.getNum_likes() == 0 && trip.getNum_comments() == 0) {
                tripElementLayout.setBackgroundResource(R.drawable.white_buttons);
                likeCommentLayout.setVisibility(View.GONE);
            } else {
                tripElementLayout.setBackgroundResource(R.drawable.white_buttons_without_shadow);

                LinearLayout likeSocialLayout = (LinearLayout) view.findViewById(R.id.likesSocialTripLayout);
                LinearLayout commentSocialLayout = (LinearLayout) view.findViewById(R.id.commentsSocialTripLayout);
                if (trip.getNum_likes() == 0) {
                    likeSocialLayout.setVisibility(View.GONE);
                } else {
                    likeSocialLayout.setVisibility(View.VISIBLE);

                    TextView likes = (TextView) view.findViewById(R.id.numOfLikes);
                    // A single like uses the singular string, and more than one formats the count
                    // into the plural string. Comments below follow the same rule.
                    if (trip.getNum_likes() == 1) {
                        likes.setText(StringHelper.getFormattedMessage(getContext(), getResources().getString(R.string.trip_like_counter_one), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
                    } else if (trip.getNum_likes() > 1) {
                        likes.setText(StringHelper.getFormattedMessage(getContext(), String.format(getResources().getString(R.string.trip_like_counter_several), trip.getNum_likes()), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
                    }
                }
                if (trip.getNum_comments() == 0) {
                    commentSocialLayout.setVisibility(View.GONE);
                } else {
                    commentSocialLayout.setVisibility(View.VISIBLE);

                    TextView numOfComments = (TextView) view.findViewById(R.id.numOfComments);
                    if (trip.getNum_comments() == 1) {
                        numOfComments.setText(StringHelper.getFormattedMessage(getContext(), getResources().getString(R.string.trip_comment_counter_one), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
                    } else if (trip.getNum_comments() > 1) {
                        numOfComments.setText(StringHelper.getFormattedMessage(getContext(), String.format(getResources().getString(R.string.trip_comment_counter_several), trip.getNum_comments()), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
                    }
                }

                likeCommentLayout.setVisibility(View.VISIBLE);

            }

            return view;
        }

        private View setSeparatorListItem(View view, Trip trip) {

            ((TextView) view.findViewById(R.id.month)).setText(TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "MMMM"));
            ((TextView) view.findViewById(R.id.date)).setText(TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "yyyy"));

            // Offline, no month summary came: the header shows the month alone
            if (!search && tripMonthDetail != null) {
                reajustTripDetailInformation(trip, view);
            }

            return view;
        }
    }

    private void reajustTripDetailInformation(Trip trip, final View view) {
        // Builds the header's summary line from tripMonthDetail, looking up the trip's yyyy-MM
        // key. A missing key, a missing field or a non-JSON body throws JSONException. The catch
        // then leaves the header with month and year only.
        try {
            JSONObject jsonResponse = new JSONObject(tripMonthDetail);
            JSONObject object = new JSONObject(jsonResponse.get(TimeHelper.getDateFromTimestamp(trip.getStartTimestamp(), "yyyy-MM")).toString());


            String totalTrips = "";

            // total_trips is compared as text, so only exactly 1 takes the singular word. A count
            // of 3 gives "3 " followed by the lowercased plural string.
            if (object.get("total_trips").toString().equals("1")) {
                totalTrips = String.format("%s %s", object.get("total_trips").toString(), view.getResources().getString(R.string.trip).toLowerCase());
            } else {
                totalTrips = String.format("%s %s", object.get("total_trips").toString(), view.getResources().getString(R.string.trips).toLowerCase());
            }

            String distance = UserUnitsHelper.getDistanceButtons(getContext(), Double.parseDouble(object.get("dist_trav").toString())).replace(" ", "");

            String time = TimeHelper.getTravelTimeWithUnitsButtons(getContext(), Integer.parseInt(object.get("time_trav").toString())).replace(" ", "");

            final String detailsResult = totalTrips + "  #•#  " + distance + "  #•#  " + time;

            final LinearLayout separatorLayout = (LinearLayout) view.findViewById(R.id.separator);
            final LinearLayout detailsLayout = (LinearLayout) view.findViewById(R.id.detailsLayout);
            final LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.dateLayout);
            final TextView details = (TextView) view.findViewById(R.id.detailsText);

            // The separator stays hidden until the posted check below has chosen its layout. post
            // defers the line count check until after the current work on the UI thread.
            separatorLayout.setVisibility(View.GONE);

            details.setText(StringHelper.getFormattedMessage(getContext(), detailsResult, "fonts/AhmetAltun-HalisR-Medium.otf", R.color.buttonSeparatorGrey));

            // Lay out the separator vertically when the details text wraps, horizontally otherwise
            details.post(new Runnable() {
                @Override
                public void run() {
                    // Details that wrap stack date over details with start gravity and the
                    // separator margins, while one line places them side by side with end gravity.
                    // The side-by-side branch runs only when the details lack the stacked layout's
                    // start gravity.
                    if (details.getLineCount() > 1) {
                        separatorLayout.setOrientation(LinearLayout.VERTICAL);
                        details.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                        LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) dateLayout.getLayoutParams();
                        dateLayoutParams.setMargins((int) getResources().getDimension(R.dimen.trip_separator_margin_left), (int) getResources().getDimension(R.dimen.trip_separator_margin_top), 0, 0);
                        dateLayout.setLayoutParams(dateLayoutParams);

                        LinearLayout.LayoutParams detailsLayoutParams = (LinearLayout.LayoutParams) detailsLayout.getLayoutParams();
                        detailsLayoutParams.setMargins((int) getResources().getDimension(R.dimen.trip_separator_margin_left), 0, (int) getResources().getDimension(R.dimen.trip_separator_margin_right), (int) getResources().getDimension(R.dimen.trip_separator_margin_bottom));
                        detailsLayout.setLayoutParams(detailsLayoutParams);
                    } else if (details.getGravity() != (Gravity.START | Gravity.CENTER_VERTICAL)) {
                        separatorLayout.setOrientation(LinearLayout.HORIZONTAL);
                        details.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) dateLayout.getLayoutParams();
                        dateLayoutParams.setMargins((int) getResources().getDimension(R.dimen.trip_separator_margin_left), (int) getResources().getDimension(R.dimen.trip_separator_margin_top), 0, (int) getResources().getDimension(R.dimen.trip_separator_margin_bottom));
                        dateLayout.setLayoutParams(dateLayoutParams);

                        LinearLayout.LayoutParams detailsLayoutParams = (LinearLayout.LayoutParams) detailsLayout.getLayoutParams();
                        detailsLayoutParams.setMargins((int) getResources().getDimension(R.dimen.trip_separator_left_margin_right), (int) getResources().getDimension(R.dimen.trip_separator_margin_top), (int) getResources().getDimension(R.dimen.trip_separator_margin_right), (int) getResources().getDimension(R.dimen.trip_separator_margin_bottom));
                        detailsLayout.setLayoutParams(detailsLayoutParams);
                    }
                    separatorLayout.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SearchListener getSearchListener() {
        return searchListener;
    }

    /**
     * Fills the shared empty layout with tab mode content. fillSearchEmptyInformation fills the
     * same views with no-results content.
     */
    private void fillEmptyInformation() {
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);

        emptyLayout.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_no_trips);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.empty_trip_list_title));

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(getResources().getString(R.string.empty_trip_list_subtitle));
    }

    private void fillSearchEmptyInformation() {
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);

        emptyLayout.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_no_search_trips);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.no_results_trip_title));

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(getResources().getString(R.string.no_results_trip_subtitle));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on. The detail and edit screens return the trip as Gson
        // JSON with the row position, and both replace that row. A missing position reads as -1
        // and is ignored, as is any other request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TRIP_DETAIL) {
                Trip trip = DrivianRestApi.getGsonBuilder().fromJson(data.getStringExtra("trip"), Trip.class);
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    changeItem(position, trip);
                }
            } else if(requestCode == TRIP_EDIT){
                Trip trip = DrivianRestApi.getGsonBuilder().fromJson(data.getStringExtra("trip"), Trip.class);
                int editedTripPosition = data.getIntExtra("position", -1);
                if (editedTripPosition != -1) {
                    changeItem(editedTripPosition, trip);
                }
            } else if(requestCode == TRIP_DELETED){
                int deletedTripPosition = data.getIntExtra("position", -1);
                if (deletedTripPosition != -1) {
                    deleteItem(deletedTripPosition);
                }
            }

        }
    }

    private void onClickButtonSearchTrip() {
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.searchTripButton);
        // In tab mode the button opens the search results screen; in search mode it is removed
        // from layout.
        if (!search) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), TripsSearchResultsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

    }

    private void showPopup(View v, final Trip trip, final int position) {
        // trip and position are the values captured when the row was drawn, so the menu acts on
        // that row.
        PopupMenu popup = new PopupMenu(getContext(), v, Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.moreEdit:
                        // A trip whose isFinished flag is set gets the warning built from the
                        // trip_not_uploaded strings instead of the editor. Other trips are fetched
                        // again from the server behind a non-cancelable progress dialog. The
                        // fetched trip's JSON and the row position go to EditTripActivity with
                        // TRIP_EDIT, so the result replaces the row.
                        if (trip.isFinished()) {
                            GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                            networkErrorFragment.showErrorFragment(view.findViewById(R.id.globalInformationLayout), getContext(), GlobalInformationActivity.WARNING, getContext().getResources().getString(R.string.trip_not_uploaded_title), getContext().getResources().getString(R.string.trip_not_uploaded_description));
                        } else {
                            final ProgressDialog progress = new ProgressDialog(getContext());
                            progress.setTitle(getResources().getString(R.string.loading_title));
                            progress.setMessage(getResources().getString(R.string.loading_description_trip));
                            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                            progress.show();

                            TripsApi tripsApi = TripsApi.getInstance(getContext());
                            tripsApi.getTrip(getContext(), trip.getId(), new ResponseHandler<Trip>() {
                                @Override
                                public void handleSuccess(Response<Trip> response) {
                                    Intent intent = new Intent(getContext(), EditTripActivity.class);
                                    intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(response.body()));
                                    intent.putExtra("position", position);
                                    progress.hide();
                                    startActivityForResult(intent, TRIP_EDIT);
                                }

                                @Override
                                public void handleInSuccess(Response<Trip> response) {
                                    GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                                    networkErrorFragment.showNetworkErrorFragment(view, getContext());
                                    progress.hide();
                                }

                                @Override
                                public void handleFailure() {
                                    GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                                    networkErrorFragment.showNetworkErrorFragment(view, getContext());
                                    progress.hide();
                                }
                            });
                        }
                        return true;
                    case R.id.moreDelete:
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                        alertDialog.setTitle(getResources().getString(R.string.delete_trip_title));

                        alertDialog.setMessage(getResources().getString(R.string.delete_trip_subtitle));

                        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mFirebaseAnalytics.logEvent("delete_trip", null);

                                        // A trip not flagged uploaded is deleted locally and its
                                        // row removed at once. An uploaded trip is deleted on the
                                        // server by resource URI, and its row goes only after a
                                        // success response, so errors leave it listed. Either path
                                        // shows the empty layout once no rows remain.
                                        if (!trip.isUploaded()) {
                                            trip.delete();
                                            deleteItem(position);

                                            if (tripsAdapter.getCount() == 0) {
                                                fillEmptyInformation();
                                            }
                                        } else {
                                            TripsApi tripsApi = TripsApi.getInstance(getContext());
                                            tripsApi.deleteTrip(getContext(), trip.getResourceUri(), new ResponseHandler<String>() {
                                                @Override
                                                public void handleSuccess(Response<String> response) {
                                                    deleteItem(position);

                                                    if (tripsAdapter.getCount() == 0) {
                                                        fillEmptyInformation();
                                                    }
                                                }

                                                @Override
                                                public void handleInSuccess(Response response) {
                                                    GlobalInformationActivity errorFragment = new GlobalInformationActivity();
                                                    errorFragment.showErrorFragment(view, getContext(), 0, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_description));

                                                }

                                                @Override
                                                public void handleFailure() {
                                                    GlobalInformationActivity networkErrorFragment = new GlobalInformationActivity();
                                                    networkErrorFragment.showNetworkErrorFragment(view, getContext());
                                                    hideSpinner();
                                                    swipeContainer.setRefreshing(false);
                                                }
                                            });
                                        }
                                    }
                                });

                        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);

                        alertDialog.create();
                        alertDialog.show();

                        return true;
                    default:
                        return false;
                }

            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.trip_popup_more, popup.getMenu());
        popup.show();
    }

    private void goToDetails(Trip trip, int position) {
        // fromDatabase is true when the trip is not flagged uploaded. The screen starts with
        // TRIP_DETAIL, so a trip sent back replaces this row.
        Intent intent = new Intent(getActivity(), TripDetailActivity.class);
        intent.putExtra("date", UserUnitsHelper.getTitleDateFormat(trip.getStartTimestamp()));
        intent.putExtra("tripID", trip.getId());
        intent.putExtra("position", position);
        intent.putExtra("parent", "trip");
        intent.putExtra("fromDatabase", !trip.isUploaded());
        startActivityForResult(intent, TRIP_DETAIL);
    }

}
