/*
 * Converts metric values to km/h or imperial units by multiplying by a fixed factor.
 */
package com.melvolor.autobud.helpers;

public class ConvertUnitsHelper {

    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond){
        // An hour has 3600 s and a kilometre 1000 m, so the factor is 3.6; for example, 10 m/s
        // gives 36 km/h.
        return metersPerSecond * 3.6;
    }

    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond){
        // Example: 1 m/s -> 2.237 mph.
        return metersPerSecond * 2.2369362920544;
    }

    public static double convertKilometersToMiles(double kilometers){
        return kilometers * 0.621371192;
    }

    public static double convertGramsToPounds(double grams){
        return grams * 0.00220462;
    }

    public static double convertMetersToFeet(double meters){
        return meters * 3.2808;
    }

    /**
     * For example, 100 g/km gives 0.3548 lb/mi.
     */
    public static double convertGramsPerKilometerToPoundsPerMile(double gramsPerKilometer){
        return gramsPerKilometer * 0.003548;
    }

}
