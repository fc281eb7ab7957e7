/*
 * Sets the JVM default locale and checks which UnitLocale constant getDefault picks, then checks
 * the country code and name lookups in both directions. The default locale is saved and restored,
 * because other tests share it.
 */
package com.melvolor.autobud.helpers;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** "Automatic" units come from the device's country; the profile keeps a country code and shows its name. */
public class UnitLocaleTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void imperialOnlyInTheUnitedStatesLiberiaAndMyanmar() {
        for (String country : new String[] {"US", "LR", "MM"}) {
            Locale.setDefault(new Locale("en", country));
            // assertSame works because the units are single constants, compared by identity.
            assertSame(country, UnitLocale.Imperial, UnitLocale.getDefault());
        }
        // Locale.ENGLISH has no country and still counts as metric.
        for (Locale metric : new Locale[] {Locale.UK, Locale.GERMANY, new Locale("es", "MX"), Locale.ENGLISH}) {
            Locale.setDefault(metric);
            assertSame(metric.toString(), UnitLocale.Metric, UnitLocale.getDefault());
        }
    }

    @Test
    public void countryCodesAndNamesGoBothWays() {
        // Country names come out in English only because the default locale is US.
        Locale.setDefault(Locale.US);
        assertEquals("Sweden", UnitLocale.getCountryFromCode("SE"));
        assertEquals("SE", UnitLocale.getCodeCountry("Sweden"));
        assertEquals("US", UnitLocale.getCodeCountry(UnitLocale.getCountryFromCode("US")));
        // Both lookups return null for a null code or an unknown name rather than failing.
        assertNull(UnitLocale.getCountryFromCode(null));
        assertNull(UnitLocale.getCodeCountry("Atlantis"));
    }
}
