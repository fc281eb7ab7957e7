/*
 * Shows how many hard acceleration, braking and cornering events the current trip has had. Each
 * count is drawn beside a background that TripsHelper picks from that count and the trip's sample
 * count. The counts are seeded from the trip when the view is created and then raised by one per
 * matching broadcast. The three current* fields hold the running totals that drawChart and the
 * receiver share. The receiver is registered in onCreateView and unregistered in onDestroyView, so
 * it is active only while the views that drawChart looks up exist.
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
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.models.Trip;

import java.util.Locale;

public class DrivingEventsChartFragment extends Fragment {

    private View view;
    private DrivingReceiver receiver;
    /**
     * If no trip exists at view creation, drawChart looks the trip up again on each redraw until
     * one is found.
     */
    private Trip currentTrip;
    private int currentHardAccels;
    private int currentHardBrakes;
    private int currentHardTurns;

    public DrivingEventsChartFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driving_events_chart, container, false);

        currentTrip = TripsHelper.getCurrentTrip();
        if (currentTrip != null) {
            // With no trip, nothing is drawn yet and the counters stay 0, so the first event
            // broadcast draws counts that start from zero.
            drawChart(currentTrip.getAbruptAccelerationEvents(), currentTrip.getHardBrakingEvents(), currentTrip.getHardCorneringEvents());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.NEW_ACCEL_EVENT");
        intentFilter.addAction("com.sentilant.autobud.NEW_TURN_EVENT");
        intentFilter.addAction("com.sentilant.autobud.NEW_BRAKE_EVENT");
        receiver = new DrivingReceiver();
        getContext().registerReceiver(receiver,intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Redraws from the stored totals; the receiver calls it right after raising one of them.
     */
    private void drawChart() {
        drawChart(currentHardAccels, currentHardBrakes, currentHardTurns);
    }

    private void drawChart(int hardAccels, int hardBrakes, int hardTurns) {
        // Stores the arguments first, so later increments and the no-argument overload continue
        // from these totals.
        currentHardAccels = hardAccels;
        currentHardBrakes = hardBrakes;
        currentHardTurns = hardTurns;

        if (currentTrip == null)
            currentTrip = TripsHelper.getCurrentTrip();

        // Stays 0 when there is still no trip, and the background helper receives that 0.
        long nSamples = 0;
        if (currentTrip != null) {
            nSamples = currentTrip.countSamples();
        }

        TextView hardAccelsNumber = (TextView) view.findViewById(R.id.hardAccelsNumber);
        hardAccelsNumber.setText(String.format(Locale.getDefault(), "%d", hardAccels));
        view.findViewById(R.id.hardAccels).setBackgroundResource(TripsHelper.getEventsChartBackground(currentHardAccels, nSamples));
        TextView hardBrakesNumber = (TextView) view.findViewById(R.id.hardBrakesNumber);
        hardBrakesNumber.setText(String.format(Locale.getDefault(), "%d", hardBrakes));
        view.findViewById(R.id.hardBrakes).setBackgroundResource(TripsHelper.getEventsChartBackground(currentHardBrakes, nSamples));
        TextView hardTurnsNumber = (TextView) view.findViewById(R.id.hardTurnsNumber);
        hardTurnsNumber.setText(String.format(Locale.getDefault(), "%d", hardTurns));
        view.findViewById(R.id.hardTurns).setBackgroundResource(TripsHelper.getEventsChartBackground(currentHardTurns, nSamples));
    }

    private class DrivingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sentilant.autobud.NEW_ACCEL_EVENT":
                    // For example, with 4 recorded accelerations a broadcast makes it 5. All three
                    // counts and backgrounds are then redrawn.
                    currentHardAccels++;
                    drawChart();
                    break;
                case "com.sentilant.autobud.NEW_TURN_EVENT":
                    currentHardTurns++;
                    drawChart();
                    break;
                case "com.sentilant.autobud.NEW_BRAKE_EVENT":
                    currentHardBrakes++;
                    drawChart();
                    break;

            }
        }
    }
}
