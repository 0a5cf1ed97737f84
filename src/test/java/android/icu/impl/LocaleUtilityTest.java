/*
 * Checks how LocaleUtility parses underscore-separated names, its one-step fallback, and both the
 * string and Locale forms of isFallbackOf.
 */
package android.icu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class LocaleUtilityTest {
    @Test
    public void fallsBackOnePartAtATime() {
        // Each fallback drops the last non-empty part: en_US_POSIX becomes en_US, then en, then
        // Locale.ROOT, and from the root the call returns null.
        Locale locale = LocaleUtility.getLocaleFromName("en_US_POSIX");
        assertEquals(new Locale("en", "US", "POSIX"), locale);
        assertEquals(new Locale("en", "US"), locale = LocaleUtility.fallback(locale));
        assertEquals(new Locale("en"), locale = LocaleUtility.fallback(locale));
        assertEquals(Locale.ROOT, locale = LocaleUtility.fallback(locale));
        assertNull(LocaleUtility.fallback(locale));
        // With an empty language only the variant is dropped, which leaves the country-only
        // locale.
        assertEquals(new Locale("", "US"), LocaleUtility.fallback(new Locale("", "US", "POSIX")));
    }

    @Test
    public void parsesNamesWithOneTwoOrThreeParts() {
        assertEquals(new Locale("de"), LocaleUtility.getLocaleFromName("de"));
        assertEquals(new Locale("de", "CH"), LocaleUtility.getLocaleFromName("de_CH"));
        // The doubled underscore keeps an empty country slot, so X lands as the variant rather
        // than as the country.
        assertEquals(new Locale("de", "", "X"), LocaleUtility.getLocaleFromName("de__X"));
        assertEquals(new Locale(""), LocaleUtility.getLocaleFromName(""));
    }

    @Test
    public void fallbackMatchesWholeParts() {
        assertTrue(LocaleUtility.isFallbackOf("en", "en_US"));
        assertTrue(LocaleUtility.isFallbackOf("en", "en"));
        // A match must end at a part boundary, so "en" prefixes "eng" as text but is not its
        // fallback, while an equal name does count.
        assertFalse(LocaleUtility.isFallbackOf("en", "eng"));
        assertFalse(LocaleUtility.isFallbackOf("en_US", "en"));
        assertTrue(LocaleUtility.isFallbackOf(new Locale("en"), new Locale("en", "GB")));
        assertFalse(LocaleUtility.isFallbackOf(new Locale("en", "GB"), new Locale("en", "US")));
    }
}
