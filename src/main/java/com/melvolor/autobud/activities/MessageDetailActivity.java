/*
 * Shows the date of a single message. The Message is read as JSON from the "message" intent extra
 * on first launch, or from saved state after recreation, and fillInformation formats its date
 * through TimeHelper into the date view.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.models.Message;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessageDetailActivity extends GlobalInformationActivity {

    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // Inicializa
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        if (savedInstanceState == null) {
            message = SerializationHelper.getGsonBuilder().fromJson(getIntent().getStringExtra("message"), Message.class);
        } else {
            // Saved state is written with DrivianRestApi.getGsonBuilder() but read back here with
            // SerializationHelper.getGsonBuilder().
            String extra = savedInstanceState.getString("message");
            if(extra != null){
                message = SerializationHelper.getGsonBuilder().fromJson(extra, Message.class);
            }
        }

        // rellenamos con información
        fillInformation();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null && message != null) {
            savedInstanceState.putString("message", DrivianRestApi.getGsonBuilder().toJson(message));
        }
    }

    /**
     * Needs message to be set, because it is dereferenced directly. Only the date is filled in,
     * formatted by TimeHelper.getMessageDate.
     */
    public void fillInformation() {
        String dateMessage = new TimeHelper(this).getMessageDate(message.getDate());

        ((TextView) findViewById(R.id.date)).setText(dateMessage);
    }

}
