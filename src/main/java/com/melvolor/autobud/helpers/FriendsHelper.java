/*
 * Maps a numeric friendship status (0 to 4) to the look of its action button and to the status
 * that pressing it leads to. getFriendStatusConfigurations builds a StatusConfiguration holding
 * the button label, background drawable and text colour, all taken from app resources.
 * getNewStatus returns the status to move to. Both switches use the same five constants, so a new
 * status has to be added to both.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.melvolor.autobud.R;
import com.melvolor.autobud.models.StatusConfiguration;

public class FriendsHelper {
    /**
     * getNewStatus returns these codes as raw literals, so changing a value here also means
     * changing the matching numbers there.
     */
    private static final int HAVE_REQUESTS = 0;
    public static final int REQUEST_IGNORED = 1;
    public static final int FRIEND = 2;
    private static final int NOT_FRIEND = 3;
    private static final int MADE_REQUEST = 4;

    // GET THE STATUS COFIGURATIONS
    public static StatusConfiguration getFriendStatusConfigurations(int status, Context context){
        // A status outside 0 to 4 matches no case, so the object comes back without any of the
        // three setters having been called here.
        StatusConfiguration statusConfiguration = new StatusConfiguration();
        switch (status) {
            case HAVE_REQUESTS:
                statusConfiguration.setButtonName(context.getResources().getString(R.string.accept_button_title));
                statusConfiguration.setDrawable(ContextCompat.getDrawable(context, R.drawable.green_button));
                statusConfiguration.setColor(ContextCompat.getColor(context, android.R.color.white));
                break;

            // REQUEST_IGNORED and NOT_FRIEND share the follow label and grey text but use
            // different background drawables.
            case REQUEST_IGNORED:
                statusConfiguration.setButtonName(context.getResources().getString(R.string.follow_button_title));
                statusConfiguration.setDrawable(ContextCompat.getDrawable(context, R.drawable.ignore_button));
                statusConfiguration.setColor(ContextCompat.getColor(context, R.color.greyDateItem));
                break;

            case FRIEND:
                statusConfiguration.setButtonName(context.getResources().getString(R.string.unfollow_button_title));
                statusConfiguration.setDrawable(ContextCompat.getDrawable(context, R.drawable.ignore_button));
                statusConfiguration.setColor(ContextCompat.getColor(context, R.color.greyDateItem));
                break;

            case NOT_FRIEND:
                statusConfiguration.setButtonName(context.getResources().getString(R.string.follow_button_title));
                statusConfiguration.setDrawable(ContextCompat.getDrawable(context, R.drawable.follow_button));
                statusConfiguration.setColor(ContextCompat.getColor(context, R.color.greyDateItem));
                break;

            case MADE_REQUEST:
                statusConfiguration.setButtonName(context.getResources().getString(R.string.cancel_request_button_title));
                statusConfiguration.setDrawable(ContextCompat.getDrawable(context, R.drawable.cancel_button));
                statusConfiguration.setColor(ContextCompat.getColor(context, R.color.red));
                break;
        }

        return statusConfiguration;
    }

    // GET THE NEW STATUS
    public static int getNewStatus(int friendStatus){
        // Stays -1 for any status outside 0 to 4.
        int newStatus = -1;

        // Traced transitions: 0 and 1 go to 2 (FRIEND), 2 and 4 go to 3 (NOT_FRIEND), and 3 goes
        // to 0 (HAVE_REQUESTS).
        switch (friendStatus) {
            case HAVE_REQUESTS:
                newStatus = 2;
                break;

            case REQUEST_IGNORED:
                newStatus = 2;
                break;

            case FRIEND:
                newStatus = 3;
                break;

            case NOT_FRIEND:
                newStatus = 0;
                break;

            case MADE_REQUEST:
                newStatus = 3;
                break;
        }

        return newStatus;
    }
}
