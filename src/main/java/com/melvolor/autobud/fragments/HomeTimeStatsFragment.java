/*
 * Draws a seven-day bar chart of travel time, one bar per day ending today. The data comes from a
 * metrics response passed as JSON in the arguments, or from the saved state, and
 * onSaveInstanceState writes it back. setupView first finds the largest travel time in the
 * response. It then walks the seven days oldest first alongside the list entries, turning each
 * matched day into a bar height relative to that largest value plus a label, and days without an
 * entry get zero. The chart is redrawn when the page becomes visible or when
 * setUserMetricsResponse brings data while visible; a visible page with no data shows a warning
 * over the parent fragment's view.
 */
package com.melvolor.autobud.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.models.UserMetricsData;
import com.melvolor.autobud.models.UserMetricsResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeTimeStatsFragment extends SpinnerFragment
{


    /**
     * Root of the inflated layout, kept so later calls to setupView can redraw into it; null
     * before onCreateView.
     */
    private LinearLayout view;
    /**
     * Reset in onCreate, then mirrors setUserVisibleHint; setUserMetricsResponse redraws only when
     * it is true.
     */
    private boolean isVisible;
    private UserMetricsResponse userMetricsResponse;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isVisible = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        view = (LinearLayout) inflater.inflate(R.layout.fragment_home_time_stats, container, false);
        TextView subtitle = (TextView) view.findViewById(R.id.lastSevenDaysLabel);
        // Subtitle combines the seven-days label with the hours unit in parentheses.
        String last7DaysLabel = getContext().getResources().getString(R.string.last_7_days) + " (" + getContext().getResources().getString(R.string.units_hours) + ")";
        subtitle.setText(last7DaysLabel);
        Gson gson = new Gson();
        if (savedInstanceState == null)
        {
            if (getArguments().getString("userMetricsResponse") != null)
            {
                userMetricsResponse = gson.fromJson(getArguments().getString("userMetricsResponse"),
                        UserMetricsResponse.class);
            }

        } else
        {
            String userMetricsResponseObj = savedInstanceState.getString("userMetricsResponse");

            // Read back with the same DrivianRestApi Gson setup that onSaveInstanceState writes
            // with.
            if (userMetricsResponseObj != null)
            {
                userMetricsResponse = DrivianRestApi.getGsonBuilder().fromJson(userMetricsResponseObj,
                        UserMetricsResponse.class);
            }
        }
        return setupView();
    }


    public void setUserMetricsResponse(UserMetricsResponse u)
    {
        this.userMetricsResponse = u;
        if (isVisible)
        {
            setupView();
        }
    }

    private View setupView()
    {
        // Draws nothing until both the layout exists and data has arrived; the layout is returned
        // either way.
        if ((userMetricsResponse != null) && (view != null))
        {

            LinearLayout chart = (LinearLayout) view.findViewById(R.id.timeChartContainer);

            List<UserMetricsData> userMetricsDataList = userMetricsResponse.getMetricsData();
            Iterator<UserMetricsData> i = userMetricsDataList.listIterator();
            // The maximum is taken over every entry in the list, including any outside the seven
            // days shown, and all bars are scaled against it.
            long valueMax = 0;
            while (i.hasNext())
            {
                UserMetricsData element = i.next();
                if (element.getTimeTrav() > valueMax)
                {
                    valueMax = element.getTimeTrav();
                }
            }

            List<Double> ratios = new ArrayList<>();
            List<String> valueLabels = new ArrayList<>();
            List<String> dateLabels = new ArrayList<>();

            // Fixed US-locale pattern used only to build lookup keys, so they match the response's
            // date strings whatever the device locale.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            String pattern = df.toLocalizedPattern(); // short localized date pattern
            // Removes the year letters along with at most one separator on each side: "M/d/yy"
            // becomes "M/d" and "yy-MM-dd" becomes "MM-dd".
            pattern = pattern.replaceAll("\\W?[Yy]+\\W?", "");  // same pattern with the year removed
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);

            // Single cursor into the list; matching in one pass relies on the entries being in
            // ascending date order.
            Iterator<UserMetricsData> iterator = userMetricsDataList.listIterator();
            UserMetricsData userMetricsData;
            if (iterator.hasNext())
            {
                userMetricsData = iterator.next();
            } else
            {
                userMetricsData = null;
            }

            // Oldest day first, so the three lists run left to right and end with today at daysAgo
            // 0.
            for (int daysAgo = 6; daysAgo >= 0; daysAgo--)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -daysAgo);
                dateLabels.add(sdf.format(calendar.getTime()));
                if (userMetricsData != null)
                {
                    // The key must equal getDate() exactly: a "yyyy-MM-dd" date followed by the
                    // midnight suffix "T00:00:00".
                    String comparisonDate = dateFormat.format(calendar.getTime()) + "T00:00:00";
                    if (comparisonDate.equals(userMetricsData.getDate()))
                    {
                        double valueX = userMetricsData.getTimeTrav();
                        // Bar height as a share of the largest value: 3600 against a maximum of
                        // 7200 gives 0.5.
                        double ratio = valueX / valueMax;
                        ratios.add(ratio);
                        String valueLabel = TimeHelper.getTimeFromSeconds(userMetricsData.getTimeTrav());
                        valueLabels.add(valueLabel);
                        // The cursor advances only on a match; an unmatched entry stays current
                        // and is compared with the next day.
                        if (iterator.hasNext())
                        {
                            userMetricsData = iterator.next();
                        } else
                        {
                            userMetricsData = null;
                        }

                    } else
                    {
                        // A day without an entry gets a zero-height bar and a "0" label, so all
                        // three lists always end with seven items.
                        ratios.add(0.0);
                        valueLabels.add("0");
                    }
                } else
                {
                    ratios.add(0.0);
                    valueLabels.add("0");
                }

            }
            // Receives three parallel lists in which index 0 is the oldest day.
            BarChartHelper.draw(getContext(), dateLabels, valueLabels, ratios, chart);


        }
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        // The pager can mark the page visible before it is attached; onCreateView draws it then.
        if (isVisibleToUser && getContext() != null)
        {
            setupView();

            // No data even after drawing, so a warning is shown using the parent fragment's view
            // and this fragment's context.
            if (userMetricsResponse == null)
            {
                View v = getParentFragment().getView();
                GlobalInformationHelper gih = new GlobalInformationHelper();
                gih.showGlobalInformation(v, getContext(), GlobalInformationActivity.WARNING, getResources().getString(R.string.no_historical_data_error_title), getContext().getResources().getString(R.string.no_historical_data_error_description));
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            if (userMetricsResponse != null)
            {
                // Stored under the same key that onCreateView reads back on re-creation.
                String userMetricsResponseObj = DrivianRestApi.getGsonBuilder().toJson(userMetricsResponse);
                outState.putString("userMetricsResponse", userMetricsResponseObj);

            }

        }
    }


}
