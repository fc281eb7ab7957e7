/*
 * Shows a paged social activity feed of trips, comments, badges and ranks in a ListView, with a
 * banner ad, pull-to-refresh and infinite scrolling. onCreateView wires the list, both refresh
 * containers, the footer spinner and the adapter, then loads the first page. fetchSocialMessages
 * replaces the adapter contents and keeps the page response in currentListResponse, and the scroll
 * listener uses it to append later pages through fetchNextSocialMessages. SocialMessagesAdapter
 * picks one of two row layouts per message type and fills it; like clicks change the Social item
 * in place and redraw the list. Row clicks open trip detail or a profile after network calls, and
 * returning from trip detail reloads the feed.
 */
package com.melvolor.autobud.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.MainActivity;
import com.melvolor.autobud.activities.ProfileActivity;
import com.melvolor.autobud.activities.TripDetailActivity;
import com.melvolor.autobud.api.FriendsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.SocialFeedApi;
import com.melvolor.autobud.api.TripsApi;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.AnimationsHelper;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.DrivingStyleChartHelper;
import com.melvolor.autobud.helpers.InfiniteScrollListener;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.LikesHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Social;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.UserMetricsResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class TripSocialFeedFragment extends SpinnerFragment{

    /**
     * Created in onCreate and used to log a "social_section" event each time the tab becomes
     * visible.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request code for startActivityForResult, checked in onActivityResult. It has the same value
     * as TRIP, but the two are compared against different things: a request code and a message
     * type.
     */
    private final int TRIP_DETAIL = 0;
    /**
     * Message type codes matched against Social.getMessageType(). A type outside these four
     * matches neither layout branch in getView, so the passed-in view is used unchanged.
     */
    private final int TRIP = 0;
    private final int COMMENT = 2;
    private final int BADGE = 4;
    private final int RANK = 6;

    private ListView listView;
    private SocialMessagesAdapter socialMessagesAdapter;

    /**
     * Root of the inflated layout. Layout lookups use it, and network error messages are shown in
     * it.
     */
    private View view;
    /**
     * List footer that is shown while a next page is loading. It is INVISIBLE rather than GONE
     * when idle, so the footer keeps its space.
     */
    private View footerSpinner;

    /**
     * Wraps the filled list. swipeContainer2 wraps the empty-state layout, so pull-to-refresh
     * still works when the feed has no items. Both trigger the same full reload.
     */
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainer2;

    /**
     * Holds the most recent page response. The infinite scroll listener reads its meta "next"
     * value to decide whether another page exists. It is set to null at the start of every full
     * reload, so no paging happens from a stale response while the reload is in flight.
     */
    private ListResponse<Social> currentListResponse;

    /**
     * True from onCreateView until the first non-empty page arrives, and only then does a fetch
     * show the full-screen spinner. If the feed comes back empty it stays true, so later
     * pull-to-refresh reloads show that spinner too.
     */
    private boolean firstLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the host activity's options menu.
        setHasOptionsMenu(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so a recreated view shows the loading spinner again for
        // its first fetch.
        firstLoad = true;
        view = inflater.inflate(R.layout.fragment_trip_social_feed, container, false);
        AdView adView = (AdView) view.findViewById(R.id.adSocialView);
        // The banner loads unless the remove-ads purchase is recorded in shared preferences or the
        // user is a tester. In either of those cases it is hidden.
        if((!RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) || view == null) && !UserHelper.isTester(getContext())) {
            adView.loadAd(UserHelper.getAdRequest());
        }else{
            adView.setVisibility(View.GONE);
        }
        // Order matters: setListView must run before the footer and adapter setup because both use
        // listView. The footer is added before setAdapter, which older ListView versions require.
        setSpinner((ProgressBar) view.findViewById(R.id.spinner));
        setListView();
        setSwipeContainer();
        setSwipeContainer2();
        setFooterSpinner();
        setSocialMessagesAdapter();
        // First load, without clearing notifications, so opening the screen does not mark social
        // notifications as read. Only pull-to-refresh does that.
        fetchSocialMessages(false, false, null, null, null);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getContext() != null) {
            mFirebaseAnalytics.logEvent("social_section", null);
            // The interstitial is requested only after the first app session and only when ads are
            // neither removed nor disabled for testers.
            if(!InterstitialHelper.isFirstSession(getContext())) {
                if(!RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) && !UserHelper.isTester(getContext())) {
                    InterstitialHelper.getInteractionInterstitial(getContext());
                }
            }
            // Hides the banner again if the remove-ads purchase or tester status has become true
            // since the view was created.
            if((RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) || UserHelper.isTester(getContext())) && view != null) {
                AdView adView = (AdView) view.findViewById(R.id.adSocialView);
                adView.setVisibility(View.GONE);
            }

            if (view != null) {
                // Uploads finished trips each time the tab is shown, once the view exists.
                TripsHelper.sendFinishedTrips(getContext());
            }
        }
    }

    private void setListView(){
        listView = (ListView) view.findViewById(R.id.listview);
    }

    private void setSocialMessagesAdapter(){
        // Starts empty. Rows are added only by the fetch callbacks.
        socialMessagesAdapter = new SocialMessagesAdapter(getContext(), new ArrayList<Social>());
        listView.setAdapter(socialMessagesAdapter);
    }

    private void setSwipeContainer(){
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes clearNotifications=true, so the reload also resets the
                // unread social count locally, on the badge and on the server.
                fetchSocialMessages(true, false, null, null, null); //recall your api here again
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setSwipeContainer2(){
        swipeContainer2 = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerEmptyLayout);
        swipeContainer2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchSocialMessages(true, false, null, null, null); //recall your api here again
            }
        });
        swipeContainer2.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setFooterSpinner(){
        // Inflated with the application context and no parent, then attached as the list footer.
        footerSpinner = View.inflate(getActivity().getApplicationContext(), R.layout.view_footer_spinner, null);
        listView.addFooterView(footerSpinner);
        listView.setFooterDividersEnabled(false);

        footerSpinner.setVisibility(View.INVISIBLE);
    }

    private void setListScroller(){
        // A new listener is installed after every successful full reload, and it replaces the
        // previous one on the ListView.
        listView.setOnScrollListener(new InfiniteScrollListener(10) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                // The spinner is shown first and hidden again right away when no next page exists
                // or a full reload has cleared currentListResponse.
                footerSpinner.setVisibility(View.VISIBLE);
                if(currentListResponse != null && currentListResponse.getMeta().getNext() != null){
                    fetchNextSocialMessages();
                }else{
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
     * Reloads the first page and replaces all rows. When refreshLikeComments is true, the caller
     * must pass a non-null socialMessage, the row view in convertView, and the button in v. That
     * button is re-enabled once the new data is shown.
     */
    private void fetchSocialMessages(final boolean clearNotifications, final boolean refreshLikeComments, final Social socialMessage, final View convertView, final View v)  {

        if(firstLoad) {showSpinner();}
        currentListResponse = null;
        // Keeps clear() and addAll() from redrawing the list on each change. The single
        // notifyDataSetChanged below does the redraw, and ArrayAdapter then turns automatic
        // notification back on, so later page appends redraw by themselves.
        socialMessagesAdapter. setNotifyOnChange(false);

        SocialFeedApi.getInstance(getContext()).getSocial(getContext(), new ResponseHandler<ListResponse<Social>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Social>> response) {
                // An empty first page hides the list, shows the empty-state layout and stops only
                // the empty layout's refresh indicator. currentListResponse stays null, so
                // scrolling loads nothing.
                if (response.body().getObjects().size() == 0) {
                    ((RelativeLayout) view.findViewById(R.id.listViewLayout)).setVisibility(View.GONE);
                    fillEmptyInformation();
                    hideSpinner();
                    swipeContainer2.setRefreshing(false);
                } else {
                    ((RelativeLayout) view.findViewById(R.id.listViewLayout)).setVisibility(View.VISIBLE);
                    ((RelativeLayout) view.findViewById(R.id.emptyLayout)).setVisibility(View.GONE);
                    // Cleared only when items arrive, so later reloads stop showing the
                    // full-screen spinner.
                    if(firstLoad) {firstLoad = false;}
                    setListScroller();
                    // Stored before the rows are added, so the new scroll listener can page from
                    // this response.
                    currentListResponse = response.body();
                    // clear() is overridden in the adapter and also re-reads the unread count, so
                    // the date highlight follows the stored count at reload time.
                    socialMessagesAdapter.clear();
                    socialMessagesAdapter.addAll(response.body().getObjects());
                    swipeContainer.setRefreshing(false);
                    footerSpinner.setVisibility(View.INVISIBLE);
                    socialMessagesAdapter.notifyDataSetChanged();

                    if (refreshLikeComments) {
                        refreshLikeComments(socialMessage, convertView);
                        v.setEnabled(true);
                    }

                    hideSpinner();
                }

                // Runs whether or not the feed is empty. It runs after clear() has read the unread
                // count, so the rows just loaded stay highlighted until the next reload.
                if(clearNotifications) {clearNotifications();}
            }

            @Override
            public void handleFailure() {
                // Shows the network error inside this fragment's view and stops every loading
                // indicator, so the user can pull to retry.
                new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Social>> response) {
                // A response that arrives but is not successful is handled the same as a network
                // failure.
                handleFailure();
            }
        });
    }

    /**
     * Resets the unread social count in three places: the stored user, the activity's tab badge
     * and the server. It needs the host activity to be a MainActivity. Returns early when no user
     * is stored.
     */
    private void clearNotifications(){
        User user = UserHelper.getUser(getContext());
        if(user == null) {return;}

        // clear shared preference
        user.setSocialNNotif(0);
        UserHelper.saveUserOnSharedPreferences(getContext(), user);

        // clear badge
        ((MainActivity)getActivity()).setSocialBadge(0);

        // clear badge on server
        UsersApi.getInstance(getContext()).editUserSocialBadge(getContext(), user.getSocialNNotif(),
                new ResponseHandler<String>() {
                    @Override
                    public void handleSuccess(Response<String> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }

                    @Override
                    public void handleInSuccess(Response<String> response) {

                    }
                });
    }

    private void fetchNextSocialMessages(){

        // Passes the previous response so the API can follow its "next" page.
        SocialFeedApi.getInstance(getContext()).getNextSocial(getContext(), currentListResponse, new ResponseHandler<ListResponse<Social>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Social>> response) {
                // Appends to the current rows. Automatic notification is on again after the last
                // full reload, so the list redraws here without an explicit call.
                socialMessagesAdapter.addAll(response.body().getObjects());
                // Replaced only after a successful append, so the next loadMore follows the newest
                // meta.
                currentListResponse = response.body();
                footerSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void handleFailure() {
                new GlobalInformationActivity().showNetworkErrorFragment(view, getContext());
                hideSpinner();
                swipeContainer.setRefreshing(false);
                swipeContainer2.setRefreshing(false);
            }

            @Override
            public void handleInSuccess(Response<ListResponse<Social>> response) { handleFailure(); }
        });
    }

    /**
     * Shows the likes and comments summary of one trip row in one of three states. When both
     * counts are 0, the whole summary is hidden and both icons are reset. When only likes exist,
     * the likes line gets the bottom margin and the comments line is hidden. When both exist, the
     * likes line instead uses the spacing margin that sits between the two lines. The view
     * parameter is the row, not the fragment's root view.
     */
    private void refreshLikeComments(final Social social, final View view){

        RelativeLayout likesCommentsLayout = (RelativeLayout) view.findViewById(R.id.itemLikesCommentsInformation);
        ImageView commentImage = (ImageView) view.findViewById(R.id.commentImage);
        ImageView likeImage = (ImageView) view.findViewById(R.id.likeImage);

        if(social.getNum_commenters() == 0 && social.getNum_likes() == 0){
            likesCommentsLayout.setVisibility(View.GONE);
            likeImage.setImageResource(R.drawable.ic_love);
            commentImage.setImageResource(R.drawable.ic_comment_social_trip);
        }else{

            likesCommentsLayout.setVisibility(View.VISIBLE);
            final LinearLayout likesLayout = (LinearLayout) view.findViewById(R.id.likesSocialTripLayout);
            final LinearLayout commentsLayout = (LinearLayout) view.findViewById(R.id.commentsSocialTripLayout);

            final TextView likeDescriptionView = (TextView) view.findViewById(R.id.likeDescription);
            final TextView commentDescriptionView = (TextView) view.findViewById(R.id.commentDescription);

            // Example: 0 commenters and 3 likes lands here. The comment icon is reset, and the
            // like icon is set inside getLikeDescription.
            if(social.getNum_commenters() == 0){

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) likesLayout.getLayoutParams();
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.social_like_comment_description_margin_left),
                        0,
                        (int) getResources().getDimension(R.dimen.social_like_comment_description_margin_right),
                        (int) getResources().getDimension(R.dimen.social_like_comment_description_margin_bottom));
                likesLayout.setLayoutParams(layoutParams);

                likesLayout.setVisibility(View.VISIBLE);
                commentsLayout.setVisibility(View.GONE);

                commentImage.setImageResource(R.drawable.ic_comment_social_trip);
                likeDescriptionView.setText(StringHelper.getFormattedMessage(getContext(), getLikeDescription(social, view), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
            }else if(social.getNum_likes() == 0){

                likesLayout.setVisibility(View.GONE);
                commentsLayout.setVisibility(View.VISIBLE);

                likeImage.setImageResource(R.drawable.ic_love);
                commentDescriptionView.setText(StringHelper.getFormattedMessage(getContext(), getCommentDescription(social, view), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
            }else{

                likesLayout.setVisibility(View.VISIBLE);
                commentsLayout.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) likesLayout.getLayoutParams();
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.social_like_comment_description_margin_left),
                        0,
                        (int) getResources().getDimension(R.dimen.social_like_comment_description_margin_right),
                        (int) getResources().getDimension(R.dimen.social_like_comment_space_between_layouts));
                likesLayout.setLayoutParams(layoutParams);

                likeDescriptionView.setText(StringHelper.getFormattedMessage(getContext(), getLikeDescription(social, view), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
                commentDescriptionView.setText(StringHelper.getFormattedMessage(getContext(), getCommentDescription(social, view), "fonts/AhmetAltun-HalisR-Bold.otf", -1));
            }
        }
    }
    /**
     * Builds the likes sentence and, as a side effect, sets the heart icon on the row. It needs
     * getLikeUsers() to hold at least min(num_likes, 2) entries. Only the first liker is compared
     * with the current user, so the user counts as having liked only when their like is listed
     * first.
     */
    private String getLikeDescription(final Social social, final View view){
        User user = UserHelper.getUser(getContext());
        Boolean liked = false;
        ImageView likeImage = (ImageView) view.findViewById(R.id.likeImage);

        int num_likes = social.getNum_likes();
        String[] likerNames = new String[2];
        // Collects at most two names. With 1 like the second slot stays null, and LikesHelper gets
        // the count to choose the wording.
        if(social.getNum_likes() > 0)
            likerNames[0] = social.getLikeUsers().get(0).getName();
        if(social.getNum_likes() > 1)
            likerNames[1] = social.getLikeUsers().get(1).getName();

        if(num_likes == 0)
            return "";

        if (social.getLikeUsers().get(0).getId() == user.getId()){
            liked = true;
            likeImage.setImageResource(R.drawable.ic_love_red_button);
        }else{
            likeImage.setImageResource(R.drawable.ic_love);
        }

        return LikesHelper.getLikeDescription(getContext(), liked, num_likes, likerNames);
    }

    @SuppressLint("StringFormatMatches")
    private String getCommentDescription(final Social social, final View view){
        User user = UserHelper.getUser(getContext());
        Boolean commented = false;
        ImageView commentImage = (ImageView) view.findViewById(R.id.commentImage);

        if(social.getNum_commenters() == 0)
            return "";

        if (social.getCommentUsers().get(0).getId() == user.getId()){
            commented = true;
            commentImage.setImageResource(R.drawable.ic_comment_blue_button);
        }else{
            commentImage.setImageResource(R.drawable.ic_comment_social_trip);
        }

        // Worked examples. With 1 commenter who is the user, the text is trip_comment_user. With 2
        // commenters where the user is first, the text is trip_comment_user_and_other with the
        // second name. With 5 commenters where the user is not first, the text is
        // trip_comment_several with the first name and 5 - 1 = 4.
        return social.getNum_commenters() == 1 ? (commented ?
                getResources().getString(R.string.trip_comment_user) :
                String.format(getResources().getString(R.string.trip_comment_one), social.getCommentUsers().get(0).getName())) :
                social.getNum_commenters() == 2 ? (commented ?
                        String.format(getResources().getString(R.string.trip_comment_user_and_other), social.getCommentUsers().get(1).getName()) :
                        String.format(getResources().getString(R.string.trip_comment_two), social.getCommentUsers().get(0).getName(), social.getCommentUsers().get(1).getName())) :
                        commented ? String.format(getResources().getString(R.string.trip_comment_user_and_others), social.getNum_commenters() - 1) :
                                String.format(getResources().getString(R.string.trip_comment_several), social.getCommentUsers().get(0).getName(), social.getNum_commenters() - 1);
    }

    /**
     * Fills the empty-state layout with its image, title and subtitle. The list layout is hidden
     * by the caller.
     */
    private void fillEmptyInformation(){

        ((RelativeLayout) view.findViewById(R.id.emptyLayout)).setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.ic_no_activity);
        ((TextView) view.findViewById(R.id.title)).setText(getResources().getString(R.string.empty_social_list_title));
        ((TextView) view.findViewById(R.id.description)).setText(getResources().getString(R.string.empty_social_list_subtitle));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == TRIP_DETAIL){
            fetchSocialMessages(false, false, null, null, null); //recall your api here again
        }
    }


    /**
     * Builds rows from two layouts: item_social_list for trips and item_messages for comment,
     * badge and rank messages. Recycled views are told apart by whether they contain
     * itemTripListInformation.
     */
    private class SocialMessagesAdapter extends ArrayAdapter<Social> {

        final Context context;
        /**
         * Unread social count read from the stored user. Rows at positions below it get a
         * highlighted date.
         */
        int nNotifications;

        public SocialMessagesAdapter(Context context, List<Social> messagesList) {
            super(context, 0, messagesList);
            this.context = context;

            // A missing stored user shows up here as a NullPointerException and is treated as no
            // unread items.
            try{
                nNotifications = UserHelper.getUser(context).getSocialNNotif();
            }catch (NullPointerException e){
                nNotifications = 0;
            }
        }

        @Override
        public void clear() {
            // Also re-reads the unread count so each full reload highlights the current number of
            // unread items.
            super.clear();

            try{
                nNotifications = UserHelper.getUser(context).getSocialNNotif();
            }catch (NullPointerException e){
                nNotifications = 0;
            }
        }

        @NonNull
        @Override
        public View getView(final int position, View view, @NonNull ViewGroup parent) {

            final Social socialMessage = getItem(position);

            // A recycled message layout is replaced when a trip row needs the trip layout.
            if(socialMessage.getMessageType() == TRIP) {
                if(view == null || view.findViewById(R.id.itemTripListInformation) == null)
                    view= LayoutInflater.from(getContext()).inflate(R.layout.item_social_list, parent, false);
            } else if (socialMessage.getMessageType() == COMMENT || socialMessage.getMessageType() == BADGE || socialMessage.getMessageType() == RANK){
                // Inflates a new message layout when there is no view or the recycled one is a
                // trip layout. The report button is hidden only at inflation, and recycled message
                // views keep it hidden.
                if(view == null || view.findViewById(R.id.itemTripListInformation) != null) {
                    view= LayoutInflater.from(getContext()).inflate(R.layout.item_messages, parent, false);
                    RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.buttonLayout);
                    TextView button = (TextView) view.findViewById(R.id.fullReportButton);
                    button.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                }
            }

            final View newMessageView = view.findViewById(R.id.newMessage);

            if(position < nNotifications) {
                newMessageView.setVisibility(View.GONE);
            }else{
                newMessageView.setVisibility(View.GONE);
            }

            // Setup views
            final View message = setMessageListItem(view, socialMessage, position);

            // Trip and comment rows open trip detail once a user request succeeds. The detail is
            // opened for a result so the feed reloads on return. If that request is not
            // successful, nothing happens.
            if (socialMessage.getMessageType() == TRIP || socialMessage.getMessageType() == COMMENT){
                message.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UsersApi.getInstance(getContext()).getUser(getContext(), new ResponseHandler<User>() {
                            @Override
                            public void handleSuccess(Response<User> response) {
                                final long tripID = socialMessage.getTripId();
                                Intent intent = new Intent(getActivity(), TripDetailActivity.class);
                                intent.putExtra("date", UserUnitsHelper.getTitleDateFormat(socialMessage.getTripStartTimestamp()));
                                intent.putExtra("tripID", tripID);
                                intent.putExtra("position", position);
                                intent.putExtra("parent", "social");
                                // Comment messages open the detail screen at its comments section.
                                if(socialMessage.getMessageType() == COMMENT) {
                                    intent.putExtra("goToComments", true);
                                }else{
                                    intent.putExtra("goToComments", false);
                                }
                                startActivityForResult(intent, TRIP_DETAIL);
                            }

                            @Override
                            public void handleFailure() {
                                new GlobalInformationActivity().showNetworkErrorFragment(TripSocialFeedFragment.this.view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                            }

                            @Override
                            public void handleInSuccess(Response<User> response) {

                            }
                        });

                    }
                });
            }else if (socialMessage.getMessageType() == BADGE || socialMessage.getMessageType() == RANK){
                // Badge and rank rows load the poster as a friend, then that friend's week metrics
                // for the current date. Both are passed to the profile screen as Gson JSON
                // strings. The friend id is a string and must parse as a long.
                message.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FriendsApi.getInstance(getContext()).getFriend(getActivity(), socialMessage.getUserId(), new ResponseHandler<Friend>() {
                            @Override
                            public void handleSuccess(Response<Friend> response) {
                                final Friend friend = response.body();
                                UsersApi.getInstance(getContext()).getWeekData(getContext(), Long.parseLong(friend.getId()), Calendar.getInstance().getTime(), new ResponseHandler<UserMetricsResponse>() {
                                @Override
                                public void handleSuccess(Response<UserMetricsResponse> response) {
                                    final UserMetricsResponse userMetricsResponse = response.body();
                                    Gson gson = new Gson();
                                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                                    intent.putExtra("friend", gson.toJson(friend));
                                    intent.putExtra("userMetricsResponse", gson.toJson(userMetricsResponse));
                                    startActivity(intent);
                                }

                                @Override
                                public void handleFailure() {
                                    new GlobalInformationActivity().showNetworkErrorFragment(TripSocialFeedFragment.this.view, getContext());
                                    hideSpinner();
                                    swipeContainer.setRefreshing(false);
                                    swipeContainer2.setRefreshing(false);
                                }

                                @Override
                                public void handleInSuccess(Response<UserMetricsResponse> response) {

                                }

                                });
                            }

                            @Override
                            public void handleFailure() {
                                new GlobalInformationActivity().showNetworkErrorFragment(TripSocialFeedFragment.this.view, getContext());
                                hideSpinner();
                                swipeContainer.setRefreshing(false);
                                swipeContainer2.setRefreshing(false);
                            }

                            @Override
                            public void handleInSuccess(Response<Friend> response) {

                            }
                        });
                    }
                });
            }

            return message;
        }

        /**
         * Sets the highlight count to 0 without redrawing the rows.
         */
        public void clearNotifications(){
            nNotifications = 0;
        }

        // Set message list item information
        private View setMessageListItem(final View view, final Social socialMessage, final int position){

            //profile photo
            CircleImageView imageView = (CircleImageView) view.findViewById(R.id.profilePhoto);
            if(!socialMessage.getUserPhoto().equals("")) {
                Picasso.with(getContext())
                        .load(socialMessage.getUserPhoto())
                        .into(imageView);
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.ic_avatar_user)
                        .into(imageView);
            }

            // profile name
            String userName = socialMessage.getUserName();

            // message
            TextView messageView = (TextView) view.findViewById(R.id.message);

            // Choosing the trip sentence: when both regions are non-null and non-empty, equal
            // regions (ignoring case) give made_trip_in, and different ones give made_trip_from.
            // When exactly one is non-empty, the text is made_trip_starting_in or made_trip_to.
            // When both are empty, or either region is null, the text is made_trip, even if the
            // other region has text.
            String str = null;
            if(socialMessage.getMessageType() == TRIP) {
                if((socialMessage.getTripStartLocationRegion()) != null && (socialMessage.getTripEndLocationRegion()) != null) {
                    if (socialMessage.getTripStartLocationRegion().length() > 0 && socialMessage.getTripEndLocationRegion().length() > 0) {
                        if (socialMessage.getTripStartLocationRegion().equalsIgnoreCase(socialMessage.getTripEndLocationRegion())) {
                            str = String.format(getResources().getString(R.string.made_trip_in), userName, socialMessage.getTripEndLocationRegion());
                        } else {
                            str = String.format(getResources().getString(R.string.made_trip_from), userName, socialMessage.getTripStartLocationRegion(), socialMessage.getTripEndLocationRegion());
                        }
                    } else {
                        if (socialMessage.getTripStartLocationRegion().length() > 0) {
                            str = String.format(getResources().getString(R.string.made_trip_starting_in), userName, socialMessage.getTripStartLocationRegion());
                        } else if (socialMessage.getTripEndLocationRegion().length() > 0) {
                            str = String.format(getResources().getString(R.string.made_trip_to), userName, socialMessage.getTripEndLocationRegion());
                        } else {
                            str = String.format(getResources().getString(R.string.made_trip), userName);
                        }
                    }
                } else{
                    str = String.format(getResources().getString(R.string.made_trip), userName);
                }
            } else {
                // Message rows clear the "more" button and anchor containers each time they are
                // bound.
                if (socialMessage.getMessageType() == COMMENT) {
                    LinearLayout moreButtonLayout = (LinearLayout) view.findViewById(R.id.moreButtonLayout);
                    LinearLayout anchorLayout = (LinearLayout) view.findViewById(R.id.anchorLayout);
                    moreButtonLayout.removeAllViews();
                    anchorLayout.removeAllViews();
                    // A comment on someone else's trip reads as "also commented". A comment on the
                    // current user's own trip uses the other wording, with the end date.
                    if (UserHelper.getUser(getContext()).getId() != socialMessage.getTripUserId()) {
                        str = String.format(getResources().getString(R.string.also_commented_trip), userName);
                    } else {
                        str = String.format(getResources().getString(R.string.comment_trip), userName, socialMessage.getEndDateFormat());
                    }
                } else if(socialMessage.getMessageType() == BADGE){
                    LinearLayout moreButtonLayout = (LinearLayout) view.findViewById(R.id.moreButtonLayout);
                    LinearLayout anchorLayout = (LinearLayout) view.findViewById(R.id.anchorLayout);
                    moreButtonLayout.removeAllViews();
                    anchorLayout.removeAllViews();
                    // The badge key must be a numeric string that is a valid index into the badge
                    // titles array. Otherwise parsing or indexing throws.
                    str = String.format(getResources().getString(R.string.unlocked_new_badge), userName, BadgesHelper.getBadgesTitlesArray(getContext())[Integer.parseInt(socialMessage.getBadgeKey())]);
                } else if(socialMessage.getMessageType() == RANK){
                    LinearLayout moreButtonLayout = (LinearLayout) view.findViewById(R.id.moreButtonLayout);
                    LinearLayout anchorLayout = (LinearLayout) view.findViewById(R.id.anchorLayout);
                    moreButtonLayout.removeAllViews();
                    anchorLayout.removeAllViews();
                    // The rank id is used the same way, as an index into the rank titles array.
                    str = String.format(getResources().getString(R.string.achieved_new_rank), userName, BadgesHelper.getRanksTitlesArray(getContext())[Integer.parseInt(socialMessage.getRankId())]);
                }
            }

            messageView.setText(StringHelper.getFormattedMessage(context, str, "fonts/AhmetAltun-HalisR-Medium.otf", -1));

            // The same variable is reused to hold the formatted message date.
            str = new TimeHelper(getContext()).getMessageDate((long) socialMessage.getTimestamp());

            // date
            TextView timeView = (TextView) view.findViewById(R.id.date);
            timeView.setText(str);

            // Dates of unread rows use the primary color, and the rest use grey. Every branch sets
            // a color, so recycled views do not keep the old one.
            if(position < nNotifications) {
                timeView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }else{
                timeView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyDateItem));
            }

            if(socialMessage.getMessageType() == TRIP) {

                // start location
                ((TextView) view.findViewById(R.id.startLocation)).setText(socialMessage.getStartLocation());

                // end location
                ((TextView) view.findViewById(R.id.endLocation)).setText(socialMessage.getEndLocation());

                // start time
                ((TextView) view.findViewById(R.id.startTime)).setText(TimeHelper.getTimeFromTimestamp(getContext(), socialMessage.getTripStartTimestamp()));

                // end time
                ((TextView) view.findViewById(R.id.endTime)).setText(TimeHelper.getTimeFromTimestamp(getContext(), socialMessage.getTripEndTimestamp()));

                // driving style
                ((TextView) view.findViewById(R.id.drivingValue))
                                .setText(String.format(Locale.getDefault(), "%d",
                                    Math.round((socialMessage.getTripEconomy() + socialMessage.getTripSafety())/2.0)));
                int stroke = Math.round(getContext().getResources().getDimension(R.dimen.trip_list_driving_chart_stroke));
                int margin = Math.round(getContext().getResources().getDimension(R.dimen.trip_list_driving_chart_margin));
                // The scores are cast to int, which truncates them, before the chart is drawn into
                // the row's chart view.
                DrivingStyleChartHelper.draw(getContext(), (int)socialMessage.getTripSafety(), (int)socialMessage.getTripEconomy(), 270, stroke, margin, view.findViewById(R.id.chart));

                final RelativeLayout likeTripButton = (RelativeLayout) view.findViewById(R.id.likeTrip);
                likeTripButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Disabled until the like request completes, so a second tap cannot send a
                        // duplicate request. Every callback enables it again.
                        v.setEnabled(false);
                        final User user = UserHelper.getUser(getContext());
                        showSpinner();
                        // If the current user is the first liker, the tap removes the like.
                        // Otherwise it adds one. The same first-entry check decides the heart icon
                        // in getLikeDescription.
                        if(socialMessage.getNum_likes() != 0 && socialMessage.getLikeUsers().get(0).getId() == user.getId()){
                            TripsApi.getInstance(getContext()).deleteTripLike(getContext(), socialMessage.getTripId(), new ResponseHandler<String>() {
                                @Override
                                public void handleSuccess(Response<String> response) {
                                    // The item is updated locally instead of being reloaded, and
                                    // notifyDataSetChanged rebinds the row through
                                    // refreshLikeComments to show the new count.
                                    socialMessage.setNum_likes(socialMessage.getNum_likes() - 1);
                                    socialMessage.removeMyLike();
                                    v.setEnabled(true);
                                    socialMessagesAdapter.notifyDataSetChanged();
                                    hideSpinner();
                                }

                                @Override
                                public void handleFailure() {
                                    v.setEnabled(true);
                                    new GlobalInformationActivity().showNetworkErrorFragment(TripSocialFeedFragment.this.view, getContext());
                                    hideSpinner();
                                }

                                @Override
                                public void handleInSuccess(Response<String> response) {
                                    // A response that arrives but is not successful changes
                                    // neither the count nor the list. It only restores the button
                                    // and hides the spinner.
                                    v.setEnabled(true);
                                    hideSpinner();
                                }

                            });
                        }else{
                            TripsApi.getInstance(getContext()).postTripLike(getContext(), socialMessage.getTripId(), new ResponseHandler<String>() {
                                @Override
                                public void handleSuccess(Response<String> response) {
                                    AnimationsHelper.likeAnimation(likeTripButton);
                                    socialMessage.setNum_likes(socialMessage.getNum_likes() + 1);
                                    socialMessage.addMyLike(getContext());
                                    v.setEnabled(true);
                                    socialMessagesAdapter.notifyDataSetChanged();
                                    hideSpinner();
                                }

                                @Override
                                public void handleFailure() {
                                    v.setEnabled(true);
                                    new GlobalInformationActivity().showNetworkErrorFragment(TripSocialFeedFragment.this.view, getContext());
                                    hideSpinner();
                                }

                                @Override
                                public void handleInSuccess(Response<String> response) {
                                    v.setEnabled(true);
                                    hideSpinner();
                                }

                            });
                        }
                    }
                });

                ((RelativeLayout) view.findViewById(R.id.commentSocialTrip)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens trip detail with parent "social_comment" and fromDatabase false.
                        // It is not opened for a result, so closing it does not reload the feed.
                        Intent intent = new Intent(getContext(), TripDetailActivity.class);
                        intent.putExtra("parent", "social_comment");
                        intent.putExtra("date", UserUnitsHelper.getTitleDateFormat(socialMessage.getTripStartTimestamp()));
                        intent.putExtra("tripID", (long)socialMessage.getTripId());
                        intent.putExtra("fromDatabase", false);
                        startActivity(intent);
                    }
                });

                // Runs for each trip row bound, so recycled views never keep another trip's like
                // or comment state.
                refreshLikeComments(socialMessage, view);
            }

            return view;
        }
    }
}
