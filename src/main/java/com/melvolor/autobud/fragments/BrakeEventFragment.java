/*
 * Shows a title-less dialog whose whole content is the fragment_brake_event layout. Each time its
 * view is created, it first resets the app-wide Calligraphy default font.
 */
package com.melvolor.autobud.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melvolor.autobud.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BrakeEventFragment extends DialogFragment {

    public BrakeEventFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        View view = inflater.inflate(R.layout.fragment_brake_event, container, false);

        // Must come before the dialog's content is set, which DialogFragment does only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }
}
