/*
 * Adapts Retrofit's callback to the app's ResponseHandler, turning each outcome into at most one
 * handler call plus some side effects that depend on the context. A 2xx response goes to
 * handleSuccess. Other status codes go to handleInSuccess, after a 401 logs the user out from
 * certain screens or a 500 shows a server error on GlobalInformationActivity. Transport failures
 * go to handleFailure unless the context is one whose failures are ignored or shown as a warning.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.activities.BadgesActivity;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.activities.LoginActivity;
import com.melvolor.autobud.activities.MyGarageActivity;
import com.melvolor.autobud.activities.PasswordRecoveryActivity;
import com.melvolor.autobud.activities.SettingsActivity;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.services.SendTripService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomCallback<T> implements Callback<T> {

    private final ResponseHandler<T> responseHandler;
    /**
     * Usually the calling Activity or Service. Its runtime type picks the side effects, so passing
     * an application context turns them all off.
     */
    private final Context context;

    public CustomCallback(Context context, ResponseHandler<T> responseHandler){
        this.responseHandler = responseHandler;
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()){
            responseHandler.handleSuccess(response);
        } else {
            if (response.code() == 401){
                if (context instanceof MyGarageActivity || context instanceof LoginActivity || context instanceof PasswordRecoveryActivity)
                    UserHelper.logoutUser(context);

            } else if (response.code() == 500 && context instanceof GlobalInformationActivity) {

                ((GlobalInformationActivity) context).showServerError();
            }

            // Runs for every non-2xx code, including after the logout or server-error handling
            // above.
            responseHandler.handleInSuccess(response);

        }
    }

    /**
     * When the context is a GlobalInformationActivity with its warning flag set, the warning is
     * shown instead of calling handleFailure.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        t.printStackTrace();
        // Failures from these contexts are silently ignored
        if (context instanceof SettingsActivity) {

        } else if (context instanceof BadgesActivity) {
        } else if (context instanceof SendTripService) {
            //do nothing
        } else if (context instanceof GlobalInformationActivity && ((GlobalInformationActivity) context).getWarningError()) {
            ((GlobalInformationActivity) context).showWarningError();
        } else {
            responseHandler.handleFailure();
        }
    }

}
