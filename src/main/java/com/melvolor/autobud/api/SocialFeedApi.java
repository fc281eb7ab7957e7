/*
 * Loads the social feed page by page through a Retrofit SocialFeedInterface. The interface is
 * built once from DrivianRestApi's generator and kept in a static singleton. getSocial fetches the
 * first page, and getNextSocial follows the next-page link from an earlier response. Both enqueue
 * the call with CustomCallback, so results reach the caller's ResponseHandler asynchronously.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Social;

import retrofit2.Call;

public class SocialFeedApi {

    private static SocialFeedApi api;
    private final SocialFeedInterface socialFeedApiInterface;

    private SocialFeedApi(Context context) {
        socialFeedApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(SocialFeedInterface.class);

    }

    /**
     * The context passed on the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static SocialFeedApi getInstance(Context context) {
        if (api == null) {
            api = new SocialFeedApi(context);
        }
        return api;
    }

    public void getSocial(Context context, ResponseHandler<ListResponse<Social>> responseHandler) {
        // The first page asks for 10 items, with the comments flag sent as false.
        Call<ListResponse<Social>> feedResponseCall = socialFeedApiInterface.getSocialFeeds(10, false);
        feedResponseCall.enqueue(new CustomCallback<ListResponse<Social>>(context, responseHandler));
    }

    public void getNextSocial(Context context, ListResponse<Social> socialListResponse, ResponseHandler<ListResponse<Social>> responseHandler) {
        // The meta's next value is sent as an absolute URL, so paging continues from exactly where
        // the previous response points.
        Call<ListResponse<Social>> feedResponseCall = socialFeedApiInterface.getSocialFeeds(socialListResponse.getMeta().getNext());
        feedResponseCall.enqueue(new CustomCallback<ListResponse<Social>>(context, responseHandler));
    }

}
