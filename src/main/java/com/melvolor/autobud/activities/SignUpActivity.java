/*
 * Builds the account-creation screen, with name, email, password and confirmation fields and a
 * terms line whose two marked phrases open the terms and privacy screens. Per-field listeners
 * recompute one enable rule for the sign-up button and hide or show each field's warning text and
 * icon. A click checks the passwords locally, then chains three requests on UsersApi: create the
 * account, log in with the same email and password, then fetch the user. The login tokens and the
 * fetched user are stored before MainActivity starts. The field `progress` is shared by every path
 * that shows a loading dialog, and onStart dismisses whatever dialog is still showing.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.LoginResponse;
import com.melvolor.autobud.models.User;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends GlobalInformationActivity {
    /**
     * Android's built-in email pattern; isValidEmail needs a full match of the whole text, not a
     * match of any part.
     */
    private final Pattern pattern = Patterns.EMAIL_ADDRESS;
    private EditText name, email, password, rePassword;
    /**
     * Holds the last dialog shown by a link click or a sign-up click; each new show overwrites it,
     * so each dismiss call only closes the latest one.
     */
    private ProgressDialog progress;
    private LinearLayout signUpButton;
    private TextView signUpButtonInformation;
    private TextView warningEmail, warningPass, warningRePass;
    private FrameLayout warningEmailImage, warningPassImage, warningRePassImage;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Sets the app-wide default font used by the Calligraphy context wrapper set up in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.signup_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        rePassword = findViewById(R.id.confirmPassword);

        warningEmail = findViewById(R.id.warning_email);
        warningEmailImage = findViewById(R.id.warning_email_image);

        warningPass = findViewById(R.id.warning_pass);
        warningPassImage = findViewById(R.id.warning_pass_image);

        warningRePass = findViewById(R.id.warning_repass);
        warningRePassImage = findViewById(R.id.warning_repass_image);

        TextView terms = findViewById(R.id.terms);
        // Built from the same resource string as targetString below, so the regex offsets found in
        // targetString line up with this builder before any text is removed.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getResources().getString(R.string.service_terms));

        // Link for the first marked phrase: shows the loading dialog and opens the terms screen;
        // onStart closes that dialog when this activity is shown again.
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                progress = ProgressDialog.show(SignUpActivity.this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_login));
                Intent intent = new Intent(SignUpActivity.this, TermsOfServiceActivity.class);
                startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setTypeface(Typeface.createFromAsset(getAssets(),
                        "fonts/AhmetAltun-HalisR-Medium.otf"));
            }
        };

        // Link for the second and any later marked phrase; it works like span1 but opens the
        // privacy policy screen.
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                progress = ProgressDialog.show(SignUpActivity.this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_login));
                Intent intent = new Intent(SignUpActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setTypeface(Typeface.createFromAsset(getAssets(),
                        "fonts/AhmetAltun-HalisR-Medium.otf"));
            }
        };

        String targetString = getResources().getString(R.string.service_terms);
        // Lazy match from one "%s" to the next, so "A %sB%s C %sD%s" gives two matches, "%sB%s"
        // and "%sD%s", not one long match.
        Matcher m = Pattern.compile("%s(.*?)%s").matcher(targetString);

        // Start and end offsets of each "%s" marker to strip out
        int debut[] = new int[4];
        int fin[] = new int[4];
        int i = 0;
        // Spans go on the full "%s...%s" range first; the markers are stripped later, and the
        // builder shifts the span bounds as text is deleted.
        while (m.find()) {

            if (i == 0) {
                spannableStringBuilder.setSpan(span1, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                spannableStringBuilder.setSpan(span2, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            // Range of the opening "%s": its start, and its start plus two.
            debut[i] = m.start();
            fin[i] = m.start() + 2;
            i++;
            // Range of the closing "%s": its last two characters.
            debut[i] = m.end() - 2;
            fin[i] = m.end();
            i++;
        }

        // Each deletion removes two characters, so every later recorded range moves two places
        // left. Example "Read %sTerms%s and %sPrivacy%s.": the ranges 5-7, 12-14, 19-21 and 28-30
        // are deleted at 5-7, 10-12, 15-17 and 22-24, giving "Read Terms and Privacy.".
        int decallage = 0;
        for (int k = 0; k < i; k++) {
            spannableStringBuilder.replace(decallage + debut[k], fin[k] + decallage, "");
            decallage -= 2;
        }

        // A transparent highlight hides the tint shown on a pressed link; LinkMovementMethod is
        // what lets the ClickableSpans receive taps.
        terms.setHighlightColor((Color.TRANSPARENT));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(spannableStringBuilder);

        // Runs before the field checks because their listeners read signUpButton and
        // signUpButtonInformation, which this method assigns.
        onClickSignUpButton();

        checkEmail();
        checkName();
        checkPass();
        checkRePass();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Logged on each creation of this screen, before any account exists; the login_success
        // event is logged only after the user fetch succeeds.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes a dialog left open when a link click started another screen; it stays null until
        // the first click shows one.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the fonts from CalligraphyConfig apply to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void onClickSignUpButton() {

        signUpButton = findViewById(R.id.signUpButton);
        // Starts disabled; only the field listeners enable it, once all four fields meet the
        // enable rule.
        signUpButton.setEnabled(false);

        signUpButtonInformation = findViewById(R.id.signUpTextButton);

        // Set up button click handler
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows before validation, so each local rejection below must dismiss
                // it itself.
                progress = ProgressDialog.show(SignUpActivity.this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_login));

                // Passwords shorter than 6 characters stop here with a field warning and send no
                // request; a mismatch is checked only after the length passes.
                if (password.getText().toString().length() < 6) {

                    warningPass.setVisibility(View.VISIBLE);
                    warningPass.setText(getResources().getString(R.string.password_limit_error));
                    warningPassImage.setVisibility(View.VISIBLE);

                    progress.dismiss();
                } else if (!password.getText().toString().equals(rePassword.getText().toString())) {
                    warningRePass.setVisibility(View.VISIBLE);
                    warningRePass.setText(getResources().getString(R.string.confirm_password_error));
                    warningRePassImage.setVisibility(View.VISIBLE);
                    progress.dismiss();
                } else {
                    // Reached only with a password of 6 or more characters that equals the
                    // confirmation.
                    final UsersApi usersApi = UsersApi.getInstance(SignUpActivity.this);
                    usersApi.postUser(SignUpActivity.this, name.getText().toString(), email.getText().toString(), password.getText().toString(), new ResponseHandler<String>() {
                        @Override
                        public void handleSuccess(Response<String> createResponse) {
                            // After the account is created, logs in with the same email and
                            // password read again from the fields.
                            usersApi.postLogin(SignUpActivity.this, email.getText().toString(), password.getText().toString(), new ResponseHandler<LoginResponse>() {
                                @SuppressLint("CommitPrefEdits")
                                @Override
                                public void handleSuccess(final Response<LoginResponse> loginResponse) {
                                    // clear() removes any earlier stored values from
                                    // "loginInformation" before the new tokens are written.
                                    SharedPreferences.Editor editor = getSharedPreferences("loginInformation", MODE_PRIVATE).edit();
                                    editor.clear();
                                    editor.putString("accessToken", loginResponse.body().getAccessToken());
                                    editor.putString("refreshToken", loginResponse.body().getRefreshToken());
                                    // commit writes synchronously, so both tokens are stored
                                    // before the getUser request below is made.
                                    editor.commit();

                                    // Third step: fetches the new account's user, stores it, and
                                    // moves on to the main screen.
                                    UsersApi.getInstance(SignUpActivity.this).getUser(SignUpActivity.this, new ResponseHandler<User>() {
                                        @Override
                                        public void handleSuccess(Response<User> response) {
                                            mFirebaseAnalytics.logEvent("login_success", null);

                                            User user = response.body();
                                            UserHelper.saveUserOnSharedPreferences(SignUpActivity.this, user);
                                            progress.dismiss();
                                            Intent i = new Intent(SignUpActivity.this, MainActivity.class);
                                            // NEW_TASK with CLEAR_TOP starts MainActivity as the
                                            // entry to the new session.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }

                                        @Override
                                        public void handleInSuccess(Response<User> response) {
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void handleFailure() {
                                            progress.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void handleInSuccess(Response<LoginResponse> response) {
                                    progress.dismiss();
                                    showError(0, getResources().getString(R.string.login_request_error_message_title), getResources().getString(R.string.login_request_error_message_subtitle));
                                }

                                @Override
                                public void handleFailure() {
                                    progress.dismiss();
                                }
                            });
                        }

                        @Override
                        public void handleInSuccess(Response<String> createResponse) {
                            progress.dismiss();
                            String errorMessage = null;
                            // If reading the body throws, errorMessage stays null and the parsing
                            // below is skipped.
                            try {
                                errorMessage = createResponse.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Starts empty so that a null body skips the switch and shows nothing
                            // beyond closing the dialog.
                            String[] parts = new String[0];
                            if (errorMessage != null) {
                                parts = errorMessage.split(":");
                            }

                            if (parts.length != 0) {
                                // Field name of the first error, without the surrounding quotes.
                                // A part too short for that (an empty body) names no field and
                                // gets the server error.
                                String error = parts[0].length() > 2 ? parts[0].substring(2, parts[0].length() - 1) : "";

                                // Only "login" and "password" get specific messages; any other
                                // field name, or an empty one, gets the generic server error.
                                switch (error) {
                                    case "login":
                                        showError(0, getResources().getString(R.string.signup_request_error_title), getResources().getString(R.string.signup_request_error_invalid_user));
                                        break;
                                    case "password":
                                        warningPass.setVisibility(View.VISIBLE);
                                        warningPass.setText(getResources().getString(R.string.signup_request_error_invalid_chars));
                                        warningPassImage.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        showError(0, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_description));
                                        break;
                                }
                            }
                        }

                        @Override
                        public void handleFailure() {
                            progress.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Email is only judged when the field loses focus; typing only hides the warning.
     */
    private void checkEmail() {
        email = findViewById(R.id.email);

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Hides the warning as soon as the text changes, even before the new value is
                // checked.
                warningEmail.setVisibility(View.INVISIBLE);
                warningEmailImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus does nothing; all checks run on focus loss.
                if (hasFocus) {

                } else {
                    // An invalid email disables the button and greys its label with softGray,
                    // while the other listeners use login_fields_hint_grey when disabled.
                    if (!isValidEmail(email.getText().toString())) {

                        warningEmail.setVisibility(View.VISIBLE);
                        warningEmailImage.setVisibility(View.VISIBLE);

                        signUpButton.setEnabled(false);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.softGray));


                    } else {
                        warningEmail.setVisibility(View.INVISIBLE);
                        warningEmailImage.setVisibility(View.INVISIBLE);

                        // Enables the button only when the email matches the pattern and the name
                        // and both password fields are non-empty. The same condition is repeated in
                        // every field listener.
                        if (isValidEmail(email.getText().toString()) && !name.getText().toString().isEmpty() && !password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {

                            signUpButton.setEnabled(true);
                            signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.darkGray));

                        } else {

                            signUpButton.setEnabled(false);
                            signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                        }
                    }
                }
            }
        });
    }

    /**
     * True only if the whole string matches the pattern, so an empty string is never valid.
     */
    private boolean isValidEmail(String email) {
        return pattern.matcher(email).matches();
    }

    /**
     * Name has no warning view; its listener only recomputes the button state.
     */
    private void checkName() {
        name = findViewById(R.id.name);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // An empty name always disables the button, whatever the other fields hold.
                if (name.getText().toString().isEmpty()) {

                    signUpButton.setEnabled(false);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                } else {

                    if (isValidEmail(email.getText().toString()) && !name.getText().toString().isEmpty() && !password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {

                        signUpButton.setEnabled(true);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.darkGray));

                    } else {

                        signUpButton.setEnabled(false);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                    }
                }
            }
        });
    }

    /**
     * Typing in the password hides its warning; the length rule is enforced only when the button
     * is clicked.
     */
    private void checkPass() {
        password = findViewById(R.id.password);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                warningPass.setVisibility(View.INVISIBLE);
                warningPassImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty password disables the button at once; otherwise the shared enable rule
                // decides.
                if (password.getText().toString().isEmpty()) {

                    signUpButton.setEnabled(false);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                } else {

                    if (isValidEmail(email.getText().toString()) && !name.getText().toString().isEmpty() && !password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {

                        signUpButton.setEnabled(true);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.darkGray));

                    } else {

                        signUpButton.setEnabled(false);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                    }
                }
            }
        });
    }

    /**
     * The focus listener here does nothing; this field is checked on each text change.
     */
    private void checkRePass() {
        rePassword = findViewById(R.id.confirmPassword);

        rePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        rePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                warningRePass.setVisibility(View.INVISIBLE);
                warningRePassImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty confirmation disables the button; a non-empty one goes through the
                // shared enable rule.
                if (rePassword.getText().toString().isEmpty()) {

                    signUpButton.setEnabled(false);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                } else {
                    if (isValidEmail(email.getText().toString()) && !name.getText().toString().isEmpty() && !password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {

                        signUpButton.setEnabled(true);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.darkGray));

                    } else {

                        signUpButton.setEnabled(false);
                        signUpButtonInformation.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.login_fields_hint_grey));

                    }

                    // Matching passwords hide the mismatch warning, but a mismatch does not show
                    // it here; only the button click shows it.
                    if (password.getText().toString().equals(rePassword.getText().toString())) {
                        warningRePass.setVisibility(View.INVISIBLE);
                        warningRePassImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }


}
