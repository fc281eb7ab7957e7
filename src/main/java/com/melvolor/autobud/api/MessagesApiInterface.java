/*
 * Declares message requests whose URL the caller always supplies through @Url. The getMessages
 * overloads differ only in adding a limit, and the delete adds a snooze flag as a query parameter.
 */
package com.melvolor.autobud.api;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Message;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface MessagesApiInterface {

    @GET
    Call<ListResponse<Message>> getMessages(@Url String uri, @Query("limit")int limit);

    @GET
    Call<ListResponse<Message>> getMessages(@Url String uri);

    @DELETE
    Call<String> deleteMessage(@Url String uri, @Query("snooze")boolean snooze);

}
