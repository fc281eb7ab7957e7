/*
 * Shows a timed banner inside a given view. It sets the title and description text views, colours
 * the banner layout by alert type, makes it visible and hides it again after three seconds. The
 * three child views are looked up by id within the passed view, so that view must contain them.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;

public class GlobalInformationHelper {
        /**
         * The alert types showGlobalInformation accepts; any other value skips both the text and
         * the colour updates.
         */
        private static final int ERROR = 0;
        private static final int WARNING = 1;
        private static final int SUCCESS = 2;

    public void showGlobalInformation(View view, Context context, int alertType, String title, final String description){

        // Global Information Controls
        final TextView globalInformationTitle = view.findViewById(R.id.globalInformationTitle);
        final TextView globalInformationDescription = view.findViewById(R.id.globalInformationDescription);
        final LinearLayout globalInformationLayout = view.findViewById(R.id.globalInformationLayout);

            // The three branches set the same text and differ only in background colour; at most
            // one of them matches.
            if (alertType == ERROR) {
                globalInformationTitle.setText(title);
                globalInformationDescription.setText(description);
                globalInformationLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.global_information_error));
            }

            if (alertType == WARNING) {
                globalInformationTitle.setText(title);
                globalInformationDescription.setText(description);
                globalInformationLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.global_information_warning));
            }

            if (alertType == SUCCESS) {
                globalInformationTitle.setText(title);
                globalInformationDescription.setText(description);
                globalInformationLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.global_information_success));
            }

            // Runs for every alertType, so an unknown type still shows the banner with whatever
            // text and colour it had before.
            globalInformationLayout.setVisibility(View.VISIBLE);

            // TIME TO SHOW THE INFORMATION
            CountDownTimer showInformation = new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // NOTHING
                }

                public void onFinish() {
                    // INVISIBLE keeps the banner's space in the layout instead of collapsing it.
                    globalInformationLayout.setVisibility(View.INVISIBLE);
                }
            };
            // The timer runs 3000 ms with 1000 ms ticks, and only onFinish acts. Each call starts
            // its own timer, so a timer from an earlier call can hide a banner shown by a later
            // call before that banner's own three seconds are up.
            showInformation.start();
    }
}
