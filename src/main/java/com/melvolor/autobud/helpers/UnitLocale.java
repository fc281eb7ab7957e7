package com.melvolor.autobud.helpers;

import java.util.Locale;

/**
 * The unit system of the device's country (imperial in the US, Liberia and Myanmar, metric
 * elsewhere), and conversions between ISO country codes and their display names.
 */
public class UnitLocale {

    public static final UnitLocale Metric = new UnitLocale();
    public static final UnitLocale Imperial = new UnitLocale();

    public static UnitLocale getDefault() {
        String countryCode = Locale.getDefault().getCountry();
        if ("US".equals(countryCode) || "LR".equals(countryCode) || "MM".equals(countryCode)) {
            return Imperial;
        }
        return Metric;
    }

    /**
     * Display name of an ISO country code, e.g. "ES" gives "Spain"; null for no code.
     */
    public static String getCountryFromCode(String code) {
        if (code == null) {
            return null;
        }
        return new Locale("", code).getDisplayCountry();
    }

    /**
     * ISO code of a display name given by getCountryFromCode; null when no country has that name.
     */
    public static String getCodeCountry(String country) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry().equals(country)) {
                return code;
            }
        }
        return null;
    }
}
