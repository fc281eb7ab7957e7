/*
 * Wraps the message endpoints, enqueuing each call with a CustomCallback around the caller's
 * ResponseHandler. The interface is built on the v1 generator, but messages come from the v3 API
 * through an absolute URL that replaces the base URL. Later pages follow the next link of a
 * previous page, and deletes target a message's own URI.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Message;

import retrofit2.Call;

public class MessagesApi {

    private final MessagesApiInterface messagesApiInterface;
    private static MessagesApi api;

    private MessagesApi(Context context){
        messagesApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(MessagesApiInterface.class);
    }

    public static MessagesApi getInstance(Context context){
        if (api == null){
            api = new MessagesApi(context);
        }
        return api;
    }

    public void getMessagesV3(Context context, final ResponseHandler<ListResponse<Message>> responseHandler) {
        // The limit is added to the query string already in the URL, so the request ends in
        // message_type__in=0,1,2,3,4,5,6&limit=10.
        Call<ListResponse<Message>> call = messagesApiInterface.getMessages(DrivianRestApi.getApiBaseUrlV3() + "messages/?format=json&message_type__in=0,1,2,3,4,5,6", 10);
        call.enqueue(new CustomCallback<ListResponse<Message>>(context, responseHandler));
    }

    public void getNextMessages(Context context, final ListResponse<Message> messageListResponse, final ResponseHandler<ListResponse<Message>> responseHandler){
        Call<ListResponse<Message>> call = messagesApiInterface.getMessages(messageListResponse.getMeta().getNext());
        call.enqueue(new CustomCallback<ListResponse<Message>>(context, responseHandler));
    }

    public void deleteMessage(Context context, String uri, boolean snooze, final ResponseHandler<String> responseHandler){
        Call<String> call = messagesApiInterface.deleteMessage(uri, snooze);
        call.enqueue(new CustomCallback<String>(context, responseHandler));
    }

}
