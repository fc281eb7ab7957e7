/*
 * Shows a popup for either a badge or a rank, chosen by the "type" argument, with "badge" or
 * "rank" as an index into the image arrays here and the text arrays from BadgesHelper. For an
 * unseen badge or any rank it wires a share button that builds a separate share view. That view is
 * either shared at once or shared after storage permission is granted. The share view and the
 * shareBadge flag are kept in fields so onRequestPermissionsResult can finish the share after the
 * permission dialog returns.
 */
package com.melvolor.autobud.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.ShareHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BadgesDialogFragment extends DialogFragment {

    /**
     * Created in onCreate, so it exists before the share listener can log events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int STORAGE_PERMISSION = 0;

    /**
     * Indexed by the "badge" argument, 0 to 20. Positions must line up with the BadgesHelper badge
     * title, description and subtitle arrays, as the same index reads all of them.
     */
    private final int[] imageBadgeList = new int[]{R.drawable.ic_popup_the_apprentice_big, R.drawable.ic_popup_socks_sandals_big,
            R.drawable.ic_popup_hardly_working_big, R.drawable.ic_popup_autobuddy_big,
            R.drawable.ic_popup_hint_award_big, R.drawable.ic_popup_mad_maxi_big,
            R.drawable.ic_popup_dalai_driver_big, R.drawable.ic_popup_couch_hater_big,
            R.drawable.ic_popup_trailer_fabulous_big, R.drawable.ic_popup_coffee_sipper_big,
            R.drawable.ic_popup_fiber_award_big, R.drawable.ic_popup_method_man_big,
            R.drawable.ic_popup_usual_suspect_big, R.drawable.ic_popup_regular_six_big,
            R.drawable.ic_popup_autobud_daddy_big, R.drawable.ic_popup_king_constant_i_big,
            R.drawable.ic_popup_tourist_big, R.drawable.ic_popup_journey_man_big,
            R.drawable.ic_popup_the_wanderer_big, R.drawable.ic_popup_ss_voyager_big,
            R.drawable.ic_popup_zuckerberg_award_big
    };

    /**
     * Indexed by the "rank" argument, 0 to 9, in the same order as the BadgesHelper rank title and
     * subtitle arrays.
     */
    private final int[] imageRankList = new int[]{R.drawable.ic_popup_trust_fund_baby_big, R.drawable.ic_popup_motorhead_big,
            R.drawable.ic_popup_bad_to_the_bone_big, R.drawable.ic_popup_big_spender_big,
            R.drawable.ic_popup_gas_guzzler_big, R.drawable.ic_popup_smooth_operator_big,
            R.drawable.ic_popup_cool_as_ice_big, R.drawable.ic_popup_easy_rider_big,
            R.drawable.ic_popup_tree_hugger_big, R.drawable.ic_popup_road_guru_big
    };

    /**
     * Each value is the position of the matching drawable in imageBadgeList; for example, 6 is
     * ic_popup_dalai_driver_big.
     */
    private final int DALAI_DRIVER = 6;
    private final int TOURIST = 16;
    private final int JOURNEYMAN = 17;
    private final int THE_WANDERER = 18;
    private final int SS_VOYAGER = 19;
    private final int[] arrayDistances = new int[]{DALAI_DRIVER, TOURIST, JOURNEYMAN, THE_WANDERER, SS_VOYAGER};

    private View view;

    /**
     * Holds the last share view built by the click listener until the permission result arrives.
     */
    private View shareView;

    /**
     * Values of the "type" argument.
     */
    private final int BADGE = 0;
    private final int RANK = 1;

    /**
     * True when the pending share is a badge and false for a rank; it picks the share text in
     * onRequestPermissionsResult.
     */
    private boolean shareBadge;

    public BadgesDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Arguments must be set before showing. getInt and getBoolean return 0 and false when a
        // key is absent, so a missing type shows a badge and a missing looked counts as not seen.
        if (getArguments().getInt("type") == BADGE) {

            if(getArguments().getBoolean("looked")){
                view = inflater.inflate(R.layout.badge_popup_looked, container, false);
            } else {
                view = inflater.inflate(R.layout.badge_popup, container, false);
                initializeBadge(getArguments().getInt("badge"), getArguments().getBoolean("looked"));
            }

            // Runs for both badge layouts, so badge_popup_looked must also hold image, title,
            // description and subtitle views. For a looked badge the image stays as the layout
            // sets it.
            initializeBadge(getArguments().getInt("badge"), getArguments().getBoolean("looked"));
        } else if (getArguments().getInt("type") == RANK) {
            view = inflater.inflate(R.layout.rank_popup, container, false);
            initializeRank(getArguments().getInt("rank"));
        }

        // Every popup layout needs a badgeLayout view. view is only inflated for BADGE or RANK, so
        // type must be one of them.
        LinearLayout badgeLayout = view.findViewById(R.id.badgeLayout);

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Sizes the popup from the screen, truncated to whole pixels: a 1920 by 1080 screen gives
        // 1920 × 0.743 = 1426.56, so 1426 high, and 1080 × 0.807 = 871.56, so 871 wide.
        Double height = displayMetrics.heightPixels * 0.743;
        Double width = displayMetrics.widthPixels * 0.807;
        badgeLayout.getLayoutParams().height = height.intValue();
        badgeLayout.getLayoutParams().width = width.intValue();

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Looked badges get no share listener, so their layout needs no share view.
        if(!getArguments().getBoolean("looked")) {
            LinearLayout share = view.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getArguments().getInt("type") == BADGE) {

                        // container only supplies layout parameters; the share view is never added
                        // to the dialog.
                        shareView = LayoutInflater.from(getActivity()).inflate(R.layout.view_share_badge, container, false);

                        mFirebaseAnalytics.logEvent("share_achievement", null);

                        int badge = getArguments().getInt("badge");

                        ImageView imageView = shareView.findViewById(R.id.image);
                        imageView.setImageResource(imageBadgeList[badge]);

                        TextView title = shareView.findViewById(R.id.title);
                        title.setText(BadgesHelper.getBadgesTitlesArray(getContext())[badge]);

                        TextView description = shareView.findViewById(R.id.description);
                        description.setText(BadgesHelper.getBadgesDescriptionsArray(getContext())[badge]);

                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        // Set before the permission request so the result callback knows which
                        // text to use.
                        shareBadge = true;
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSION);
                        } else {
                            // Permission is already granted, so the badge is shared immediately
                            // with the badge text.
                            ShareHelper.shareView(getActivity(), shareView, getResources().getString(R.string.share_badge_text), 503, 629);
                        }

                    } else if (getArguments().getInt("type") == RANK) {

                        shareView = LayoutInflater.from(getActivity()).inflate(R.layout.view_share_badge, container, false);

                        mFirebaseAnalytics.logEvent("share_rank", null);

                        int rank = getArguments().getInt("rank");

                        ImageView imageView = shareView.findViewById(R.id.image);
                        imageView.setImageResource(imageRankList[rank]);

                        TextView title = shareView.findViewById(R.id.title);
                        title.setText(BadgesHelper.getRanksTitlesArray(getContext())[rank]);

                        TextView description = shareView.findViewById(R.id.description);
                        description.setText(BadgesHelper.getRanksSubtitlesArray(getContext())[rank]);

                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        // false marks a rank share, which uses share_achievement_text when the
                        // permission result comes back.
                        shareBadge = false;
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSION);
                        } else {
                            ShareHelper.shareView(getActivity(), shareView, getResources().getString(R.string.share_achievement_text), 503, 629);
                        }

                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case STORAGE_PERMISSION:
                // grantResults is empty when the request is interrupted, so the length check
                // guards the index. A denial ends here with nothing shared.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(shareBadge) {
                        ShareHelper.shareView(getActivity(), shareView, getResources().getString(R.string.share_badge_text), 503, 629);
                    } else {
                        ShareHelper.shareView(getActivity(), shareView, getResources().getString(R.string.share_achievement_text), 503, 629);
                    }

                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        getDialog().cancel();
    }

    /**
     * Reads title, description and subtitle by the same badge index, so an index past the end of a
     * BadgesHelper array throws.
     */
    private void initializeBadge(int badge, boolean looked) {
        ImageView imageView = view.findViewById(R.id.image);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        TextView subtitle = view.findViewById(R.id.subtitle);

        title.setText(BadgesHelper.getBadgesTitlesArray(getContext())[badge]);
        description.setText(BadgesHelper.getBadgesDescriptionsArray(getContext())[badge]);

        if(!looked) {
            imageView.setImageResource(imageBadgeList[badge]);
        }

        Boolean set = false;
        for (int distance : arrayDistances) {
            if (distance == badge) {
                set = true;
            }
        }

        if (set) {
            subtitle.setText(BadgesHelper.getBadgesSubtitlesArray(getContext())[badge]);
        } else {
            subtitle.setText(BadgesHelper.getBadgesSubtitlesArray(getContext())[badge]);
        }
    }


    /**
     * Rank popups always set the image, the title and the rank subtitle, which is shown as the
     * description.
     */
    private void initializeRank(int rank) {
        ImageView imageView = view.findViewById(R.id.image);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);

        title.setText(BadgesHelper.getRanksTitlesArray(getContext())[rank]);
        description.setText(BadgesHelper.getRanksSubtitlesArray(getContext())[rank]);

        imageView.setImageResource(imageRankList[rank]);
    }
}
