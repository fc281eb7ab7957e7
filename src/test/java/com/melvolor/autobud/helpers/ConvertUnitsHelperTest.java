/*
 * Checks each ConvertUnitsHelper conversion against a known value.
 */
package com.melvolor.autobud.helpers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConvertUnitsHelperTest {

    @Test
    public void convertsSpeedsDistancesAndEmissions() {
        assertEquals(36.0, ConvertUnitsHelper.convertMetersPerSecondToKilometersPerHour(10), 1e-9);
        assertEquals(22.369, ConvertUnitsHelper.convertMetersPerSecondToMilesPerHour(10), 1e-3);
        assertEquals(62.137, ConvertUnitsHelper.convertKilometersToMiles(100), 1e-3);
        assertEquals(2.205, ConvertUnitsHelper.convertGramsToPounds(1000), 1e-3);
        // The 1e-9 tolerance pins the factor to exactly 3.2808 feet per meter.
        assertEquals(328.08, ConvertUnitsHelper.convertMetersToFeet(100), 1e-9);
        // 100 g is 0.2205 lb, and one mile is 1.609 km, so 100 g/km comes to 0.2205 × 1.609 ≈
        // 0.3548 lb per mile.
        assertEquals(0.3548, ConvertUnitsHelper.convertGramsPerKilometerToPoundsPerMile(100), 1e-9);
    }
}
