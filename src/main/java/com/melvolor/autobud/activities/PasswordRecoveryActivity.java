/*
 * Lets a user set a new password after opening a recovery deep link whose data string carries a
 * token and an email. onCreate takes those two values from the link, or from the saved bundle
 * after recreation, and shows the email highlighted under the description. It then wires the
 * submit button and two text watchers. The watchers enable the button only while both fields are
 * non-empty. The click handler checks length and match before sending the password with the token
 * through UsersApiRecoveryPassword. A successful response opens StartActivity, and each of the
 * three response callbacks closes the progress dialog.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApiRecoveryPassword;
import com.melvolor.autobud.models.User;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PasswordRecoveryActivity extends GlobalInformationActivity {

    private ProgressDialog progress ;
    private TextView warningPass, warningRePass;
    private FrameLayout warningPassImage, warningRePassImage;
    private EditText password, rePassword;
    private LinearLayout signUpButton;
    /**
     * Both values are set once in onCreate and written back under the keys "token" and "email" by
     * onSaveInstanceState, so they survive recreation without the link being parsed again.
     */
    private String token, email;
    private TextView signUpButtonInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        // Sets the default font file and the view attribute Calligraphy reads for per-view fonts;
        // attachBaseContext below wraps the context so the library can apply them.
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        CalligraphyConfig.initDefault(calligraphyConfig);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.new_password_title));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        password = (EditText) findViewById(R.id.password);
        rePassword = (EditText) findViewById(R.id.confirmPassword);

        warningPass = (TextView) findViewById(R.id.warning_pass);
        warningPassImage = (FrameLayout) findViewById(R.id.warning_pass_image);

        warningRePass = (TextView) findViewById(R.id.warning_repass);
        warningRePassImage = (FrameLayout) findViewById(R.id.warning_repass_image);

        // A null bundle means a fresh launch, so the values are parsed from the intent's data
        // string; otherwise the copies saved by onSaveInstanceState are used.
        if (savedInstanceState == null) {
            String data = getIntent().getDataString().substring("autobud://recover_password?token=".length());
            String[] dataParams = data.split("&");
            token = dataParams[0];
            email = dataParams[1].substring("email=".length());
        } else {
            token = savedInstanceState.getString("token");
            email = savedInstanceState.getString("email");
        }

        // The email follows one space, so the spans below start at description length + 1 and
        // cover email.length() characters; a 20-character description and a 9-character email give
        // the range 21 to 30.
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.new_password_description) + " " + email);
        builder.setSpan(new TypefaceSpan("fonts/AhmetAltun-HalisR-Regular.otf"), getResources().getString(R.string.new_password_description).length() + 1, getResources().getString(R.string.new_password_description).length() + 1 + email.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), getResources().getString(R.string.new_password_description).length() + 1, getResources().getString(R.string.new_password_description).length() + 1 + email.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView recoverSetNetDescription = (TextView) findViewById(R.id.recoverSetNetDescription);
        recoverSetNetDescription.setText(builder);

        // onClickSignUpButton assigns signUpButton and signUpButtonInformation, which the watchers
        // added next read whenever either field changes.
        onClickSignUpButton();
        checkPass();
        checkRePass();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Store the variables' state
        if (savedInstanceState != null) {
            if (token != null)
                savedInstanceState.putString("token", token);
            if (email != null)
                savedInstanceState.putString("email", email);
        }
    }

    /**
     * Validation runs in a fixed order, so a too-short password shows only the length warning,
     * even when the confirmation also differs; "12345" fails, while "123456" goes on to the match
     * check.
     */
    private void onClickSignUpButton() {
        signUpButton = (LinearLayout) findViewById(R.id.signUpButton);
        signUpButtonInformation = (TextView) findViewById(R.id.signUpTextButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (password.getText().toString().length() < 6) {
                    warningPass.setVisibility(View.VISIBLE);
                    warningPass.setText(getResources().getString(R.string.password_limit_error));
                    warningPassImage.setVisibility(View.VISIBLE);
                } else if (!password.getText().toString().equals(rePassword.getText().toString())) {
                    warningRePass.setVisibility(View.VISIBLE);
                    warningRePass.setText(getResources().getString(R.string.confirm_password_error));
                    warningRePassImage.setVisibility(View.VISIBLE);
                } else {
                    // The dialog is kept in a field so each of the three response callbacks can
                    // dismiss it.
                    progress = ProgressDialog.show(PasswordRecoveryActivity.this,
                            getResources().getString(R.string.loading_title),
                            getResources().getString(R.string.loading_description_login));
                    warningPass.setVisibility(View.INVISIBLE);
                    warningPassImage.setVisibility(View.INVISIBLE);

                    // The token goes to the constructor and the new password to recoverPassword;
                    // the User in the response is not read here.
                    UsersApiRecoveryPassword mUsersApiRecoveryPassword = new UsersApiRecoveryPassword(token);

                    mUsersApiRecoveryPassword.recoverPassword(PasswordRecoveryActivity.this, password.getText().toString(), new ResponseHandler<User>() {
                        @Override
                        public void handleSuccess(Response<User> response) {
                            Intent intent = new Intent(PasswordRecoveryActivity.this, StartActivity.class);
                            // StartActivity receives a boolean "password" extra set to true.
                            intent.putExtra("password", true);
                            startActivity(intent);
                            progress.dismiss();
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
            }
        });
    }

    /**
     * Finds the password field again and attaches a watcher whose afterTextChanged sets both the
     * enabled state and the label color from whether both fields are non-empty. The button's state
     * changes only after the first edit, so until then it keeps whatever the layout gives it.
     */
    private void checkPass() {
        password = (EditText) findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {
                    signUpButton.setEnabled(true);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(PasswordRecoveryActivity.this, R.color.darkGray));
                } else {
                    signUpButton.setEnabled(false);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(PasswordRecoveryActivity.this, R.color.softGray));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    /**
     * Attaches the same check to the confirmation field, so editing either field re-evaluates the
     * button against both.
     */
    private void checkRePass() {
        rePassword = (EditText) findViewById(R.id.confirmPassword);
        rePassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!password.getText().toString().isEmpty() && !rePassword.getText().toString().isEmpty()) {
                    signUpButton.setEnabled(true);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(PasswordRecoveryActivity.this, R.color.darkGray));
                } else {
                    signUpButton.setEnabled(false);
                    signUpButtonInformation.setTextColor(ContextCompat.getColor(PasswordRecoveryActivity.this, R.color.softGray));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

}
