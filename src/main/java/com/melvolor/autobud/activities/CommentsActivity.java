/*
 * Shows the comments of one trip, identified by a long tripId taken from the intent or from saved
 * state, and lets the user post new ones. fetchComments loads the first page through CommentsApi
 * and replaces the adapter contents. Once the list is scrolled to its top row, fetchNextComments
 * loads the next page once and appends it to the same adapter. The adapter reverses positions, so
 * items appended later are drawn above earlier ones, below a header row that holds a spinner. The
 * firstTime flag gates paging: it is cleared when a page request starts and set again whenever the
 * adapter reports a change or a page request ends without success.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.CommentsApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.models.Comment;
import com.melvolor.autobud.models.ListResponse;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CommentsActivity extends GlobalInformationActivity {

    /**
     * Saved in onSaveInstanceState so that a recreated activity reloads the same trip.
     */
    private long tripId;
    private CommentsApi commentsApi;
    private CommentsAdapter commentsAdapter;
    /**
     * The last page received. Its meta next link decides whether scrolling to the top may request
     * another page, and the whole response is passed to getNextComments to ask for that page.
     */
    private ListResponse<Comment> currentListResponse;
    private LinearLayout send;
    /**
     * True while a next-page request may be started. It is cleared before fetchNextComments runs
     * and restored by notifyDataSetChanged or a failed page request, so one scroll to the top
     * starts at most one request.
     */
    private boolean firstTime;
    /**
     * Only the first fetch shows the full-screen spinner; fetches that follow a post update
     * without it.
     */
    private boolean firstLoad;
    private ListView listView;
    private ProgressBar spinner;
    private View headerSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.trip_comments_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        commentsApi = CommentsApi.getInstance(this);

        firstTime = true;
        firstLoad = true;

        spinner = findViewById(R.id.spinner);

        if (savedInstanceState == null) {
            // The extras must hold a long under "tripId"; the Object returned by get is cast and
            // unboxed.
            tripId = (long) getIntent().getExtras().get("tripId");
        } else {
            tripId = savedInstanceState.getLong("tripId");
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // onSendClickButton must run before checkMessage, because checkMessage's text watcher
        // enables and disables the send field that onSendClickButton assigns.
        onSendClickButton();

        checkMessage();

        setListView();

        // The header is added after listView is assigned and before setAdapter, since older
        // ListView versions reject addHeaderView once an adapter is set.
        setHeaderSpinner();

        setCommentsAdapter();

        fetchComments();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            savedInstanceState.putLong("tripId", tripId);

        }

    }

    private void setListView() {
        listView = findViewById(R.id.listview);
    }

    /**
     * Installed after each successful fetch, so paging can only begin once a first page exists.
     * onScroll fires repeatedly while the top row, which is the header at position 0, is visible.
     */
    private void setListScroller() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // While a request is in flight, firstTime is false and the header spinner stays
                // shown. When meta next is null, the spinner is shown and hidden again on every
                // scroll callback at the top.
                if (firstVisibleItem == 0) {

                    headerSpinner.setVisibility(View.VISIBLE);

                    if (firstTime) {

                        if (currentListResponse != null && currentListResponse.getMeta().getNext() != null) {

                            firstTime = false;
                            fetchNextComments();

                        } else {

                            headerSpinner.setVisibility(View.INVISIBLE);
                        }

                    }

                }

            }
        });
    }

    private void setHeaderSpinner() {

        headerSpinner = View.inflate(this, R.layout.view_header_spinner, null);
        listView.addHeaderView(headerSpinner);

        listView.setHeaderDividersEnabled(false);

        headerSpinner.setVisibility(View.INVISIBLE);

    }

    private void setCommentsAdapter() {

        commentsAdapter = new CommentsAdapter(this, new ArrayList<Comment>());

        listView.setSelection(commentsAdapter.getCount() - 1);

        listView.setAdapter(commentsAdapter);


    }

    private void fetchComments() {

        if (firstLoad) {
            spinner.setVisibility(View.VISIBLE);
        }

        commentsApi.getComments(this, tripId,new ResponseHandler<ListResponse<Comment>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Comment>> response) {

                // An empty first page hides the comments container, shows the empty-state layout
                // and installs no paging listener.
                if (response.body().getObjects().size() == 0) {

                    RelativeLayout commentsList = findViewById(R.id.commentsList);
                    commentsList.setVisibility(View.GONE);

                    RelativeLayout noComments = findViewById(R.id.noComments);
                    noComments.setVisibility(View.VISIBLE);

                    fillEmptyLayout();

                } else {

                    RelativeLayout commentsList = findViewById(R.id.commentsList);
                    commentsList.setVisibility(View.VISIBLE);

                    RelativeLayout noComments = findViewById(R.id.noComments);
                    noComments.setVisibility(View.GONE);

                    if (firstLoad) {
                        firstLoad = false;
                    }

                    setListScroller();

                    spinner.setVisibility(View.INVISIBLE);

                    currentListResponse = response.body();

                    // Clearing and re-adding replaces everything loaded so far, older pages
                    // included, so after a post the list starts again from the first page.
                    commentsAdapter.clear();

                    List<Comment> listComments = response.body().getObjects();

                    populateCommentsList(listComments);

                    // ListView positions count the header as 0, so comment rows start at 1, and
                    // this call selects position size-1.
                    listView.setSelection(currentListResponse.getObjects().size() - 1);

                    headerSpinner.setVisibility(View.INVISIBLE);

                }

            }

            @Override
            public void handleInSuccess(Response<ListResponse<Comment>> response) {

            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void fetchNextComments() {
        commentsApi.getNextComments(this, currentListResponse, new ResponseHandler<ListResponse<Comment>>() {
            @Override
            public void handleSuccess(Response<ListResponse<Comment>> response) {

                // addAll appends to the end of the backing list, which the reversed getItem draws
                // at the top. Its notifyDataSetChanged call also sets firstTime again.
                populateCommentsList(response.body().getObjects());

                currentListResponse = response.body();

                // With the header at 0 and n new rows at 1..n, selecting n keeps the earlier rows
                // in view just below instead of jumping to the top. For example, a page of 20
                // selects position 20, the row directly above the previous top comment.
                listView.setSelection(response.body().getObjects().size());

                headerSpinner.setVisibility(View.INVISIBLE);

            }

            @Override
            public void handleInSuccess(Response<ListResponse<Comment>> response) {
                // The page may be asked for again
                headerSpinner.setVisibility(View.INVISIBLE);
                firstTime = true;
            }

            @Override
            public void handleFailure() {
                spinner.setVisibility(View.INVISIBLE);
                headerSpinner.setVisibility(View.INVISIBLE);
                firstTime = true;
            }
        });
    }

    private void populateCommentsList(List<Comment> listcomments) {
        commentsAdapter.addAll(listcomments);
    }

    private class CommentsAdapter extends ArrayAdapter<Comment> {

        /**
         * This is the same list object handed to ArrayAdapter, which changes it in place, so
         * comments.size() tracks the adapter's count.
         */
        final List<Comment> comments;

        public CommentsAdapter(Context context, List<Comment> comments) {
            super(context, 0, comments);
            this.comments = comments;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            Comment comment = getItem(position);

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_comment_list, parent, false);

            convertView = setCommentListItem(convertView, comment, position);

            convertView.setOnClickListener(null);

            return convertView;
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // ArrayAdapter's add, addAll and clear call notifyDataSetChanged by default, so any
            // change to the contents re-enables paging.
            firstTime = true;
        }

        @Override
        public Comment getItem(int position) {
            // Reverses the order: with 5 items, position 0 reads index 4 and position 4 reads
            // index 0, so the end of the backing list is drawn first.
            return super.getItem(super.getCount() - position - 1);
        }

        private View setCommentListItem(View convertView, Comment comment, int position) {

            // Populate the data into the template view using the data object
            CircleImageView profilePhotoView = convertView.findViewById(R.id.profilePhoto);

            // The photo is loaded only for a non-null, non-empty URL; otherwise the layout's own
            // image stays.
            if (comment.getUser().getPhotoIco() != null && !comment.getUser().getPhotoIco().equals(""))
                Picasso.with(getContext()).load(comment.getUser().getPhotoIco()).into(profilePhotoView);

            TextView nameView = convertView.findViewById(R.id.name);
            nameView.setText(comment.getUser().getName());

            TextView classView = convertView.findViewById(R.id.userClass);
            // The user's rank string is parsed as an int and used as an index into the rank titles
            // array. A non-numeric rank throws NumberFormatException, and an index outside the
            // array throws ArrayIndexOutOfBoundsException.
            classView.setText(BadgesHelper.getRanksTitlesArray(getContext())[Integer.parseInt(comment.getUser().getRank())]);

            TimeHelper timeHelper = new TimeHelper(CommentsActivity.this);

            String dateText = timeHelper.getMessageDate(comment.getCommentDate());

            TextView dateView = convertView.findViewById(R.id.date);
            dateView.setText(dateText);

            TextView messageView = convertView.findViewById(R.id.message);
            messageView.setText(comment.getText());

            // The last displayed row, which holds backing index 0, drops its divider and gets the
            // login_fields background; every other row shows the divider.
            if (position == comments.size() - 1) {

                LinearLayout lineBetweenLayouts = convertView.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.GONE);

                LinearLayout commentLayout = convertView.findViewById(R.id.commentLayout);
                commentLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.login_fields));

            } else {
                LinearLayout lineBetweenLayouts = convertView.findViewById(R.id.lineBetweenLayouts);
                lineBetweenLayouts.setVisibility(View.VISIBLE);
            }

            return convertView;
        }


    }

    private void onSendClickButton() {

        EditText writeMessageText = findViewById(R.id.writeMessage);

        send = findViewById(R.id.sendButton);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank messages are ignored. The field is cleared before the request completes,
                // and a failed post puts the text back.
                if (!writeMessageText.getText().toString().isEmpty()) {

                    String text = writeMessageText.getText().toString();

                    writeMessageText.setText("");

                    // A successful post reloads the first page through fetchComments rather than
                    // inserting the new comment locally.
                    commentsApi.postComment(CommentsActivity.this, Long.toString(tripId), text, new ResponseHandler<ListResponse<Comment>>() {
                        @Override
                        public void handleSuccess(Response<ListResponse<Comment>> response) {
                            fetchComments();
                        }

                        @Override
                        public void handleInSuccess(Response<ListResponse<Comment>> response) {
                            writeMessageText.setText(text);
                        }

                        @Override
                        public void handleFailure() {
                            writeMessageText.setText(text);
                            showNetworkError();
                        }
                    });


                }

            }
        });

    }

    private void checkMessage() {

        final TextView sendText = findViewById(R.id.sendText);

        final EditText writeMessageText = findViewById(R.id.writeMessage);
        writeMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // While the field is empty the send button is disabled and its label is grey. Any
                // text, even only spaces, enables it, and the click handler checks only for an
                // empty string.
                if (writeMessageText.getText().toString().isEmpty()) {

                    sendText.setTextColor(ContextCompat.getColor(CommentsActivity.this, R.color.softGray));

                    send.setEnabled(false);
                } else {

                    sendText.setTextColor(ContextCompat.getColor(CommentsActivity.this, R.color.colorPrimaryDark));

                    send.setEnabled(true);
                }

            }
        });

    }

    /**
     * Fills the shared empty-state views with the no-comments image and texts when the first page
     * comes back empty.
     */
    private void fillEmptyLayout() {
        ImageView image = findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_no_comment);
        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.empty_comments_title));
        TextView description = findViewById(R.id.description);
        description.setText(getResources().getString(R.string.empty_comments_subtitle));
    }

}
