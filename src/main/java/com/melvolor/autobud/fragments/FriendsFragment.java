/*
 * Hosts two child pages, the following list and incoming follow requests, in a tabbed ViewPager.
 * onCreate builds parallel lists of page fragments and titles, which the inner adapter reads by
 * position. onCreateView then wires the pager and tab strip and swaps each tab for a custom view
 * that holds a title and a badge. When the page becomes visible it may request an interstitial ad
 * and refreshes the requests badge from the stored user. onActivityResult passes results on to the
 * live child pages.
 */
package com.melvolor.autobud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class FriendsFragment extends SpinnerFragment {

    /**
     * Tab index of the following page; that tab's custom view is marked selected when the tabs are
     * built.
     */
    private static final int FOLLOWING = 0;
    /**
     * Stays null until onCreateView runs; setUserVisibleHint checks it so the badge is not touched
     * before the tabs exist.
     */
    private View view;
    private TabLayout tabLayout;
    private List<Fragment> mFragmentList;
    private List<String> mFragmentTitleList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two lists are parallel: index i is both page i and its title. setRequestsBadge
        // relies on the requests page being at index 1.
        mFragmentList = new ArrayList<>();
        mFragmentTitleList = new ArrayList<>();

        mFragmentList.add(new FriendsFollowingFragment());
        mFragmentTitleList.add(getResources().getString(R.string.following));

        mFragmentList.add(new FriendsRequestsFragment());
        mFragmentTitleList.add(getResources().getString(R.string.requests));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // An ad is requested only when this is not the first session, no remove-ads purchase is
        // stored and the user is not a tester.
        if (isVisibleToUser){

            boolean firstSession = InterstitialHelper.isFirstSession(getContext());
            boolean purchased = RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext());
            boolean testerUser = UserHelper.isTester(getContext());

            if (!firstSession && !purchased && !testerUser) {
                InterstitialHelper.getInteractionInterstitial(getContext());
            }

            // The badge lives in tab custom views, which exist only after onCreateView has run
            // setupTabIcons.
            if (view != null){
                User user = UserHelper.getUser(getContext());
                if (user != null){
                    setRequestsBadge(user.getRequestsNNotif());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_friends, container, false);

        // Sets the process-wide default font for Calligraphy, and does so again each time this
        // view is created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, using the page titles.
        // setupTabIcons must run after it, because it replaces those tabs' views.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        return view;
    }

    private void setupTabIcons() {

        // Repeats the title order from onCreate; indexing titles[i] requires the tab count to stay
        // at two or fewer.
        String[] titles = {getResources().getString(R.string.following),getResources().getString(R.string.requests)};

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View view = tab.setCustomView(R.layout.tab_text_with_badge).getCustomView();

            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(titles[i]);
        }

        // Marks the first tab's custom view as selected so its styling matches the page the pager
        // shows first.
        TabLayout.Tab tab = tabLayout.getTabAt(FOLLOWING);
        View selectedView = tab.getCustomView();
        selectedView.setSelected(true);
    }

    private void setBadge(final int value, final int tab){

        View view = tabLayout.getTabAt(tab).getCustomView();

        final TextView viewBadge = (TextView) view.findViewById(R.id.tab_badge);
        // For example, value 3 shows a visible "3". A value of 0 or less still sets the text, but
        // the badge is hidden with GONE.
        viewBadge.setText(String.format(Locale.getDefault(), "%d", value));

        int badgeVisibility;
        if (value > 0){
            badgeVisibility = View.VISIBLE;
        }else{
            badgeVisibility = View.GONE;
        }
        view.findViewById(R.id.tab_badge).setVisibility(badgeVisibility);
    }

    public void setRequestsBadge(final int value){
        // Index 1 is the requests tab, following the add order in onCreate.
        setBadge(value, 1);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager nests the pages inside this fragment, so getParentFragment in
        // each page returns this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getChildFragmentManager();
        if(fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments == null || fragments.size() == 0) return;

            // Child pages do not get these results on their own, so each attached page that is not
            // being removed is handed the result.
            for (Fragment fragment : fragments) {
                if (fragment != null && !fragment.isDetached()
                        && !fragment.isRemoving()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * A non-static inner class, so it reads the outer lists directly. getItem returns the same
     * instances that were created in onCreate.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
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


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
