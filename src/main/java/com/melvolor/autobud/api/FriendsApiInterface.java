package com.melvolor.autobud.api;

import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface FriendsApiInterface {

    @GET("profiles/?status=2&format=json") //only amigos
    Call<ListResponse<Friend>> getFriendsFollowing();

    @GET("profiles/?status=0&format=json") //solicitudes pendientes
    Call<ListResponse<Friend>> getFriendsRequests();

    @PATCH("relationships/{id}/?format=json")
    Call<Friend.Relationship> changeStatus(@Path("id")int id, @Body FriendsApi.ChangeStatusBody changeStatusBody);

    @POST("relationships/?format=json")
    Call<Friend.Relationship> postRelationship(@Body FriendsApi.PostRelationshipBody postRelationship);

    /**
     * The resource URI's own leading slash makes this path absolute from the host, so api/v1/ is
     * not prepended. Its slashes are kept as they are because encoded is set.
     */
    @GET("{resource_uri}likes/")
    Call<ListResponse<Friend>> getLikeProfiles(@Path(value = "resource_uri", encoded = true) String resource_uri, @Query("limit") int limit);

    /**
     * Serves any Friend list page. An absolute URL replaces the base URL.
     */
    @GET
    Call<ListResponse<Friend>> getProfiles(@Url String uri);

    @GET("profiles/?format=json")
    Call<ListResponse<Friend>> getProfiles(@Query("search")String search, @Query("limit") int limit);

    @GET("profiles/{id}/")
    Call<Friend> getFriend(@Path("id")int id);
}
