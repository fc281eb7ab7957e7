/*
 * Shows a three-page swipeable tips pager with a circle indicator the first time the app runs, and
 * goes straight to StartActivity on later launches. The choice rests on the "firstTime" flag in
 * the "firstTimeLaunched" preferences, which defaults to true and becomes false only when the
 * button is pressed. The button then starts StartActivity in a new, cleared task.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.OnboardingTip1Fragment;
import com.melvolor.autobud.fragments.OnboardingTip2Fragment;
import com.melvolor.autobud.fragments.OnboardingTip3Fragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnBoardingActivity extends GlobalInformationActivity {

    /**
     * Backs the pager adapter; addFragment writes into it, so it must be created before
     * setupViewPager runs.
     */
    private List<Fragment> mFragmentList;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("firstTimeLaunched", MODE_PRIVATE);
        Boolean isFirstTimeLaunched = preferences.getBoolean("firstTime", true);

        // Returning users are forwarded and this activity finishes; the code after this branch
        // still runs, so the button lookup is null-checked because this path never sets the
        // layout.
        if(!isFirstTimeLaunched) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {

            setContentView(R.layout.activity_onboarding);

            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            mFragmentList = new ArrayList<>();

            ViewPager mViewPager = findViewById(R.id.pager);
            setupViewPager(mViewPager);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        RelativeLayout button = findViewById(R.id.button);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = getSharedPreferences("firstTimeLaunched", MODE_PRIVATE).edit();
                    // Clearing first leaves the flag as the only key in this preferences file, and
                    // commit writes it synchronously before StartActivity is launched.
                    editor.clear();
                    editor.putBoolean("firstTime", false);
                    editor.commit();

                    mFirebaseAnalytics.logEvent("startup_lets_go_button", null);

                    Intent intent = new Intent(OnBoardingActivity.this, StartActivity.class);
                    // NEW_TASK combined with CLEAR_TASK removes this activity and everything below
                    // it, so Back from StartActivity does not return to onboarding.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        OnboardingTip1Fragment firstTip = new OnboardingTip1Fragment();
        OnboardingTip2Fragment secondTip = new OnboardingTip2Fragment();
        OnboardingTip3Fragment thirdTip = new OnboardingTip3Fragment();
        adapter.addFragment(firstTip);
        adapter.addFragment(secondTip);
        adapter.addFragment(thirdTip);

        viewPager.setAdapter(adapter);
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    /**
     * Page count and order follow mFragmentList; getItem returns the stored instances rather than
     * creating new ones.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
