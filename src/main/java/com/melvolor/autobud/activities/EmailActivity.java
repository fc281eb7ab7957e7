/*
 * Asks for an email address and requests a password recovery for it. The confirm button starts
 * disabled, and a text watcher enables it and darkens its label only while the field matches
 * Android's email pattern. A tap shows a progress dialog and calls the users API. Success opens
 * the login screen with a "password" flag, a rejected request shows an invalid-user message, and a
 * failure only dismisses the dialog.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.models.User;

import java.util.regex.Pattern;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EmailActivity extends GlobalInformationActivity {

    /**
     * matches() requires the whole input to fit the pattern, so surrounding spaces make an address
     * invalid.
     */
    private final Pattern pattern = Patterns.EMAIL_ADDRESS;
    private ProgressDialog progress;
    private LinearLayout loginButton;
    private TextView loginText;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.recover_password_title));

        setSupportActionBar(toolbar);

        // Must run before checkEmail, because the watcher uses loginButton and loginText, which
        // are looked up here.
        onClickConfirmButton();
        checkEmail();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void checkEmail(){
        email = findViewById(R.id.email);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-validates the full text, so deleting a character can disable the
                // button again.
                String emailValues = email.getText().toString();

                if(!isValidEmail(emailValues)){
                    loginButton.setEnabled(false);
                    loginText.setTextColor(ContextCompat.getColor(EmailActivity.this,R.color.softGray));
                }else{
                    loginButton.setEnabled(true);
                    loginText.setTextColor(ContextCompat.getColor(EmailActivity.this,R.color.darkGray));
                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        return pattern.matcher(email).matches();
    }

    private void onClickConfirmButton(){
        loginText =  findViewById(R.id.loginTextButton);
        loginButton = findViewById(R.id.loginButton);
        // Stays disabled until the watcher sees a valid address; an untouched field never fires
        // the watcher.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = ProgressDialog.show(EmailActivity.this, getResources().getString(R.string.loading_title),
                        getResources().getString(R.string.loading_description_login));
                // Sends the field's current text as typed, without trimming.
                UsersApi.getInstance(EmailActivity.this).recoveryPasswordLogin(EmailActivity.this, email.getText().toString(), new ResponseHandler<User>() {
                    @Override
                    public void handleSuccess(Response<User> response) {
                        // Login is opened with the boolean extra "password" set to true, and the
                        // dialog is closed afterwards.
                        Intent i = new Intent(EmailActivity.this, LoginActivity.class);
                        i.putExtra("password", true);
                        startActivity(i);
                        progress.dismiss();
                    }

                    @Override
                    public void handleInSuccess(Response<User> response) {
                        // A response the API treats as unsuccessful means the address was not
                        // accepted, so the invalid-user message is shown.
                        progress.dismiss();
                        showErrorMessage(R.string.recover_password_message_invalid_user_title, R.string.recover_password_message_invalid_user_subtitle);
                    }

                    @Override
                    public void handleFailure() {
                        // Failure only closes the dialog and leaves the button enabled, so the
                        // user can try again.
                        progress.dismiss();
                    }
                });
            }
        });
    }
}
