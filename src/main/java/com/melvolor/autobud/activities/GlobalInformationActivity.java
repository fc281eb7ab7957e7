/*
 * Base activity that other screens extend to get inline error or warning banners, a Wi-Fi settings
 * dialog, and badge or rank pop-ups. While an activity is resumed, it listens for the app's
 * notification-refresh and Wi-Fi broadcasts, restricted to senders holding the app's broadcast
 * permission, and it stops listening on pause. When the application reports a return from
 * background, it fetches the user from the server, compares that user with the locally stored one
 * to show badges, and rebroadcasts the fetched user so other listeners refresh. Every banner
 * method hands a view, a type code and two strings to GlobalInformationHelper.
 */
package com.melvolor.autobud.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvolor.autobud.Manifest;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.application.MyApplication;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.GlobalInformationHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

import retrofit2.Response;

public class GlobalInformationActivity extends AppCompatActivity {

    /**
     * Type code for error banners, passed to the helper unchanged; WARNING below is the other
     * code, with value 1.
     */
    private static final int ERROR = 0;
    /**
     * Stored by setWarningError and returned by getWarningError; no other method in this class
     * touches it.
     */
    private boolean warningError = false;

    public static final int WARNING = 1;
    /**
     * When false, the receiver ignores REFRESH_NOTIFICATIONS broadcasts entirely. Subclasses
     * switch it through setShowBadges, and it has no effect on the foreground refresh in
     * applicationWillEnterForeground.
     */
    private boolean showBadges = true;

    /**
     * The user as just returned by the server, compared against the locally stored copy in the
     * field below.
     */
    private User receivedUser;
    private User user;

    /**
     * Codes handed to BadgesHelper to tell a badge pop-up from a rank pop-up.
     */
    private final int BADGE = 0;
    private final int RANK = 1;

    /**
     * Keeps the last Wi-Fi dialog so that getDialogWifi can skip building a second one while this
     * one is still on screen.
     */
    private AlertDialog myAlertDialog;

    /**
     * A new receiver is created on every resume and unregistered on every pause. The two calls
     * must stay paired, because unregistering a receiver that was never registered throws.
     */
    private Receiver receiver;

    @Override
    protected void onResume() {
        super.onResume();

        // Onboarding and start screens are left out of the application's resume tracking; the
        // matching check in onPause keeps setOnResume and setOnPause balanced.
        if (getClass() != OnBoardingActivity.class && getClass() != StartActivity.class) {
            ((MyApplication) getApplication()).setOnResume();
        }

        // Because the receiver is registered with Manifest.permission.BROADCAST, only senders
        // holding that permission can reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.REFRESH_NOTIFICATIONS");
        intentFilter.addAction("com.sentilant.autobud.WIFI");

        receiver = new Receiver();
        registerReceiver(receiver, intentFilter, Manifest.permission.BROADCAST, null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume, so the application has already had setOnResume by the
        // time getFromBackground is read. Login and sign-up are skipped here as well as the two
        // screens excluded from tracking.
        if (((MyApplication) getApplication()).getFromBackground()) {

            if (getClass() != OnBoardingActivity.class && getClass() != StartActivity.class &&
                    getClass() != LoginActivity.class && getClass() != SignUpActivity.class) {

                applicationWillEnterForeground();

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is unregistered before the pause bookkeeping, mirroring the registration
        // done in onResume.
        unregisterReceiver(receiver);
        if (getClass() != OnBoardingActivity.class && getClass() != StartActivity.class) {
            ((MyApplication) getApplication()).setOnPause();
        }
    }

    /**
     * Asks the server for the current user. On success it shows any badge difference against the
     * stored user, then broadcasts REFRESH_BADGES carrying the fetched user as Gson JSON.
     * Unsuccessful responses and failures are ignored.
     */
    private void applicationWillEnterForeground() {

        UsersApi.getInstance(this).getUser(
                this, new ResponseHandler<User>() {

                    @Override
                    public void handleSuccess(Response<User> response) {
                        receivedUser = response.body();
                        user = UserHelper.getUser(GlobalInformationActivity.this);

                        // An IllegalStateException thrown while showing the badge is caught, so
                        // the REFRESH_BADGES broadcast below is still sent.
                        try {
                            BadgesHelper.showBadges(GlobalInformationActivity.this, user, receivedUser, BADGE);
                        } catch (IllegalStateException e) {

                        }

                        Intent intentRank = new Intent("com.sentilant.autobud.REFRESH_BADGES");
                        intentRank.putExtra("user", SerializationHelper.getGsonBuilder().toJson(receivedUser));
                        sendBroadcast(intentRank, Manifest.permission.BROADCAST);
                    }

                    @Override
                    public void handleInSuccess(Response<User> response) {
                    }

                    @Override
                    public void handleFailure() {
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Any exception thrown while building the banner is swallowed, so a failure leaves the screen
     * as it was. The other show methods let exceptions propagate.
     */
    public void showError(final int type, final String errorTitle, final String errorDescription) {
        try {
            GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
            globalInformationHelper.showGlobalInformation(findViewById(R.id.globalInformationLayout), this, type, errorTitle, errorDescription);
        } catch (Exception e) {

        }
    }

    public void showNetworkError() {

        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(findViewById(R.id.globalInformationLayout), this, ERROR, getResources().getString(R.string.network_error_title), getResources().getString(R.string.network_error_description));
    }

    public void showWarningError() {

        // Calls the id-based overload with the network error strings, so the result matches
        // showNetworkError except that the type is WARNING instead of ERROR.
        showWarningError(R.string.network_error_title, R.string.network_error_description);
    }

    public void showErrorMessage(int titleId, int descriptionId) {
        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(findViewById(R.id.globalInformationLayout), this, ERROR,
                getResources().getString(titleId),
                getResources().getString(descriptionId));
    }

    public void showWarningError(int titleId, int descriptionId) {
        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(findViewById(R.id.globalInformationLayout), this, WARNING,
                getResources().getString(titleId),
                getResources().getString(descriptionId));
    }

    public void showServerError() {
        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(findViewById(R.id.globalInformationLayout), this, ERROR, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_description));
    }

    /**
     * Fragment variant: the banner container is looked up inside the given view, and the helper
     * gets the given context instead of this activity.
     */
    public void showErrorFragment(View view, Context context, final int type, final String errorTitle, final String errorDescription) {
        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(view.findViewById(R.id.globalInformationLayout), context, type, errorTitle, errorDescription);
    }

    public void showNetworkErrorFragment(View view, Context context) {
        GlobalInformationHelper globalInformationHelper = new GlobalInformationHelper();
        globalInformationHelper.showGlobalInformation(view.findViewById(R.id.globalInformationLayout), context, ERROR, context.getResources().getString(R.string.network_error_title), context.getResources().getString(R.string.network_error_description));
    }

    public void setWarningError(boolean bool) {
        warningError = bool;
    }

    public boolean getWarningError() {
        return warningError;
    }

    public void setShowBadges(boolean bool) {
        showBadges = bool;
    }

    public void getDialogWifi(final Context context) {
        // Shows a dialog pointing to the Wi-Fi settings, unless one is already showing
        if (null != myAlertDialog && myAlertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(context.getResources().getString(R.string.wifi_off_alert_title));
        builder.setMessage(context.getResources().getString(R.string.wifi_off_alert_description));
        builder.setPositiveButton(context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system Wi-Fi settings through the context the dialog was built with.
                Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                context.startActivity(myIntent);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.ok), null);
        myAlertDialog = builder.create();
        // Because it is not cancelable, back presses and outside touches leave it open; it closes
        // through one of its two buttons.
        myAlertDialog.setCancelable(false);
        myAlertDialog.show();
    }

    /**
     * An inner class, so it can read showBadges and call the activity's pop-up and dialog methods.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sentilant.autobud.REFRESH_NOTIFICATIONS":
                    if (showBadges) {

                        User user = UserHelper.getUser(context);

                        // Only NEW_BADGE and NEW_RANK are handled; any other key falls through and
                        // does nothing.
                        String key = intent.getStringExtra("key");

                        if (key.equals("NEW_BADGE")) {

                            // The user extra holds Gson JSON of the updated user. Its badges are
                            // compared with the stored user, which this branch does not overwrite.
                            User receivedUser = SerializationHelper.getGsonBuilder().fromJson(intent.getStringExtra("user"), User.class);

                            BadgesHelper.showBadges(GlobalInformationActivity.this, user, receivedUser, BADGE);

                            Intent intentRank = new Intent("com.sentilant.autobud.REFRESH_BADGES");
                            intentRank.putExtra("user", SerializationHelper.getGsonBuilder().toJson(receivedUser));
                            sendBroadcast(intentRank, Manifest.permission.BROADCAST);

                        } else if (key.equals("NEW_RANK")) {

                            User receivedUser = SerializationHelper.getGsonBuilder().fromJson(intent.getStringExtra("user"), User.class);

                            String oldRank = user.getRank();

                            String newRank = receivedUser.getRank();

                            // The pop-up, the save and the REFRESH_RANK broadcast happen only when
                            // the rank string changed. For example, a stored rank equal to the
                            // received rank leaves preferences untouched.
                            if (!oldRank.equals(newRank)) {
                                BadgesHelper.showRank(GlobalInformationActivity.this, newRank, RANK);

                                // Unlike the badge branch, this branch saves the received user, so
                                // the next NEW_RANK comparison starts from the new rank.
                                UserHelper.saveUserOnSharedPreferences(context, receivedUser);

                                Intent intentRank = new Intent("com.sentilant.autobud.REFRESH_RANK");
                                intentRank.putExtra("user", SerializationHelper.getGsonBuilder().toJson(receivedUser));
                                sendBroadcast(intentRank, Manifest.permission.BROADCAST);
                            }
                        }
                    }
                    break;

                case "com.sentilant.autobud.WIFI":

                    // Uses the receiver's context; the guard inside getDialogWifi stops repeated
                    // broadcasts from stacking dialogs.
                    getDialogWifi(context);

                    break;
            }


        }
    }
}
