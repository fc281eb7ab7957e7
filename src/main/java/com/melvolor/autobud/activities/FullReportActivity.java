/*
 * Displays one full report message. The "notification" extra is a JSON Message parsed with the
 * Gson from SerializationHelper. Its report type picks the monthly or weekly title, TimeHelper
 * formats its date, and StringHelper formats its default translation with the medium font. Up
 * navigation returns RESULT_OK with an empty intent and finishes the activity.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.models.Message;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FullReportActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_report);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Gson gson = SerializationHelper.getGsonBuilder();
        String extra = getIntent().getStringExtra("notification");
        // The extra must be present and parse to a Message, because the result is dereferenced
        // right afterwards without a check.
        Message message = gson.fromJson(extra, Message.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Report type 1 selects the monthly title; any other value selects the weekly one.
        if(message.getReportType() == 1) {
            toolbar.setTitle(R.string.monthly_report_title);
        }else{
            toolbar.setTitle(R.string.weekly_report_title);
        }
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String messageDate = new TimeHelper(this).getMessageDate(message.getDate());

        TextView date = (TextView)findViewById(R.id.date);
        date.setText(messageDate);

        TextView fullReportMessage = (TextView)findViewById(R.id.fullReportMessage);
        fullReportMessage.setText(StringHelper.getFormattedMessage(this, message.getMessageDefaultTranslation(this, 0, true), "fonts/AhmetAltun-HalisR-Medium.otf", -1));



    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home finishes the activity. The method returns true for every item, so any other
        // item is reported as handled without any action.
        if(item.getItemId() == android.R.id.home){
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        return true;
    }


}
