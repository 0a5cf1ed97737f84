/*
 * Registers the EUR currency for the US locale and checks that lookups go through
 * CurrencyServiceShim while it is in place. It unregisters in finally so that later tests see the
 * default currencies.
 */
package android.icu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Currency lookups once a registration puts CurrencyServiceShim in front of them. */
@RunWith(local.sdk23.host.HostRunner.class)
public class CurrencyServiceShimTest {
    @Test
    public void registeredCurrencyWinsUntilUnregistered() {
        Locale[] before = Currency.getAvailableLocales();
        Object key = Currency.registerInstance(Currency.getInstance("EUR"), ULocale.US);
        try {
            assertTrue(Currency.shim instanceof CurrencyServiceShim);
            assertEquals("EUR", Currency.getInstance(Locale.US).getCurrencyCode());
            // Only the registered locale changes, so Japan still maps to JPY.
            assertEquals("JPY", Currency.getInstance(Locale.JAPAN).getCurrencyCode());
            assertTrue(Arrays.asList(Currency.getAvailableLocales()).contains(Locale.US));
            assertTrue(Arrays.asList(Currency.getAvailableULocales()).contains(ULocale.JAPAN));
        } finally {
            assertTrue(Currency.unregister(key));
        }
        // The key works once; after that, unregister reports false, US maps back to USD and the
        // available locales match the list taken before registering.
        assertFalse(Currency.unregister(key));
        assertEquals("USD", Currency.getInstance(Locale.US).getCurrencyCode());
        assertArrayEquals(before, Currency.getAvailableLocales());
    }
}
