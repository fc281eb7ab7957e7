/*
 * Shows the user's messages in a list with pull-to-refresh, paging on scroll and actions on each
 * row. onCreateView builds the views and calls fetchMessages. That call's success handler clears
 * the adapter, filters and adds the first page, and keeps the ListResponse in currentListResponse.
 * The scroll listener then calls fetchNextMessages, which appends pages while that response's meta
 * has a next link. The inner adapter builds each row from a Message, choosing icon, text and
 * buttons by message type and hasAction. Its delete, snooze, ignore and friendship buttons refetch
 * or remove rows on success, and they lower the unread count kept in the stored User and on the
 * activity's badge.
 */
package com.melvolor.autobud.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.FullReportActivity;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.MainActivity;
import com.melvolor.autobud.activities.TripDetailActivity;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.MessagesApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.FriendsHelper;
import com.melvolor.autobud.helpers.ImageLoadedCallback;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.helpers.VehiclesHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Message;
import com.melvolor.autobud.models.StatusConfiguration;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Casts getActivity() to MainActivity to update the messages badge, so it only works hosted in
 * that activity.
 */
public class MessagesFragment extends SpinnerFragment {


    /**
     * Root of the inflated layout. The fragment's lookups and the adapter's error screens go
     * through it, so it must be set by onCreateView before any fetch callback touches it.
     */
    private View view;
    private ListView listView;
    private View footerSpinner;
    /**
     * swipeContainer wraps the list and swipeContainer2 wraps the empty layout. Both refresh the
     * same way, so a pull works whether the list or the empty state is showing.
     */
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainer2;
    private MessagesAdapter messagesAdapter;
    /**
     * One loading dialog shared by delete, snooze, ignore and friend actions. Each click replaces
     * it, so every handler hides whichever dialog was created last.
     */
    private ProgressDialog progress;

    /**
     * Last page received. Its meta's next value decides whether scrolling loads more, and it is
     * passed to getNextMessages to ask for the following page. It stays null until a fetch returns
     * at least one message.
     */
    private ListResponse<Message> currentListResponse;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True from onCreate until the first fetch that returns at least one message.
     */
    private boolean firstLoad;


    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MessagesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
        // Created once here and used for the section-visible and follow events.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_messages, container, false);

        // banner

        AdView adView = view.findViewById(R.id.adMessagesView);

        // The banner always loads here; setUserVisibleHint hides it later for buyers of ad removal
        // and for testers.
        adView.loadAd(UserHelper.getAdRequest());

        // inicialitza
        setSpinner((ProgressBar) view.findViewById(R.id.spinner));

        // The order matters. The list view must exist before the footer and adapter attach to it,
        // and the footer is added before setAdapter, which older Android versions require for
        // addFooterView.
        setListView();
        setSwipeContainer();
        setSwipeContainer2();
        setFooterSpinner();
        setMessagesAdapter();

        // The first load keeps the unread count. Resets happen on becoming visible, on
        // pull-to-refresh, and after snooze or ignore.
        fetchMessages(false);

        return view;
    }

    private void setListView() {
        listView = (ListView) view.findViewById(R.id.listview);

    }

    /**
     * Installs a new InfiniteScrollListener. fetchMessages calls this after every successful
     * non-empty load, so each refresh replaces the previous listener with a fresh instance.
     */
    private void setListScroller() {

        listView.setOnScrollListener(new InfiniteScrollListener(10) {

            @Override
            public void loadMore(int page, int totalItemsCount) {

                // The footer spinner is shown first and hidden again at once when there is nothing
                // to load: no page yet, or meta next is null on the last page. Once a fetch
                // starts, fetchNextMessages' success handler hides it.
                footerSpinner.setVisibility(View.VISIBLE);
                if (currentListResponse != null) {
                    if (currentListResponse.getMeta().getNext() != null) {

                        fetchNextMessages();

                    } else {
                        footerSpinner.setVisibility(View.INVISIBLE);
                    }
                } else {
                    footerSpinner.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onDownScrolling() {

            }

            @Override
            public void onUpScrolling() {
            }
        });
    }

    /**
     * Called when the pager shows or hides this page. The work runs only on becoming visible and
     * only when a context is available, since the analytics and helper calls need one.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            if (getContext() != null) {

                mFirebaseAnalytics.logEvent("messages_section", null);

                // An interstitial is requested only outside the first session, and only for users
                // who neither bought ad removal nor are testers.
                if (!InterstitialHelper.isFirstSession(getContext())) {


                    if (!RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) && !UserHelper.isTester(getContext())) {
                        InterstitialHelper.getInteractionInterstitial(getContext());
                    }


                }

                // The same purchase-or-tester check hides the banner that onCreateView loaded.
                if (RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) || UserHelper.isTester(getContext())) {
                    AdView adView = view.findViewById(R.id.adMessagesView);
                    adView.setVisibility(View.GONE);
                }

                // view is null before onCreateView has run. A visibility change that early skips
                // the fetch, because onCreateView will do the first load itself.
                if (view != null) {


                    // Passes true so that the stored, badge and server unread counts are reset to
                    // 0 once the list has loaded.
                    fetchMessages(true);
                }
            }
        }
    }

    /**
     * Resets the unread count to 0 in the stored User, then on the activity badge, then on the
     * server. Does nothing when no user is stored. All three server callbacks are empty, so a
     * failed call leaves the server count as it was while the local count is 0.
     */
    private void clearNotifications() {

        User currentUser = UserHelper.getUser(getContext());

        if (currentUser == null) {
            return;
        }
        currentUser.setMessNNotif(0);
        UserHelper.saveUserOnSharedPreferences(getContext(), currentUser);
        ((MainActivity) getActivity()).setMessagesBadge(0);
        UsersApi.getInstance(getContext()).editUserMessagesBadge(getContext(), currentUser.getMessNNotif(), new ResponseHandler<String>() {
            @Override
            public void handleSuccess(Response<String> response) {

            }

            @Override
            public void handleInSuccess(Response<String> response) {

            }

            @Override
            public void handleFailure() {

            }
        });
    }


    private void setSwipeContainer() {

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh reloads the first page and resets unread counts, the same as
                // becoming visible.
                fetchMessages(true);

            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setSwipeContainer2() {

        swipeContainer2 = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerEmptyLayout);
        swipeContainer2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                fetchMessages(true);
            }
        });

        // Configure the refreshing colors
        swipeContainer2.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setMessagesAdapter() {

        // The adapter starts empty; rows arrive through populateMessagesList after each fetch.
        messagesAdapter = new MessagesAdapter(getContext(), new ArrayList<Message>());
        listView.setAdapter(messagesAdapter);

    }

    private void setFooterSpinner() {
        // The footer stays attached for the life of the list and is only switched between VISIBLE
        // and INVISIBLE. INVISIBLE keeps its space, so the list height does not jump while paging.
        footerSpinner = View.inflate(getActivity().getApplicationContext(), R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);
        footerSpinner.setVisibility(View.INVISIBLE);
    }


    /**
     * Popup for rows without action buttons, anchored at the row's anchorLayout. Delete calls
     * deleteMessage with the flag false, while snooze passes true. On success it removes the row
     * at the position captured when the row was bound and lowers the unread count by one, without
     * refetching.
     */
    private void showPopup(View v, final Message message, final int position) {
        PopupMenu popup = new PopupMenu(getContext(), v, Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.moreDelete: {

                        progress = new ProgressDialog(getActivity());
                        progress.setTitle(getResources().getString(R.string.loading_title));
                        progress.setCancelable(false);
                        progress.show();

                        MessagesApi.getInstance(getContext()).deleteMessage(getContext(), message.getResourceUri(), false, new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                                deleteItem(position);
                                decrementNotifications();
                                progress.hide();
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {
                                progress.hide();
                            }

                            @Override
                            public void handleFailure() {
                                // A network failure shows the network error screen and stops every
                                // spinner and refresh indicator, along with the dialog.
                                GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                                globalInformationActivity.showNetworkErrorFragment(view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                                progress.hide();
                            }
                        });


                        break;
                    }
                }
                return true;
            }
        });
        popup.inflate(R.menu.messages_popup_more);

        popup.show();

    }

    private void deleteItem(int position) {
        messagesAdapter.deleteMessage(position);
    }

    /**
     * Drops every message whose default translation, asked for with a remaining value of 0, comes
     * back as the string "0", then appends the rest. Removal happens in a second loop because
     * removing inside the for-each over the same list would throw ConcurrentModificationException.
     * The caller's list is changed in place. Example: five messages of which two translate to "0"
     * add three rows.
     */
    private void populateMessagesList(@NonNull List<Message> messages) {

        ArrayList<Message> messagesToRemove = new ArrayList<>();

        for (Message message : messages) {
            if (message.getMessageDefaultTranslation(getActivity(), 0, false).equals("0")) {
                messagesToRemove.add(message);
            }
        }
        for (Message message : messagesToRemove) {
            messages.remove(message);
        }

        // addAll appends, so a caller that wants a fresh list must clear the adapter first, as
        // fetchMessages does.
        messagesAdapter.addAll(messages);
    }


    /**
     * Loads the first page. On an empty page the list is hidden and the empty layout filled.
     * Otherwise the list is shown, a new scroll listener is installed, the adapter is cleared and
     * refilled, and the page is kept for paging. clearNotifications runs last, only when asked for
     * and only after a non-empty page. Each callback returns early once the fragment has no
     * activity, since the views and resources it uses belong to that activity.
     */
    private void fetchMessages(final boolean clearNotifications) {

        MessagesApi.getInstance(getContext()).getMessagesV3(getContext(), new ResponseHandler<ListResponse<Message>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Message>> response) {
                if (getActivity() == null) {
                    return;
                }

                // An empty page leaves currentListResponse and the adapter's rows as they were;
                // only visibility changes, and the unread count is not reset.
                if (response.body().getObjects().size() == 0) {

                    ((ListView) view.findViewById(R.id.listview)).setVisibility(View.GONE);
                    hideSpinner();
                    swipeContainer.setRefreshing(false);
                    swipeContainer2.setRefreshing(false);

                    fillEmptyInformation();

                } else {
                    ((ListView) view.findViewById(R.id.listview)).setVisibility(View.VISIBLE);
                    ((RelativeLayout) view.findViewById(R.id.emptyLayout)).setVisibility(View.GONE);


                    if (firstLoad) {
                        firstLoad = false;

                    }

                    setListScroller();

                    hideSpinner();
                    // Kept so that loadMore can read this page's next link.
                    currentListResponse = response.body();
                    // clear() also reloads nNotifications from the stored User before the new rows
                    // are added, so highlighting follows the count from before clearNotifications
                    // below sets it to 0. Example: a stored count of 3 marks rows 0 to 2 as new in
                    // this list, and they keep the mark until the next clear, even after the
                    // reset.
                    messagesAdapter.clear();

                    List<Message> messages = response.body().getObjects();
                    populateMessagesList(messages);

                    swipeContainer.setRefreshing(false);
                    // Hides a footer spinner that a scroll may have left showing, since the list
                    // has just restarted from the first page.
                    footerSpinner.setVisibility(View.INVISIBLE);


                    if (clearNotifications) {
                        clearNotifications();
                    }
                }
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Message>> response) {
                if (getActivity() == null) {
                    return;
                }
                // Shows the server error screen with code 0 and the server error strings, then
                // stops the main spinner and both refresh indicators.
                GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                globalInformationActivity.showErrorFragment(view, getContext(), 0,
                        getResources().getString(R.string.server_error_title),
                        getResources().getString(R.string.server_error_description));
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }

            @Override
            public void handleFailure() {
                if (getActivity() == null) {
                    return;
                }
                GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                globalInformationActivity.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }
        });

    }

    /**
     * Lowers the stored unread count by one and shows it on the badge; the server is not told
     * here. Example: a count of 3 becomes 2. Needs a stored user, since the result of getUser is
     * used without a check.
     */
    private void decrementNotifications() {

        User currentUser = UserHelper.getUser(getContext());

        currentUser.setMessNNotif(currentUser.getMessNNotif() - 1);

        UserHelper.saveUserOnSharedPreferences(getContext(), currentUser);
        ((MainActivity) getActivity()).setMessagesBadge(currentUser.getMessNNotif());

    }

    /**
     * Asks for the page after currentListResponse. On success it appends that page's filtered
     * messages and makes it the current page, so the next scroll asks for the one after.
     */
    private void fetchNextMessages() {


        MessagesApi.getInstance(getContext()).getNextMessages( getContext(), currentListResponse, new ResponseHandler<ListResponse<Message>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Message>> response) {
                if (getActivity() == null) {
                    return;
                }
                populateMessagesList(response.body().getObjects());
                // Set after the rows are added, so the next loadMore reads this page's next link.
                currentListResponse = response.body();
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Message>> response) {}

            @Override
            public void handleFailure() {
                if (getActivity() == null) {
                    return;
                }

                GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                globalInformationActivity.showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }
        });
    }

    /**
     * Fills the empty-state layout with an icon, a title and a subtitle. swipeContainer2 wraps
     * this layout, so it can still be pulled to refresh.
     */
    private void fillEmptyInformation() {
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.VISIBLE);

        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_no_activity);

        TextView textViewTitle = view.findViewById(R.id.title);
        textViewTitle.setText(getResources().getString(R.string.empty_notifications_title));

        TextView textViewDescription = view.findViewById(R.id.description);
        textViewDescription.setText(getResources().getString(R.string.empty_notifications_subtitle));

    }

    /**
     * ArrayAdapter keeps the same list object that is stored in messages. Removing from messages
     * and calling notifyDataSetChanged therefore changes the data that getItem reads.
     * nNotifications is the number of leading rows treated as unread.
     */
    private class MessagesAdapter extends ArrayAdapter<Message> {

        final List<Message> messages;
        final Context context;
        int nNotifications;


        public MessagesAdapter(Context context, List<Message> messages) {
            super(context, 0, messages);
            this.messages = messages;
            this.context = context;

            // A NullPointerException from the lookup, as when no user is stored, sets the count to
            // 0.
            try {
                nNotifications = UserHelper.getUser(context).getSocialNNotif();
            } catch (NullPointerException e) {
                nNotifications = 0;
            }
        }

        public void deleteMessage(int position) {
            messages.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row on every call, ignoring convertView, and uses the action layout when
         * the message hasAction. The first nNotifications positions get the new-message marker.
         * Example: with nNotifications 2, positions 0 and 1 show it and positions 2 onward hide
         * it.
         */
        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Message message = getItem(position);


            View rowView;

            if (message.hasAction()) {

                rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_messages_with_action, parent, false);
            } else {

                rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_messages, parent, false);
            }


            View newMessage = rowView.findViewById(R.id.newMessage);


            if (position < nNotifications) {
                newMessage.setVisibility(View.VISIBLE);

            } else {
                newMessage.setVisibility(View.GONE);
            }


            // setMessageListItem binds the photo, text, buttons and date on this same row and
            // returns it.
            final View message_item_view = setMessageListItem(rowView, message, position);

            // Only trip comments and likes open the trip screen, jumping to its comments. Every
            // other row has its click listener set to null.
            if (message.getMessageType().equals(Message.TRIP_COMMENT) || message.getMessageType().equals(Message.TRIP_LIKE)) {

                message_item_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long tripID = message.getTripId();

                        Intent intent = new Intent(getActivity(), TripDetailActivity.class);
                        // The extras are a date title formatted from the trip's end timestamp, the
                        // trip id, this row's position, a parent tag and a flag to open comments.
                        intent.putExtra("date", UserUnitsHelper.getTitleDateFormat(message.getTripEndTimestamp()));
                        intent.putExtra("tripID", tripID);
                        intent.putExtra("position", position);

                        if (UserHelper.getUser(context).getId() == message.getTripUserId()) {
                            intent.putExtra("parent", "trip");
                        } else {

                            intent.putExtra("parent", "trip");
                        }
                        intent.putExtra("goToComments", true);
                        startActivity(intent);

                    }
                });
            } else {
                message_item_view.setOnClickListener(null);
            }


            return message_item_view;
        }

        /**
         * Re-reads the count from the stored User's messages count each time the adapter is
         * emptied, so every full fetch refreshes it before rows are added.
         */
        @Override
        public void clear() {
            super.clear();

            try {
                nNotifications = UserHelper.getUser(context).getMessNNotif();
            } catch (NullPointerException e) {
                nNotifications = 0;
            }
        }

        /**
         * Builds the row text. For action messages, TimeHelper derives a remaining value from the
         * message date and the object date. A value below 0 picks the due text, 0 the today text,
         * 1 the tomorrow text, and anything else the default translation built with that value;
         * for example, 5 yields the default text built with 5.
         */
        private SpannableStringBuilder getMessageSS(Message message) {
            String messageString;

            if (message.hasAction()) {

                Long date = message.getDate();
                Long objectDate = message.getObjectDate();

                int timeRemaining = TimeHelper.getMessageExpireDate(date, objectDate);

                if (timeRemaining < 0) {
                    messageString = getResources().getString(message.getMessageDueTranslation());
                } else if (timeRemaining == 0) {
                    messageString = getResources().getString(message.getMessageNearTranslationToday());
                } else if (timeRemaining == 1) {
                    messageString = getResources().getString(message.getMessageNearTranslationTomorrow());
                } else {

                    messageString = message.getMessageDefaultTranslation(getActivity(), timeRemaining, false);

                }
            } else {

                // Trip comments return their own builder directly and skip the font formatting
                // below; other messages use the default translation with 0.
                if (message.getMessageType().equals(Message.TRIP_COMMENT)) {
                    return message.getTripCommentMessageDefaultTranslation(context);
                }

                messageString = message.getMessageDefaultTranslation(getActivity(), 0, false);

            }

            // Wraps the chosen string with the bundled font file through StringHelper.
            return StringHelper.getFormattedMessage(getContext(), messageString, "fonts/AhmetAltun-HalisR-Medium.otf", -1);

        }


        /**
         * Snooze calls deleteMessage with the flag true. On success it refetches with a count
         * reset and lowers the stored count at once. Because the refetch is asynchronous, the
         * decrement runs first, and clearNotifications later sets the count to 0. It then shows a
         * confirmation screen with code 2.
         */
        private void setSnoozeButton(final Message message, View rowView) {
            RelativeLayout buttonSnooze = rowView.findViewById(R.id.buttonSnooze);
            buttonSnooze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progress = new ProgressDialog(context);
                    progress.setTitle(getResources().getString(R.string.loading_title));
                    progress.setCancelable(false);
                    progress.show();

                    MessagesApi.getInstance(getContext()).deleteMessage(getContext(), message.getResourceUri(), true, new ResponseHandler<String>() {
                        @Override
                        public void handleSuccess(Response<String> response) {
                            fetchMessages(true);
                            decrementNotifications();

                            GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                            globalInformationActivity.showErrorFragment(view, getContext(), 2, getResources().getString(R.string.success_snooze_notification_title), getResources().getString(R.string.success_snooze_notification_description));
                            progress.hide();

                        }

                        @Override
                        public void handleInSuccess(Response<String> response) {
                            progress.hide();
                        }

                        @Override
                        public void handleFailure() {
                            GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                            globalInformationActivity.showNetworkErrorFragment(view, getContext());
                            hideSpinner();
                            swipeContainer.setRefreshing(false);
                            swipeContainer2.setRefreshing(false);
                            progress.hide();
                        }
                    });


                }
            });
        }

        /**
         * Ignore makes the same deleteMessage call with the flag false. On success it refetches
         * with a count reset and decrements the count at once, with no confirmation screen.
         */
        private void setIgnoreButton(final Message message, View rowView) {
            RelativeLayout buttonIgnore = rowView.findViewById(R.id.buttonIgnore);
            buttonIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    progress = new ProgressDialog(context);
                    progress.setTitle(getResources().getString(R.string.loading_title));
                    progress.setCancelable(false);
                    progress.show();

                    MessagesApi.getInstance(getContext()).deleteMessage(getContext(), message.getResourceUri(), false, new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                                fetchMessages(true);
                                decrementNotifications();
                                progress.hide();
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {
                                progress.hide();
                            }

                            @Override
                            public void handleFailure() {
                                GlobalInformationActivity globalInformationActivity = new GlobalInformationActivity();
                                globalInformationActivity.showNetworkErrorFragment(view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                                progress.hide();
                            }
                        });

                }
            });
        }

        /**
         * Wires the snooze and ignore buttons only while the message is neither snoozed nor
         * ignored; otherwise the whole button row is hidden.
         */
        private void setMessageActions(Message message, View rowView) {

            LinearLayout buttonsLayout = rowView.findViewById(R.id.buttonsLayout);

            if (!message.getSnoozed() && !message.getIgnored()) {

                setSnoozeButton(message, rowView);
                setIgnoreButton(message, rowView);

            } else {

                if (message.getSnoozed()) {
                    buttonsLayout.setVisibility(View.GONE);
                } else if (message.getIgnored()) {
                    buttonsLayout.setVisibility(View.GONE);
                }
            }


        }

        /**
         * Binds one row: the avatar by type, the optional full-report and friend buttons, the
         * message text, the popup or action buttons, and the date. Here view is the row passed in,
         * not the fragment's root. fullReportButton and buttonLayout are checked for null before
         * being hidden.
         */
        private View setMessageListItem(View view, final Message message, final int position) {

            final CircleImageView photo = view.findViewById(R.id.profilePhoto);
            final TextView actionButton = view.findViewById(R.id.button);
            final RelativeLayout buttonLayout = view.findViewById(R.id.buttonLayout);
            final TextView fullReportButton = view.findViewById(R.id.fullReportButton);

            if (fullReportButton != null) {
                fullReportButton.setVisibility(View.GONE);
            }

            // Trip comments, trip likes and friend-joined messages show the sender's photo. They
            // fall back to the default user avatar when the URL is null or empty.
            if (message.getMessageType().equals(Message.TRIP_COMMENT) || message.getMessageType().equals(Message.TRIP_LIKE) || message.getMessageType().equals(Message.FRIEND_JOINED_FACEBOOK)) {

                if (message.getUserPhoto() != null && !message.getUserPhoto().equals("")) {
                    Picasso.with(getContext()).load(message.getUserPhoto()).into(photo);
                } else {
                    Picasso.with(getContext()).load(R.drawable.ic_avatar_user).into(photo);
                }

            } else {

                if (message.getMessageType().equals(Message.INSPECTION) || message.getMessageType().equals(Message.INSURANCE)) {

                    // Inspection and insurance rows show the logo for the make of the vehicle
                    // found by the message's vehicle resource URI, with the plain avatar as
                    // placeholder. The logo is tinted dark gray once it loads, and the tint is
                    // removed if loading fails.
                    Vehicle vehicle = VehiclesHelper.getVehicleWithResourceURI(message.getVehicle());

                    if (vehicle != null) {

                        if (message.getVehicle().equals(vehicle.getResourceUri())) {
                            String logoUrl = VehiclesHelper.getVehicleLogoUrl(vehicle.getMake(getContext()));

                            Picasso.with(getContext()).load(logoUrl)
                                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.ic_avatar))
                                    .into(photo, new ImageLoadedCallback() {
                                        @Override
                                        public void onSuccess() {
                                            photo.setColorFilter(ContextCompat.getColor(context, R.color.darkGray));
                                            super.onSuccess();
                                        }

                                        @Override
                                        public void onError() {
                                            photo.setColorFilter(null);
                                        }
                                    });
                        }
                    } else {
                        Picasso.with(getContext()).load(R.drawable.ic_avatar).into(photo);
                    }


                } else if (message.getMessageType().equals(Message.MONTHLY_PROGRESS)) {

                    // Monthly progress rows get a report avatar and a button that opens
                    // FullReportActivity. The whole message is passed to it as JSON through the
                    // API's Gson setup.
                    Picasso.with(getContext()).load(R.drawable.ic_report_avatar).into(photo);

                    fullReportButton.setVisibility(View.VISIBLE);

                    fullReportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), FullReportActivity.class);

                            intent.putExtra("notification", DrivianRestApi.getGsonBuilder().toJson(message));
                            intent.putExtra("parent", "messages");

                            startActivity(intent);
                        }
                    });
                }

            }

            // Friend-joined rows show a button whose label, background and text color all come
            // from the relationship status.
            if (message.getMessageType().equals(Message.FRIEND_JOINED_FACEBOOK)) {
                buttonLayout.setVisibility(View.VISIBLE);

                final Friend.Relationship relationship = message.getRelationship();
                // 3 is used when there is no relationship yet
                int status = relationship != null ? relationship.getStatus() : 3;

                StatusConfiguration statusConfiguration = FriendsHelper.getFriendStatusConfigurations(status, getContext());

                final String buttonName = statusConfiguration.getButtonName();
                buttonLayout.setBackground(statusConfiguration.getDrawable());
                actionButton.setTextColor(statusConfiguration.getColor());
                actionButton.setText(buttonName);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        progress = new ProgressDialog(getContext());
                        progress.setTitle(getResources().getString(R.string.loading_title));
                        progress.setCancelable(false);
                        progress.show();

                        FriendsApi friendsApi = FriendsApi.getInstance(getContext());

                        // With an existing relationship, the status changes to getNewStatus of the
                        // current one, and a follow event is logged when the new status is 0.
                        // Without one, a new relationship is posted for the message's user id.
                        // Success refetches without resetting the unread count, and every outcome
                        // hides the dialog.
                        if (relationship != null) {
                            int newStatus = FriendsHelper.getNewStatus(message.getRelationship().getStatus());

                            if (newStatus == 0) {
                                mFirebaseAnalytics.logEvent("follow_button", null);
                            }
                            friendsApi.changeStatus(getContext(), Integer.parseInt(message.getRelationship().getId()), newStatus, new ResponseHandler<Friend.Relationship>() {
                                @Override
                                public void handleSuccess(Response<Friend.Relationship> response) {
                                    fetchMessages(false);
                                    progress.hide();
                                }

                                @Override
                                public void handleInSuccess(Response<Friend.Relationship> response) {
                                    progress.hide();
                                }

                                @Override
                                public void handleFailure() {
                                    progress.hide();
                                }
                            });
                        } else {
                            friendsApi.postRelationship(getContext(), message.getUserId().intValue(), new ResponseHandler<Friend.Relationship>() {
                                @Override
                                public void handleSuccess(Response<Friend.Relationship> response) {
                                    fetchMessages(false);
                                    progress.hide();
                                }

                                @Override
                                public void handleInSuccess(Response<Friend.Relationship> response) {
                                    progress.hide();
                                }

                                @Override
                                public void handleFailure() {
                                    progress.hide();
                                }
                            });
                        }
                    }
                });
            } else {
                if (buttonLayout != null) {
                    buttonLayout.setVisibility(View.GONE);
                }

            }

            TextView messageView = view.findViewById(R.id.message);
            SpannableStringBuilder ssb = getMessageSS(message);

            messageView.setText(ssb);

            final LinearLayout moreButtonLayout = view.findViewById(R.id.moreButtonLayout);
            final LinearLayout anchorLayout = view.findViewById(R.id.anchorLayout);

            // Action rows use the snooze and ignore buttons, and the more and anchor layouts are
            // emptied so no popup appears. Other rows open the delete popup anchored at
            // anchorLayout.
            if (message.hasAction()) {

                setMessageActions(message, view);

                moreButtonLayout.removeAllViews();
                anchorLayout.removeAllViews();

            } else {
                moreButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopup(anchorLayout, message, position);
                    }
                });
            }

            // The date text comes from TimeHelper. It is shown in the primary color for the first
            // nNotifications positions, matching the new-message marker, and in gray for the rest.
            TimeHelper timeHelper = new TimeHelper(getContext());
            String dateS = timeHelper.getMessageDate(message.getDate());

            TextView dateView = view.findViewById(R.id.date);
            dateView.setText(dateS);
            if (position < nNotifications) {
                dateView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                dateView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyDateItem));
            }


            return view;
        }

    }

}
