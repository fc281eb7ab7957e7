/*
 * Shows a no-title dialog whose tap area cancels it. Any cancel, whether from that tap or from the
 * back key, broadcasts STOP_TRIP and then triggers back on the host activity.
 */
package com.melvolor.autobud.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.melvolor.autobud.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class StartTripDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        View view = inflater.inflate(R.layout.fragment_start_trip_dialog, container,
                false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mLayout = (LinearLayout) view.findViewById(R.id.clickArea);

        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel(), not dismiss(), is used so that onCancel runs and performs the
                // trip-stop steps.
                getDialog().cancel();
            }
        });


        return view;
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The broadcast goes out before onBackPressed, which by default finishes the activity;
        // getActivity() must still return the attached activity at this point.
        Intent send = new Intent("com.sentilant.autobud.STOP_TRIP");
        getActivity().sendBroadcast(send);
        getActivity().onBackPressed();
        super.onCancel(dialogInterface);
    }

}
