/*
 * Declares the comment endpoints that CommentsApi calls. Relative paths resolve against the v1
 * base URL, while the @Url overload requests a next-page link as given.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.models.Comment;
import com.melvolor.autobud.models.ListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface CommentsApiInterface {

    @GET("comments/?format=json")
    Call<ListResponse<Comment>> getComments(@Query("trip_id")long tripId, @Query("limit")int limit);

    @GET
    Call<ListResponse<Comment>> getComments(@Url String url);

    @POST("comments/?format=json")
    Call<String> postComment(@Body CommentsApi.PostCommentBody postCommentBody);

}
