package com.melvolor.autobud.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvolor.autobud.R;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.User;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats distances (km), speeds (km/h), altitudes (m) and CO2 (g/km) in the units the user chose
 * in settings.distance: 0 metric, 1 imperial, 2 the units of the device's country (UnitLocale).
 * The choice is cached under "distance" in the "settingsDistance" preferences, which the settings
 * screens clear when it changes.
 */
public class UserUnitsHelper {

    private static final int KILOMETERS = 0;
    private static final int MILES = 1;

    private static boolean isImperial(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("settingsDistance", Context.MODE_PRIVATE);
        int distance = sharedPreferences.getInt("distance", -1);
        if (distance == -1) {
            distance = Settings.AUTO;
            User user = UserHelper.getUser(context);
            if (user != null && user.getSettings() != null && user.getSettings().getDistance() != null) {
                distance = user.getSettings().getDistance();
                sharedPreferences.edit().putInt("distance", distance).apply();
            }
        }
        if (distance == Settings.AUTO) {
            return UnitLocale.getDefault() == UnitLocale.Imperial;
        }
        return distance == Settings.IMPERIAL;
    }

    /**
     * The distance in the user's units, formatted with the given pattern in place of the
     * resource's "%.2f".
     */
    private static String formatDistance(Context context, double kilometers, String pattern) {
        if (isImperial(context)) {
            return String.format(context.getResources().getString(R.string.units_miles).replace("%.2f", pattern),
                    ConvertUnitsHelper.convertKilometersToMiles(kilometers));
        }
        return String.format(context.getResources().getString(R.string.units_kilometers).replace("%.2f", pattern), kilometers);
    }

    public static String getDistance(Context context, double kilometers) {
        return formatDistance(context, kilometers, "%.1f");
    }

    public static String getDistanceWithUnitsWithTwoDecimal(Context context, Double kilometers) {
        return formatDistance(context, kilometers, "%.2f");
    }

    public static String getDistanceWithoutDecimalUnits(Context context, double kilometers) {
        return formatDistance(context, kilometers, "%.0f");
    }

    public static String getDistanceButtons(Context context, double kilometers) {
        return formatDistance(context, kilometers, "%.1f");
    }

    /**
     * The number alone; the chart's label names the unit.
     */
    public static String getDistanceForBarChart(Context context, float kilometers) {
        if (isImperial(context)) {
            return String.format(Locale.getDefault(), "%.0f", ConvertUnitsHelper.convertKilometersToMiles(kilometers));
        }
        return String.format(Locale.getDefault(), "%.0f", kilometers);
    }

    public static int getDistanceUnit(Context context) {
        return isImperial(context) ? MILES : KILOMETERS;
    }

    public static String getSpeed(Context context, double kilometersPerHour) {
        if (isImperial(context)) {
            return String.format("%.0f mph", ConvertUnitsHelper.convertKilometersToMiles(kilometersPerHour));
        }
        return String.format("%.0f km/h", kilometersPerHour);
    }

    public static double getAltitude(Context context, float meters) {
        if (isImperial(context)) {
            return ConvertUnitsHelper.convertMetersToFeet(meters);
        }
        return meters;
    }

    public static String getAltitudeWithUnits(Context context, double meters) {
        if (isImperial(context)) {
            return String.format("%.0f ft", ConvertUnitsHelper.convertMetersToFeet(meters));
        }
        return String.format("%.0f m", meters);
    }

    /**
     * Emissions per distance: g/km, or lb/mi in imperial units.
     */
    public static String getCO2(Context context, double gramsPerKilometer) {
        if (isImperial(context)) {
            return String.format("%.2f lb/mi", ConvertUnitsHelper.convertGramsPerKilometerToPoundsPerMile(gramsPerKilometer));
        }
        return String.format("%.0f g/km", gramsPerKilometer);
    }

    /**
     * Day of a timestamp in seconds, month first in imperial units, e.g. 03/14/2018 or 14/03/2018.
     */
    public static String getDateFormat(Context context, long timestamp) {
        if (isImperial(context)) {
            return TimeHelper.getDateFromTimestamp(timestamp, "MM/dd/yyyy");
        }
        return TimeHelper.getDateFromTimestamp(timestamp, "dd/MM/yyyy");
    }

    /**
     * Screen title for a timestamp in seconds, in the device locale's medium date style.
     */
    public static String getTitleDateFormat(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp * 1000L));
    }
}
