/*
 * Retrofit declarations for the feed: one builds the first-page query from a limit and a comments
 * flag, the other fetches any absolute page URL.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Social;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Interface for social Feed API
 */
public interface SocialFeedInterface {

    @GET("/get_feed/?format=json")
    Call<ListResponse<Social>> getSocialFeeds(@Query("limit") int limit, @Query("comments") boolean isComment);

    @GET
    Call<ListResponse<Social>> getSocialFeeds(@Url String url);

}
