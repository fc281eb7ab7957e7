/*
 * Shows the turn-event layout as a plain dialog with its title bar removed. It sets no listeners,
 * so it closes only through the dialog's own cancel or dismiss.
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

public class TurnEventFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        View view = inflater.inflate(R.layout.fragment_turn_event, container,
                false);

        // Done inside onCreateView because the dialog's content is set only after this method
        // returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }
}
