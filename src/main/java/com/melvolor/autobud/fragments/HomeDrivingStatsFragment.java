/*
 * Shows a driving-style summary for either the signed-in user or a friend: a chart plus an overall
 * score and separate safety and economy numbers. The model comes in as JSON from the fragment
 * arguments on first creation, or from the saved state when the fragment is re-created.
 * onSaveInstanceState writes it back under the same "user" or "friend" key. setupView fills the
 * inflated layout from whichever model is set. It runs again when the page becomes visible, or
 * when setUser supplies new data while the page is visible.
 */
package com.melvolor.autobud.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.helpers.DrivingStyleChartHelper;
import com.melvolor.autobud.models.Friend;
import com.melvolor.autobud.models.User;

import java.util.Locale;

public class HomeDrivingStatsFragment extends SpinnerFragment
{

    /**
     * Root of the inflated layout, kept so setupView can refill it after onCreateView has
     * returned; null until onCreateView runs.
     */
    private LinearLayout view;
    private User user;
    private Friend friend;
    /**
     * Last value passed to setUserVisibleHint; setUser reads it to decide whether to redraw at
     * once or wait.
     */
    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        view = (LinearLayout) inflater.inflate(R.layout.fragment_home_driving_stats, container, false);
        Gson gson = new Gson();
        // On first creation the model comes from the arguments, which must be present; "user" is
        // checked first, and "friend" is read only when no user JSON was passed.
        if (savedInstanceState == null)
        {
            if (getArguments().getString("user") != null)
            {
                user = gson.fromJson(getArguments().getString("user"),
                        User.class);
            } else if (getArguments().getString("friend") != null)
            {
                friend = gson.fromJson(getArguments().getString("friend"),
                        Friend.class);
            }

        } else
        {
            // Both keys are read, because onSaveInstanceState stores each model that was set.
            String userObj = savedInstanceState.getString("user");
            String friendObj = savedInstanceState.getString("friend");
            if (userObj != null)
            {
                // Parsed with the DrivianRestApi Gson setup, the same one onSaveInstanceState uses
                // to write it, so the saved JSON reads back the same way.
                user = DrivianRestApi.getGsonBuilder().fromJson(userObj,
                        User.class);
            }
            if (friendObj != null)
            {
                friend = DrivianRestApi.getGsonBuilder().fromJson(friendObj,
                        Friend.class);
            }
        }
        return setupView();
    }

    private View setupView()
    {
        // A set user takes priority over a set friend; with neither set, the layout is returned
        // unchanged.
        if ((user != null) && (view != null))
        {

            RelativeLayout chart = (RelativeLayout) view.findViewById(R.id.drivingStyleChart);
            // Dimension resources come back as float pixels and are rounded to whole pixels for
            // the chart helper.
            int strokeSize = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_stroke));
            int iconsMargin = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_margin));
            DrivingStyleChartHelper.draw(getContext(), user.getSafety(), user.getEconomy(), 270, strokeSize, iconsMargin, chart);
            TextView score = (TextView) view.findViewById(R.id.drivingScore);
            // The overall score is the mean of economy and safety, computed in doubles so the half
            // is kept: safety 80 and economy 75 give 77.5, which Math.round shows as 78.
            double scoreDouble = ((double) user.getEconomy() + (double) user.getSafety()) / 2;
            score.setText(String.format(Locale.getDefault(), "%d", Math.round(scoreDouble)));
            TextView safety = (TextView) view.findViewById(R.id.safety);
            safety.setText(String.format(Locale.getDefault(), "%d", user.getSafety()));
            TextView economy = (TextView) view.findViewById(R.id.economy);
            economy.setText(String.format(Locale.getDefault(), "%d", user.getEconomy()));
        } else if (friend != null)
        {
            RelativeLayout chart = (RelativeLayout) view.findViewById(R.id.drivingStyleChart);
            int strokeSize = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_stroke));
            int iconsMargin = Math.round(getContext().getResources().getDimension(R.dimen.driving_chart_margin));
            DrivingStyleChartHelper.draw(getContext(), friend.getSafety(), friend.getEconomy(), 270, strokeSize, iconsMargin, chart);
            TextView score = (TextView) view.findViewById(R.id.drivingScore);
            double scoreDouble = ((double) friend.getEconomy() + (double) friend.getSafety()) / 2;
            score.setText(String.format(Locale.getDefault(), "%d", Math.round(scoreDouble)));
            TextView safety = (TextView) view.findViewById(R.id.safety);
            safety.setText(String.format(Locale.getDefault(), "%d", friend.getSafety()));
            TextView economy = (TextView) view.findViewById(R.id.economy);
            economy.setText(String.format(Locale.getDefault(), "%d", friend.getEconomy()));
        }
        return view;
    }

    /**
     * Replaces the user model and redraws only while the page is visible; otherwise the next
     * visibility change or onCreateView draws it.
     */
    public void setUser(User u)
    {
        this.user = u;
        if (isVisible)
        {
            setupView();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (isVisibleToUser)
        {
            // Redraws on every show, so data that arrived while the page was hidden appears.
            setupView();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            // Each model is stored only when set, so on restore a missing key leaves that field
            // null.
            if (user != null)
            {
                String userObj = DrivianRestApi.getGsonBuilder().toJson(user);
                outState.putString("user", userObj);
            }
            if (friend != null)
            {
                String friendObj = DrivianRestApi.getGsonBuilder().toJson(friend);
                outState.putString("friend", friendObj);
            }


        }
    }


}
