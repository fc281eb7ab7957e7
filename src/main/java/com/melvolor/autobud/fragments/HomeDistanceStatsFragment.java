/*
 * Draws a seven-day bar chart of distance travelled from a UserMetricsResponse. The data comes as
 * JSON from the arguments on first creation or from saved state on recreation; it can also be
 * replaced later with setUserMetricsResponse, which redraws only while the page is visible.
 * setupView draws only when both the data and the view exist. Becoming visible redraws the chart
 * and, if there is no data, shows a warning on the parent fragment's view. onSaveInstanceState
 * stores the data as JSON so it can be restored.
 */
package com.melvolor.autobud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.GlobalInformationActivity;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.helpers.BarChartHelper;
import com.melvolor.autobud.helpers.GlobalInformationHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.models.UserMetricsData;
import com.melvolor.autobud.models.UserMetricsResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeDistanceStatsFragment extends SpinnerFragment {

    /**
     * Compared with UserUnitsHelper.getDistanceUnit; any other value is treated as miles.
     */
    private final int KILOMETERS = 0;

    private LinearLayout view;
    private UserMetricsResponse userMetricsResponse;

    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = (LinearLayout) inflater.inflate(R.layout.fragment_home_distance_stats, container, false);

        TextView textView = (TextView) view.findViewById(R.id.lastSevenDaysLabel);
        if (UserUnitsHelper.getDistanceUnit(getContext()) == KILOMETERS) {
            // The unit strings contain a "%.2f " number placeholder; removing it leaves only the
            // unit text inside the parentheses.
            textView.setText(getContext().getResources().getString(R.string.last_7_days) + " (" +
                    getResources().getString(R.string.units_kilometers).replace("%.2f ","") + ")");
        }else{
            textView.setText(getContext().getResources().getString(R.string.last_7_days)+ " (" +
                    getResources().getString(R.string.units_miles).replace("%.2f ","") + ")");
        }

        Gson g = new Gson();

        if(savedInstanceState == null) {
            // On first creation the arguments bundle must be non-null; a missing key simply leaves
            // the data null.
            if (getArguments().getString("userMetricsResponse") != null) {
                userMetricsResponse = g.fromJson(getArguments().getString("userMetricsResponse"), UserMetricsResponse.class);
            }
        }else{
            String jsonString = savedInstanceState.getString("userMetricsResponse");
            if (jsonString != null) {
                // Restored with the same DrivianRestApi Gson that onSaveInstanceState uses for
                // writing.
                userMetricsResponse = DrivianRestApi.getGsonBuilder().fromJson(jsonString, UserMetricsResponse.class);
            }
        }

        return setupView();
    }

    public void setUserMetricsResponse(UserMetricsResponse userMetricsResponse) {

        this.userMetricsResponse = userMetricsResponse;
        if(isVisible){
            setupView();
        }
    }

    private View setupView(){
        if(userMetricsResponse != null && view != null) {

            TextView textView = (TextView) view.findViewById(R.id.lastSevenDaysLabel);
            if (UserUnitsHelper.getDistanceUnit(getContext()) == KILOMETERS) {
                textView.setText(getContext().getResources().getString(R.string.last_7_days) + " (" +
                        getResources().getString(R.string.units_kilometers).replace("%.2f ","") + ")");
            }else{
                textView.setText(getContext().getResources().getString(R.string.last_7_days)+ " (" +
                        getResources().getString(R.string.units_miles).replace("%.2f ","") + ")");
            }

            LinearLayout distanceChartContainer = (LinearLayout) view.findViewById(R.id.distanceChartContainer);

            List<UserMetricsData> dailyMetrics = userMetricsResponse.getMetricsData();

            // The largest distance becomes the divisor, so the tallest bar has ratio 1.0; for
            // example, 2, 5 and 10 give 0.2, 0.5 and 1.0. If all distances are 0, a matched day
            // divides 0 by 0, which is NaN in double arithmetic.
            float maxDistance = 0f;
            for (UserMetricsData um : dailyMetrics) {
                if (um.getDistTrav() > maxDistance) {
                    maxDistance = um.getDistTrav();
                }
            }

            List<Double> ratios = new ArrayList<>();
            List<String> distances = new ArrayList<>();
            List<String> days = new ArrayList<String>();

            DateFormat formatISO = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat dateInformationDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            // Removes the year and one neighbouring non-word character from the locale's short
            // date pattern; for example, "M/d/yy" becomes "M/d".
            String pattern = dateInformationDateFormat.toLocalizedPattern().replaceAll("\\W?[Yy]+\\W?", "");
            SimpleDateFormat format = new SimpleDateFormat(pattern);

            // Makes a single forward pass over the metrics, so entries must be in ascending date
            // order. An entry whose date is not one of the seven days never matches and blocks
            // every later entry.
            Iterator<UserMetricsData> iter = dailyMetrics.listIterator();
            UserMetricsData um = null;
            if (iter.hasNext()) {
                um = iter.next();
            }

            // Runs from six days ago (i = 6) to today (i = 0), so bars run oldest to newest.
            for (int i = 6; i >= 0; i--) {

                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -i);

                Date date = calendar.getTime();
                String formatedDate = format.format(date);
                days.add(formatedDate);


                // Metric dates are compared as "yyyy-MM-dd" plus "T00:00:00"; only an exact match
                // consumes the pending entry and moves the iterator forward.
                if (um != null && (formatISO.format(date) + "T00:00:00").equals(um.getDate())) {
                    Double ratio = (double) um.getDistTrav() / maxDistance;
                    ratios.add(ratio);
                    distances.add(UserUnitsHelper.getDistanceForBarChart(getContext(), um.getDistTrav()));

                    if (iter.hasNext()) {
                        um = iter.next();
                    } else {
                        um = null;
                    }
                } else {
                    // A day with no matching entry gets a zero-height bar and a "0" label.
                    Double ratio = 0.0;
                    ratios.add(ratio);
                    distances.add("0");
                }
            }

            BarChartHelper.draw(getContext(), days, distances, ratios, distanceChartContainer);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The data is saved only when present, so a restore without it leaves the field null.
        if(outState !=  null && userMetricsResponse != null) {
            String jsonString = DrivianRestApi.getGsonBuilder().toJson(userMetricsResponse);
            outState.putString("userMetricsResponse", jsonString);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Recorded so that setUserMetricsResponse knows whether to redraw right away.
        isVisible = isVisibleToUser;
        // The pager can mark the page visible before it is attached; onCreateView draws it then.
        if (isVisibleToUser && getContext() != null){

            setupView();

            if(userMetricsResponse == null) {
                // The warning is placed on the parent fragment's view, which requires this page to
                // be nested in a parent fragment.
                View parentView = getParentFragment().getView();
                GlobalInformationHelper noHistoricalDataHelper = new GlobalInformationHelper();
                noHistoricalDataHelper.showGlobalInformation(parentView, getContext(), GlobalInformationActivity.WARNING,
                        getResources().getString(R.string.no_historical_data_error_title),
                        getContext().getResources().getString(R.string.no_historical_data_error_description)
                );
            }
        }
    }
}
