/*
 * Shows a driving score together with the safety and economy scores it is averaged from.
 * DrivingStyleChartHelper draws both scores into a layout. With no running trip, 100 and 100 are
 * drawn once at view creation. Otherwise the values come from NEW_SAMPLE broadcasts, which carry
 * cumulative scores that are scaled by 100. The receiver is registered on attach and unregistered
 * on detach. It subscribes to four actions, but only NEW_SAMPLE changes the display.
 */
package com.melvolor.autobud.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.DrivingStyleChartHelper;
import com.melvolor.autobud.helpers.TripsHelper;

import java.util.Locale;

public class DrivingMainChartFragment extends Fragment {

    private View view;
    private DrivingReceiver receiver;

    public DrivingMainChartFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driving_main_chart, container, false);

        TextView safetyEconomyLabel = (TextView) view.findViewById(R.id.safetyEconomy);
        // Joins the two string resources with " & " to form one label.
        safetyEconomyLabel.setText(getContext().getResources().getString(R.string.safety)  + " & " + getContext().getResources().getString(R.string.economy));

        if (TripsHelper.getRunningTrip() == null) // no running trip: show full scores
            drawChart(100, 100);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.NEW_SAMPLE");
        intentFilter.addAction("com.sentilant.autobud.TICK");
        intentFilter.addAction("com.sentilant.autobud.NEW_SPEED");
        intentFilter.addAction("com.sentilant.autobud.NEW_DISTANCE");
        receiver = new DrivingReceiver();
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(receiver);
    }

    private void drawChart(int safety, int economy) {
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.drivingStyleChart);
        // Dimension resources come back as float pixels and are rounded to ints for the helper.
        int strokeWidth = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_stroke));
        int margin = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_margin));

        DrivingStyleChartHelper.draw(getContext(), safety, economy, 270, strokeWidth, margin, layout);

        TextView tv = (TextView) view.findViewById(R.id.drivingScore);
        // The score is the integer average, truncated: safety 85 and economy 70 give 155 / 2 = 77.
        tv.setText(String.format(Locale.getDefault(), "%d", (safety+economy)/2));

        tv = (TextView) view.findViewById(R.id.safety);
        tv.setText(String.format(Locale.getDefault(), "%d", safety));

        tv = (TextView) view.findViewById(R.id.economy);
        tv.setText(String.format(Locale.getDefault(), "%d", economy));


    }

    private class DrivingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TICK, NEW_SPEED and NEW_DISTANCE match no case, so those broadcasts are ignored.
            switch (intent.getAction()) {
                case "com.sentilant.autobud.NEW_SAMPLE":
                    // A missing extra counts as 0. The value is scaled by 100 and then truncated
                    // by the int cast, so 0.876 shows as 87.
                    double safety = intent.getDoubleExtra("cumulativeSafety", 0);
                    safety *= 100;
                    double economy = intent.getDoubleExtra("cumulativeEconomy", 0);
                    economy *= 100;
                    drawChart((int) safety, (int) economy);
                    break;
            }
        }
    }
}
