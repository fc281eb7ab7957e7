/*
 * Wraps the friend, relationship and profile endpoints; each method enqueues one call whose
 * outcome CustomCallback passes to the caller's ResponseHandler. The service interface comes from
 * a DrivianRestApi generator, so requests carry the stored access token, and it is created once by
 * the lazily built single instance. Search and like lists fetch ten items at a time, and the
 * getNext methods follow the next link in a previous page's meta. Request bodies are nested
 * classes that Gson writes in snake_case.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.ListResponse;

import retrofit2.Call;

public class FriendsApi {

    private final FriendsApiInterface friendsApiInterface;
    /**
     * Set on the first getInstance call, so the context passed to later calls is ignored.
     */
    private static FriendsApi api;

    private FriendsApi(Context context){
        friendsApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(FriendsApiInterface.class);
    }

    public static FriendsApi getInstance(Context context){
        if (api == null){
            api = new FriendsApi(context);
        }
        return api;
    }

    public void getFriendsFollowing(Context context, final ResponseHandler<ListResponse<Friend>> responseHandler){
        Call<ListResponse<Friend>> call = friendsApiInterface.getFriendsFollowing();
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    public void getFriendsRequests(Context context, final ResponseHandler<ListResponse<Friend>> responseHandler){
        Call<ListResponse<Friend>> call = friendsApiInterface.getFriendsRequests();
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    /**
     * id goes into the PATCH path. The copy set on the body is dropped by DrivianRestApi's rule
     * for id fields, so the JSON holds only the status.
     */
    public void changeStatus(Context context, int id, int status, final ResponseHandler<Friend.Relationship> responseHandler){
        ChangeStatusBody body = new ChangeStatusBody();
        body.setId(id);
        body.setStatus(status);
        Call<Friend.Relationship> call = friendsApiInterface.changeStatus(id, body);
        call.enqueue(new CustomCallback<Friend.Relationship>(context, responseHandler));
    }

    public void postRelationship(Context context, int id, final ResponseHandler<Friend.Relationship> responseHandler){
        PostRelationshipBody postRelationship = new PostRelationshipBody();
        // Written as {"invitee_id": id}.
        postRelationship.setInviteeId(id);
        Call<Friend.Relationship> call = friendsApiInterface.postRelationship(postRelationship);
        call.enqueue(new CustomCallback<Friend.Relationship>(context, responseHandler));
    }

    public void getLikeProfiles(Context context, String tripId, final ResponseHandler<ListResponse<Friend>> responseHandler){
        // tripId is inserted unencoded as the path prefix before likes/, so a value /x/7/ requests
        // /x/7/likes/?limit=10.
        Call<ListResponse<Friend>> call = friendsApiInterface.getLikeProfiles(tripId, 10);
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    public void getNextLikeProfiles(Context context, final ListResponse<Friend> friendListResponse, final ResponseHandler<ListResponse<Friend>> responseHandler){
        // Uses the generic @Url profiles call, which takes the next link whole, so it works for
        // like lists as well.
        Call<ListResponse<Friend>> call = friendsApiInterface.getProfiles(friendListResponse.getMeta().getNext());
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    public void getProfiles(Context context, String filter, final ResponseHandler<ListResponse<Friend>> responseHandler){
        // filter is sent as the search query parameter.
        Call<ListResponse<Friend>> call = friendsApiInterface.getProfiles(filter, 10);
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    public void getNextProfiles(Context context, final ListResponse<Friend> friendListResponse, final ResponseHandler<ListResponse<Friend>> responseHandler){
        Call<ListResponse<Friend>> call = friendsApiInterface.getProfiles(friendListResponse.getMeta().getNext());
        call.enqueue(new CustomCallback<ListResponse<Friend>>(context, responseHandler));
    }

    public void getFriend(Context context, int id, final ResponseHandler<Friend> responseHandler){
        Call<Friend> call = friendsApiInterface.getFriend(id);
        call.enqueue(new CustomCallback<Friend>(context, responseHandler));
    }

    public class ChangeStatusBody{
        /**
         * Named id, so DrivianRestApi's Gson never writes it.
         */
        private int id;
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public class PostRelationshipBody {
        private int inviteeId;

        public void setInviteeId(int inviteeId) {
            this.inviteeId = inviteeId;
        }
    }

}
