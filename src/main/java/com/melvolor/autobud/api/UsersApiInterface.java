/*
 * Retrofit declarations for the user endpoints. Relative paths such as users/me/ resolve under the
 * base URL's path, while paths starting with "/" resolve from the host root and drop that path.
 * Edits to the current user are PATCH requests to users/me/ that differ only in their body type.
 * Login is form-encoded, and the photo upload is multipart.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.models.LoginResponse;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.PostFacebookUserResponse;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.UserMetricsResponse;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Interface for online info user API
 */
public interface UsersApiInterface {

    /**
     * The device id and time zone travel as query parameters on the current-user read.
     */
    @GET("users/me/?format=json")
    Call<User> getUser(@Query("device_id") String device_id, @Query("timezone") String timezone);

    /**
     * The field names follow the OAuth 2 password grant, posted to the token endpoint from the
     * host root.
     */
    @FormUrlEncoded
    @POST("/o/token/?format=json")
    Call<LoginResponse> postLogin(@Field("username") String username,
                                                      @Field("password") String password,
                                                      @Field("client_id") String client_id,
                                                      @Field("client_secret") String client_secret,
                                                      @Field("grant_type") String grant_type);

    @POST("/new/?format=json")
    Call<String> postUser(@Body UsersApi.PostUserBody body);

    @POST("/facebook/?format=json")
    Call<PostFacebookUserResponse> postFacebook(@Body UsersApi.PostFacebookUserBody body);

    @POST("/edit_preferences/?format=json")
    Call<PostEditUserResponse> editUserSettings(@Body UsersApi.PostEditUserBody body);

    /**
     * editUserToken, editUserBadges, updateUser and updateUserPurchase all PATCH users/me/, each
     * with its own body type.
     */
    @PATCH("users/me/")
    Call<String> editUserToken(@Body HashMap<String, String> body);

    @PATCH("users/me/")
    Call<String> editUserBadges(@Body HashMap<String, Integer> body);

    /**
     * The analysis view, slice and drill are fixed in the path; only the start date of the seven
     * days varies.
     */
    @GET("/api/v1/user_analytics/{id}/?analysis_view=slice&slice=TIME&drill=DAY&format=json")
    Call<UserMetricsResponse> getWeekData(@Path("id") long id, @Query("last_seven_days_from") String lastSevenDaysFrom);

    /**
     * The month bounds are query parameters, and the response body is taken as a plain String.
     */
    @GET("/api/v1/user_analytics/{id}/?analysis_view=month_progress")
    Call<String> getMonthData(@Path("id") long id, @Query("month_min") String month_min, @Query("month_max") String month_max);

    /**
     * Takes the badge's full URL, which replaces the base URL.
     */
    @PATCH
    Call<String> patchBadge(@Url String badgeUrl, @Body UsersApi.PatchBadge patchBadge);

    @Multipart
    @POST("users/me/photo/")
    Call<User> uploadPhoto(@Part("file\"; filename=\"pp.png\" ") RequestBody file);

    @DELETE("users/me/photo/")
    Call<User> deletePhoto();

    @PATCH("users/me/")
    Call<String> updateUser(@Body UsersApi.EditUserBody editUserBody);

    @PATCH("users/me/")
    Call<String> updateUserPurchase(@Body UsersApi.EditUserPurchaseBody editUserPurchaseBody);

    @DELETE("users/me/")
    Call<String> deleteUser();

    /**
     * Password recovery is a DELETE with the login and country code as query parameters, and it
     * returns a User.
     */
    @DELETE("users/me/password/")
    Call<User> recoveryPassword(@Query("login") String login, @Query("country_code") String country_code);

    @PATCH("users/me/password/")
    Call<User> recoveryPasswordBody(@Body UsersApiRecoveryPassword.RecoverPassBody body);
}
