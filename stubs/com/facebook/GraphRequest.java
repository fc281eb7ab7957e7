// Stand-in for the Facebook SDK's GraphRequest: answers "me" for the token's user on the main
// looper, with the "id" and, when asked in "fields", "picture" (the user's picture URL).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers from the token in memory, with no network call and the HTTP method ignored, unlike the
 * Facebook SDK, which sends the request to the Graph API.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        // Other paths give a null JSON object without an error.
        if (accessToken == null || !"me".equals(graphPath)) {
            return null;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            String fields = parameters.getString("fields", "");
            Matcher picture = Pattern.compile("picture(?:\\.type\\((\\w+)\\))?").matcher(fields);
            if (picture.find()) {
                String type = picture.group(1) != null ? picture.group(1) : "small";
                JSONObject data = new JSONObject();
                data.put("url", "https://graph.facebook.com/" + accessToken.getUserId() + "/picture?type=" + type);
                data.put("is_silhouette", true);
                me.put("picture", new JSONObject().put("data", data));
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }
}
