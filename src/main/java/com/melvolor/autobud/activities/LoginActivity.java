/*
 * Email-and-password login screen built on the shared banner activity. The login button starts
 * disabled and is enabled when the email matches the platform email pattern and the password is
 * non-empty. That state is re-evaluated when the email field loses focus and after every password
 * edit. Pressing the button posts the credentials, stores the returned access and refresh tokens,
 * fetches the user, saves it and opens MainActivity. Error responses show a server or login
 * banner, and two views open the email-based recovery screen.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.LoginResponse;
import com.melvolor.autobud.models.User;

import java.util.regex.Pattern;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends GlobalInformationActivity {

    /**
     * Platform email pattern, used with matches(), so the whole input must fit it, not just part
     * of it.
     */
    private final Pattern pattern = Patterns.EMAIL_ADDRESS;
    private TextView warningEmail;
    private FrameLayout warningEmailImage;
    private TextView loginText;
    private LinearLayout loginButton;
    /**
     * Shown when the button is pressed. Every callback path below, including the nested user
     * request, ends by dismissing it.
     */
    private ProgressDialog progress;
    private EditText email;
    private EditText pass;

    private FirebaseAnalytics mFirebaseAnalytics;


    //Set content view [activity_login] and checks for field validity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras is null when the screen is launched without extras, hence the check. A true
        // password extra shows the recovery-success banner with type code 2.
        if (null != getIntent().getExtras() && getIntent().getExtras().getBoolean("password")) {
            showError(2, getResources().getString(R.string.recover_password_success_message_title), getResources().getString(R.string.recover_password_success_message));
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The fields the listeners rely on (loginButton, loginText, pass) are all assigned inside
        // these calls, before any focus or text event can fire.
        onClickLoginButton();

        checkEmail();

        checkPass();

        onClickPasswordRecovery();
    }

    //Wraps the base context so the Calligraphy fonts are applied
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * The email is validated when its field loses focus, not while typing. An invalid address
     * shows the warning text and icon and disables the button. A valid one hides them and enables
     * the button only if the password is non-empty.
     */
    private void checkEmail() {
        email = (EditText) findViewById(R.id.email);
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    warningEmail = (TextView) findViewById(R.id.warning_email);
                    warningEmailImage = (FrameLayout) findViewById(R.id.warning_email_image);
                    // code to execute when EditText loses focus
                    if (!isValidEmail(email.getText().toString())) {
                        warningEmail.setVisibility(View.VISIBLE);
                        warningEmailImage.setVisibility(View.VISIBLE);
                        loginButton.setEnabled(false);
                        loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_fields_hint_grey));
                    } else {
                        // INVISIBLE rather than GONE keeps the warnings' space, so the form does
                        // not shift when they hide.
                        warningEmail.setVisibility(View.INVISIBLE);
                        warningEmailImage.setVisibility(View.INVISIBLE);
                        if (!pass.getText().toString().isEmpty()) {
                            loginButton.setEnabled(true);
                            loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.darkGray));
                        } else {
                            loginButton.setEnabled(false);
                            loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_fields_hint_grey));
                        }
                    }
                }
            }
        });
    }


    private void checkPass() {
        pass = (EditText) findViewById(R.id.password);
        pass.addTextChangedListener(new TextWatcher() {

            // Runs after every password edit. An empty password disables the button; otherwise the
            // current email text is re-checked. This means an invalid email typed without leaving
            // its field still keeps the button disabled.
            public void afterTextChanged(Editable s) {
                if (pass.getText().toString().isEmpty()) {
                    loginButton.setEnabled(false);
                    loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_fields_hint_grey));
                } else {
                    if (isValidEmail(email.getText().toString())) {
                        loginButton.setEnabled(true);
                        loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.darkGray));
                    } else {
                        loginButton.setEnabled(false);
                        loginText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_fields_hint_grey));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    private boolean isValidEmail(String email) {
        return pattern.matcher(email).matches();
    }

    private void onClickLoginButton() {

        loginText = (TextView) findViewById(R.id.loginTextButton);
        loginButton = (LinearLayout) findViewById(R.id.loginButton);
        // Disabled from the start, so an untouched form cannot submit until the field rules enable
        // the button.
        loginButton.setEnabled(false);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                progress = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.loading_title),
                        getResources().getString(R.string.loading_description_login));

                mFirebaseAnalytics.logEvent("email_login", null);

                // The email and password are sent exactly as typed, without trimming.
                UsersApi.getInstance(LoginActivity.this).postLogin(
                        LoginActivity.this, email.getText().toString(), pass.getText().toString(), new ResponseHandler<LoginResponse>() {

                            @Override
                            @SuppressLint("CommitPrefEdits")
                            public void handleSuccess(Response<LoginResponse> response) {

                                // Clearing first drops anything left in loginInformation by a
                                // previous session. commit writes synchronously, so the new tokens
                                // are stored before the user request below is issued.
                                SharedPreferences idPreferences = getSharedPreferences("loginInformation", MODE_PRIVATE);
                                SharedPreferences.Editor editor = idPreferences.edit();
                                editor.clear();
                                editor.putString("accessToken", response.body().getAccessToken());
                                editor.putString("refreshToken", response.body().getRefreshToken());
                                editor.commit();

                                UsersApi.getInstance(LoginActivity.this).getUser(
                                        LoginActivity.this, new ResponseHandler<User>() {

                                            @Override
                                            public void handleSuccess(Response<User> response) {
                                                User user = response.body();
                                                // Attaches the user's email to crash reports before
                                                // the success event is logged.
                                                Crashlytics.setUserEmail(user.getEmail());
                                                mFirebaseAnalytics.logEvent("login_success", null);
                                                UserHelper.saveUserOnSharedPreferences(LoginActivity.this, user);
                                                progress.dismiss();
                                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                // CLEAR_TOP finishes any activities above an
                                                // existing MainActivity in the task. This activity
                                                // does not call finish itself.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void handleInSuccess(Response<User> response) {
                                                // An unsuccessful profile response only dismisses
                                                // the dialog; no banner is shown, unlike the login
                                                // call.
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
                            public void handleInSuccess(Response<LoginResponse> response) {
                                progress.dismiss();
                                // An HTTP 502 from the login call shows the server banner. Any
                                // other unsuccessful status, for example 401, shows the login
                                // banner with type 0, the ERROR value.
                                if (response.code() == 502) {
                                    showServerError();
                                } else {
                                    showError(0, getResources().getString(R.string.login_request_error_message_title), getResources().getString(R.string.login_request_error_message_subtitle));
                                }
                            }

                            @Override
                            public void handleFailure() {
                                // A failed request is logged and the dialog is closed, but no
                                // banner is shown.
                                mFirebaseAnalytics.logEvent("login_failed", null);
                                progress.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * The forgot text and the recover icon both open EmailActivity. This screen stays on the back
     * stack, so returning leads back to the form.
     */
    private void onClickPasswordRecovery() {

        TextView forgot = (TextView) findViewById(R.id.forgot);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, EmailActivity.class);
                startActivity(intent);
            }
        });

        ImageView recoverPassword = (ImageView) findViewById(R.id.recoverPassword);
        recoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, EmailActivity.class);
                startActivity(intent);
            }
        });

    }
}
