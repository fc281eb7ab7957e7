/*
 * Wraps the comment endpoints. Each method builds a Retrofit call from the shared interface and
 * enqueues it with a CustomCallback, which passes the outcome to the caller's ResponseHandler. The
 * interface is created once, from a DrivianRestApi generator, and reused by the lazily created
 * single instance. Paging takes two steps: getComments fetches the first ten comments of a trip,
 * and getNextComments follows the next link held in the meta of the list it is given.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.Comment;
import com.melvolor.autobud.models.ListResponse;

import retrofit2.Call;

public class CommentsApi {

    private final CommentsApiInterface commentsApiInterface;
    /**
     * Set on the first getInstance call, so the context passed to later calls is ignored.
     */
    private static CommentsApi api;

    private CommentsApi(Context context){
        commentsApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(CommentsApiInterface.class);
    }

    public static CommentsApi getInstance(Context context){
        if (api == null){
            api = new CommentsApi(context);
        }
        return api;
    }

    public void getComments(Context context, long tripId, final ResponseHandler<ListResponse<Comment>> responseHandler){
        Call<ListResponse<Comment>> call = commentsApiInterface.getComments(tripId, 10);
        call.enqueue(new CustomCallback<ListResponse<Comment>>(context, responseHandler));
    }

    public void getNextComments(Context context, ListResponse<Comment> commentListResponse, final ResponseHandler<ListResponse<Comment>> responseHandler){
        // The meta's next link is used as the whole request URL. Passing an older page fetches the
        // page after that one again.
        Call<ListResponse<Comment>> call = commentsApiInterface.getComments(commentListResponse.getMeta().getNext());
        call.enqueue(new CustomCallback<ListResponse<Comment>>(context, responseHandler));
    }

    /**
     * Posts a comment
     * @param tripId the trip that the comment belongs to.
     * @param text the comment's text
     */
    public void postComment(Context context, String tripId, String text, final ResponseHandler responseHandler){
        // Gson writes this in snake_case, e.g. text "hi" and tripId "7" become
        // {"text":"hi","trip_id":"7"}.
        PostCommentBody body = new PostCommentBody();
        body.setText(text);
        body.setTripId(tripId);
        Call<String> call = commentsApiInterface.postComment(body);
        call.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public class PostCommentBody {
        private String text;
        private String tripId;

        public void setText(String text) {
            this.text = text;
        }

        public void setTripId(String tripId) {
            this.tripId = tripId;
        }
    }
}
