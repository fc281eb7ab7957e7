/*
 * Builds a UsersApiInterface once in the constructor from a client made with the given token.
 * recoverPassword then wraps the new password in a RecoverPassBody and enqueues the call, so the
 * result reaches the ResponseHandler asynchronously through CustomCallback.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.User;

import retrofit2.Call;

/**
 * Sends a password-recovery request through its own client built from the given token, not
 * through the shared REST client.
 */
public class UsersApiRecoveryPassword {

    private final UsersApiInterface usersApiInterface;

    public UsersApiRecoveryPassword(String token) {
        usersApiInterface = new DrivianRecoverPasswordApi(token).getGenerator().create(UsersApiInterface.class);
    }

    public void recoverPassword(final Context context, String password, final ResponseHandler<User> responseHandler) {
        RecoverPassBody recoverPassBody = new RecoverPassBody();
        recoverPassBody.setPassword(password);

        Call<User> call = usersApiInterface.recoveryPasswordBody(recoverPassBody);
        // enqueue returns at once; the handler runs later, after recoverPassword has returned.
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public class RecoverPassBody {
        private String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
