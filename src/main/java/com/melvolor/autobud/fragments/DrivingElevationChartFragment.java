/*
 * Draws a filled line chart of recent altitudes during a drive. It is seeded from the current
 * trip's last samples when the view is created, and then extended by altitude broadcasts.
 * drawChart builds the entry list, the data set and the chart data and configures the chart. The
 * receiver later appends to that same chart data and, once the window holds
 * N_SAMPLES_TO_SHOW_ON_DRIVING points, shifts the older points left. The chart, the entry list,
 * the data set and the chart data are fields that drawChart and the receiver share; the receiver
 * is registered on attach and unregistered on detach.
 */
package com.melvolor.autobud.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.Sample;
import com.melvolor.autobud.models.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DrivingElevationChartFragment extends Fragment {

    private View view;
    private DrivingReceiver receiver;
    private LineChart chart;
    private LineData lineData;
    private LineDataSet altitudeSet;
    /**
     * Holds the points behind altitudeSet. The receiver reads its size both to tell whether the
     * window is full and as the x index of the next point.
     */
    private ArrayList<Entry> entries;

    public DrivingElevationChartFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_driving_elevation_chart, container, false);

        // Runs after inflation because drawChart looks the chart up inside view.
        drawChart();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sentilant.autobud.NEW_ALTITUDE");
        receiver = new DrivingReceiver();
        // Paired with the unregister call in onDetach, so the receiver is removed once for each
        // attach.
        getContext().registerReceiver(receiver,intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(receiver);
    }

    private void drawChart() {
        chart = (LineChart) view.findViewById(R.id.elevationChart);
        chart.setNoDataText("");
        // Below API level 18 the chart is drawn in software.
        if(Build.VERSION.SDK_INT < 18)
            chart.setHardwareAccelerationEnabled(false);

        entries = new ArrayList<>();

        Trip trip = TripsHelper.getCurrentTrip();
        if (trip != null) {
            ArrayList<Sample> samples = new ArrayList<>(trip.getLastSamples());
            // The last samples come newest first; the chart runs from the oldest on, as new points
            // join it on the right.
            Collections.reverse(samples);
            for (Sample sample : samples) {
                // The x index is the entry's position in the list, so indices run 0..n-1 with no
                // gaps, which the shift in the receiver relies on. The altitude is in the user's
                // units, as the receiver's.
                Entry entry = new Entry((float) UserUnitsHelper.getAltitude(getContext(), (float) sample.getLocationAltitude()), entries.size());
                entries.add(entry);
            }
        }

        altitudeSet = new LineDataSet(entries, "");
        altitudeSet.resetColors();
        // An alpha of 255 makes the area under the line fully opaque.
        altitudeSet.setFillAlpha(255);

        int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        altitudeSet.setFillColor(color);
        altitudeSet.setColor(color);
        altitudeSet.setDrawFilled(true);
        altitudeSet.setDrawCircles(false);
        altitudeSet.setDrawValues(false);
        altitudeSet.setHighlightEnabled(false);

        // One empty label per slot, so the x axis offers N_SAMPLES_TO_SHOW_ON_DRIVING slots even
        // while fewer points exist, and no x labels are shown.
        ArrayList<String> xValues = new ArrayList<>();
        for(int j = 0; j< TripsHelper.N_SAMPLES_TO_SHOW_ON_DRIVING; j++) {
            xValues.add(j, "");
        }

        lineData = new LineData(xValues, altitudeSet);
        chart.setData(lineData);

        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);

        // Forces exactly five evenly spaced labels between the axis minimum and maximum.
        chart.getAxisLeft().setLabelCount(5, true);
        chart.getAxisLeft().setDrawAxisLine(false);
        int softerGray = ContextCompat.getColor(getContext(), R.color.softerGray);
        chart.getAxisLeft().setTextColor(softerGray);
        chart.getAxisLeft().setGridColor(softerGray);
        chart.getAxisLeft().setTextSize(10);
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Labels show whole numbers, so 123.6 displays as "124".
                return String.format(Locale.getDefault(), "%d", Math.round(value));
            }
        });
        chart.getAxisLeft().setXOffset(11f);

        chart.getAxisRight().setGridColor(softerGray);

        chart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white) );
        chart.setDrawGridBackground(false);

        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setAxisLineColor(softerGray);

        chart.setDescription("");
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);

        // Redraws the chart with the seeded points.
        chart.invalidate();
    }

    /**
     * Handles only the altitude action. Each broadcast adds one point in the user's units at the
     * right end of the window.
     */
    private class DrivingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sentilant.autobud.NEW_ALTITUDE":
                    // Window is full: shift entries left and drop the oldest one
                    if (entries.size() == TripsHelper.N_SAMPLES_TO_SHOW_ON_DRIVING) {
                        // Every kept point moves one slot left. With a window of 3 and indices 0,
                        // 1, 2, the points at 1 and 2 become 0 and 1, and then the old first point
                        // is removed.
                        for(int i = 1; i<entries.size(); i++) {
                            entries.get(i).setXIndex(i-1);
                        }
                        altitudeSet.removeFirst();
                    }

                    // If the extra is absent, the altitude is 0.
                    double altitude = intent.getDoubleExtra("altitude", 0);
                    Entry entry = new Entry((float) UserUnitsHelper.getAltitude(getContext(), (float) altitude), entries.size());
                    // Dataset index 0 is the chart's only set, altitudeSet.
                    lineData.addEntry(entry, 0);

                    // Recomputes the data bounds so the y axis rescales to the new point before
                    // the redraw.
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                    break;
            }
        }
    }
}
