/*
 * Compares a user's badges before and after an update, opens a BadgesDialogFragment for each newly
 * earned badge and stores the updated user. It also builds localized title, subtitle and
 * description arrays: 21 entries for badges and 10 for ranks. Entries at the same index describe
 * the same badge or rank, so a new entry must go at the same position in every array of its kind.
 * showRank opens the same dialog for a single rank.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.melvolor.autobud.R;
import com.melvolor.autobud.fragments.BadgesDialogFragment;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;

public class BadgesHelper {

    /**
     * Badge keys must be numeric strings because each new one reaches the dialog through
     * Integer.parseInt; a non-numeric key throws before the user is saved. For example, if user
     * holds keys 1 and 4 and userUpdated holds 1, 4 and 7, only badge 7 is marked unseen and
     * shown. Several new badges open several dialogs at once, all with the empty tag.
     */
    public static void showBadges(AppCompatActivity activity, User user, User userUpdated, int type){
        ArrayList<String> oldBadges = new ArrayList<>();
        ArrayList<Boolean> wasSeenList = new ArrayList<>();

        // Collects the keys the user already had; the check below is a linear contains on this
        // list.
        for(User.Badges b : user.getBadges()){
            oldBadges.add(b.getBadgeKey());
            wasSeenList.add(b.wasSeen());
        }

        for(int i=0; i<userUpdated.getBadges().size(); i++){
            if(!oldBadges.contains(userUpdated.getBadges().get(i).getBadgeKey())){
                // The unseen flag is set on userUpdated, the object passed to the save at the end.
                userUpdated.getBadges().get(i).setWasSeen(false);
                DialogFragment dialogFragment = new BadgesDialogFragment();
                Bundle args = new Bundle();
                args.putInt("type", type);
                // Every badge popup opened from here is sent with looked set to false.
                args.putBoolean("looked", false);
                args.putInt("badge", Integer.parseInt(userUpdated.getBadges().get(i).getBadgeKey()));
                dialogFragment.setArguments(args);
                dialogFragment.show(activity.getSupportFragmentManager(), "");
            }
        }

        // Reached whenever the loop finishes, even if no badge was new, so userUpdated replaces
        // the stored user.
        UserHelper.saveUserOnSharedPreferences(activity, userUpdated);
    }

    /**
     * The strings are resolved at call time from the context's resources and current locale. There
     * are 21 titles, in the badge order shared by the subtitle and description arrays.
     */
    public static String[] getBadgesTitlesArray(Context context){
        String[] badgesTitles = {context.getResources().getString(R.string.the_apprentice_title),
                                context.getResources().getString(R.string.socks_sandals_title),
                                context.getResources().getString(R.string.hardly_working_title),
                                context.getResources().getString(R.string.autobuddy_title),
                                context.getResources().getString(R.string.hint_award_title),
                                context.getResources().getString(R.string.mad_maxi_title),
                                context.getResources().getString(R.string.dalai_driver_title),
                                context.getResources().getString(R.string.couch_hater_title),
                                context.getResources().getString(R.string.trailer_fabulous_title),
                                context.getResources().getString(R.string.coffee_sipper_title),
                                context.getResources().getString(R.string.fiber_award_title),
                                context.getResources().getString(R.string.method_man_title),
                                context.getResources().getString(R.string.usual_suspect_title),
                                context.getResources().getString(R.string.regular_six_title),
                                context.getResources().getString(R.string.autobud_daddy_title),
                                context.getResources().getString(R.string.king_constant_title),
                                context.getResources().getString(R.string.tourist_title),
                                context.getResources().getString(R.string.journey_man_title),
                                context.getResources().getString(R.string.the_wanderer_title),
                                context.getResources().getString(R.string.ss_voyager_title),
                                context.getResources().getString(R.string.zuckerberg_award_title)};

        return badgesTitles;
    }

    /**
     * Ten rank titles; index i here describes the same rank as index i of the rank subtitles.
     */
    public static String[] getRanksTitlesArray(Context context){
        String[] ranksTitles = {context.getResources().getString(R.string.trust_fund_baby_title),
                                context.getResources().getString(R.string.motorhead_title),
                                context.getResources().getString(R.string.bad_to_the_bone_title),
                                context.getResources().getString(R.string.big_spender_title),
                                context.getResources().getString(R.string.gas_guzzler_title),
                                context.getResources().getString(R.string.smooth_operator_title),
                                context.getResources().getString(R.string.cool_as_ice_title),
                                context.getResources().getString(R.string.easy_rider_title),
                                context.getResources().getString(R.string.tree_hugger_title),
                                context.getResources().getString(R.string.road_guru_title)};

        return ranksTitles;
    }

    /**
     * Rank descriptions, ordered like getRanksTitlesArray.
     */
    public static String[] getRanksSubtitlesArray(Context context){
        // Plain lookups with no format arguments, unlike the badge subtitles.
        String[] ranksSubtitles = {context.getResources().getString(R.string.trust_fund_baby_description),
                context.getResources().getString(R.string.motorhead_description),
                context.getResources().getString(R.string.bad_to_the_bone_description),
                context.getResources().getString(R.string.big_spender_description),
                context.getResources().getString(R.string.gas_guzzler_description),
                context.getResources().getString(R.string.smooth_operator_description),
                context.getResources().getString(R.string.cool_as_ice_description),
                context.getResources().getString(R.string.easy_rider_description),
                context.getResources().getString(R.string.tree_hugger_description),
                context.getResources().getString(R.string.road_guru_description)};

        return ranksSubtitles;
    }

    public static String[] getBadgesSubtitlesArray(Context context){
        // Index 5 is formatted with 100, and indices 7 to 15 with 4, 20, 12, 2, 3, 4, 6, 9 and 12.
        // Indices 6 and 16 to 19 receive a distance phrase for 100, 100, 250, 500 and 1000, taken
        // from the miles string when UnitLocale.getDefault() is Imperial and from the kilometers
        // string otherwise, with the same number in both cases. The unit string is lowercased and
        // its %.2f is replaced with %d so an int can be formatted; for example, a pattern "%.2f
        // KM" would become "%d km" and then "100 km".
        String[] badgesSubtitles = {context.getResources().getString(R.string.the_apprentice_subtitle),
                context.getResources().getString(R.string.socks_sandals_subtitle),
                context.getResources().getString(R.string.hardly_working_subtitle),
                context.getResources().getString(R.string.autobuddy_subtitle),
                context.getResources().getString(R.string.hint_award_subtitle),
                String.format(context.getResources().getString(R.string.mad_maxi_subtitle), 100),
                String.format(context.getResources().getString(R.string.dalai_driver_subtitle),UnitLocale.getDefault() == UnitLocale.Imperial ? String.format(context.getResources().getString(R.string.units_miles).toLowerCase().replace("%.2f", "%d"), 100) : String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase().replace("%.2f", "%d"), 100)),
                String.format(context.getResources().getString(R.string.couch_hater_subtitle), 4),
                String.format(context.getResources().getString(R.string.trailer_fabulous_subtitle), 20),
                String.format(context.getResources().getString(R.string.coffee_sipper_subtitle), 12),
                String.format(context.getResources().getString(R.string.fiber_award_subtitle), 2),
                String.format(context.getResources().getString(R.string.method_man_subtitle), 3),
                String.format(context.getResources().getString(R.string.usual_suspect_subtitle), 4),
                String.format(context.getResources().getString(R.string.regular_six_subtitle), 6),
                String.format(context.getResources().getString(R.string.autobud_daddy_subtitle), 9),
                String.format(context.getResources().getString(R.string.king_constant_subtitle), 12),
                String.format(context.getResources().getString(R.string.tourist_subtitle),UnitLocale.getDefault() == UnitLocale.Imperial ? String.format(context.getResources().getString(R.string.units_miles).toLowerCase().replace("%.2f", "%d"), 100) : String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase().replace("%.2f", "%d"), 100)),
                String.format(context.getResources().getString(R.string.journey_man_subtitle),UnitLocale.getDefault() == UnitLocale.Imperial ? String.format(context.getResources().getString(R.string.units_miles).toLowerCase().replace("%.2f", "%d"), 250) : String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase().replace("%.2f", "%d"), 250)),
                String.format(context.getResources().getString(R.string.the_wanderer_subtitle),UnitLocale.getDefault() == UnitLocale.Imperial ? String.format(context.getResources().getString(R.string.units_miles).toLowerCase().replace("%.2f", "%d"), 500) : String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase().replace("%.2f", "%d"), 500)),
                String.format(context.getResources().getString(R.string.ss_voyager_subtitle),UnitLocale.getDefault() == UnitLocale.Imperial ? String.format(context.getResources().getString(R.string.units_miles).toLowerCase().replace("%.2f", "%d"), 1000) : String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase().replace("%.2f", "%d"), 1000)),
                context.getResources().getString(R.string.zuckerberg_award_subtitle)};

        return badgesSubtitles;
    }

    public static String[] getBadgesDescriptionsArray(Context context){
        // 21 descriptions in the same order as the badge titles and subtitles, used without
        // formatting.
        String[] badgesDescriptions = {context.getResources().getString(R.string.the_apprentice_description),
                                context.getResources().getString(R.string.socks_sandals_description),
                                context.getResources().getString(R.string.hardly_working_description),
                                context.getResources().getString(R.string.autobuddy_description),
                                context.getResources().getString(R.string.hint_award_description),
                                context.getResources().getString(R.string.mad_maxi_description),
                                context.getResources().getString(R.string.dalai_driver_description),
                                context.getResources().getString(R.string.couch_hater_description),
                                context.getResources().getString(R.string.trailer_fabulous_description),
                                context.getResources().getString(R.string.coffee_sipper_description),
                                context.getResources().getString(R.string.fiber_award_description),
                                context.getResources().getString(R.string.method_man_description),
                                context.getResources().getString(R.string.usual_suspect_description),
                                context.getResources().getString(R.string.regular_six_description),
                                context.getResources().getString(R.string.autobud_daddy_description),
                                context.getResources().getString(R.string.king_constant_description),
                                context.getResources().getString(R.string.tourist_description),
                                context.getResources().getString(R.string.journey_man_description),
                                context.getResources().getString(R.string.the_wanderer_description),
                                context.getResources().getString(R.string.ss_voyager_description),
                                context.getResources().getString(R.string.zuckerberg_award_description)};

        return badgesDescriptions;
    }

    /**
     * rankKey must be numeric or Integer.parseInt throws. The dialog receives the same type and
     * looked=false arguments as a badge popup, but the index goes under "rank" instead of "badge".
     */
    public static void showRank(AppCompatActivity activity, String rankKey, int type){
        DialogFragment dialogFragment = new BadgesDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("looked", false);
        args.putInt("rank", Integer.parseInt(rankKey));
        dialogFragment.setArguments(args);
        dialogFragment.show(activity.getSupportFragmentManager(), "");
    }

}
