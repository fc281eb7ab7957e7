package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.PostFacebookUserResponse;
import com.melvolor.autobud.models.User;

import java.util.Arrays;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Entry after the onboarding. A signed-in user (stored access token and stored user) goes straight
 * to MainActivity; anyone else gets the welcome with log in, sign up and Facebook log-in. Opened
 * with the "password" extra set, it shows the password-changed notice.
 */
public class StartActivity extends GlobalInformationActivity {

    private CallbackManager callbackManager;
    private ProgressDialog progress;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences loginInformation = getSharedPreferences("loginInformation", MODE_PRIVATE);
        if (loginInformation.getString("accessToken", "").length() != 0 && UserHelper.getUser(this) != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_start);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        callbackManager = CallbackManager.Factory.create();

        if (null != getIntent().getExtras() && getIntent().getExtras().getBoolean("password")) {
            showError(2, getResources().getString(R.string.start_password_changed_title), getResources().getString(R.string.start_password_changed_message));
        }

        onClickLoginButton();
        onClickSignUpButton();
        onClickFacebookButton();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void onClickLoginButton() {
        LinearLayout loginButton = (LinearLayout) findViewById(R.id.startLoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, LoginActivity.class));
            }
        });
    }

    private void onClickSignUpButton() {
        LinearLayout signUpButton = (LinearLayout) findViewById(R.id.startSignUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, SignUpActivity.class));
            }
        });
    }

    private void onClickFacebookButton() {
        // The log-in result comes back through onActivityResult and the callback manager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                postFacebook(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                showServerError();
            }
        });

        LinearLayout facebookButton = (LinearLayout) findViewById(R.id.startFacebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("facebook_login", null);
                LoginManager.getInstance().logInWithReadPermissions(StartActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    /**
     * Trades the Facebook token for an app token, then fetches and stores the user the way
     * LoginActivity does after an e-mail login.
     */
    private void postFacebook(String facebookAccessToken, String facebookUserId) {
        progress = ProgressDialog.show(StartActivity.this, getResources().getString(R.string.loading_title),
                getResources().getString(R.string.loading_description_login));

        UsersApi.getInstance(StartActivity.this).postFacebook(
                StartActivity.this, facebookAccessToken, facebookUserId, new ResponseHandler<PostFacebookUserResponse>() {

                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public void handleSuccess(Response<PostFacebookUserResponse> response) {

                        SharedPreferences idPreferences = getSharedPreferences("loginInformation", MODE_PRIVATE);
                        SharedPreferences.Editor editor = idPreferences.edit();
                        editor.clear();
                        editor.putString("accessToken", response.body().getAccessToken());
                        editor.commit();

                        UsersApi.getInstance(StartActivity.this).getUser(
                                StartActivity.this, new ResponseHandler<User>() {

                                    @Override
                                    public void handleSuccess(Response<User> response) {
                                        User user = response.body();
                                        Crashlytics.setUserEmail(user.getEmail());
                                        mFirebaseAnalytics.logEvent("login_success", null);
                                        UserHelper.saveUserOnSharedPreferences(StartActivity.this, user);
                                        Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void handleInSuccess(Response<User> response) {
                                        progress.dismiss();
                                    }

                                    @Override
                                    public void handleFailure() {
                                        mFirebaseAnalytics.logEvent("login_failed", null);
                                        progress.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void handleInSuccess(Response<PostFacebookUserResponse> response) {
                        progress.dismiss();
                        if (response.code() == 502) {
                            showServerError();
                        } else {
                            showError(0, getResources().getString(R.string.login_request_error_message_title), getResources().getString(R.string.login_request_error_message_subtitle));
                        }
                    }

                    @Override
                    public void handleFailure() {
                        mFirebaseAnalytics.logEvent("login_failed", null);
                        progress.dismiss();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
