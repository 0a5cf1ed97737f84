/*
 * Feeds sample strings to several Settings.System validators and checks which are accepted. The
 * rules covered are non-negative integers, font scale, lenient IP length, alarm text length, URIs,
 * component names and date formats. repeat builds long strings to probe length limits right at
 * their edges.
 */
package android.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The validators of Settings.System accept and refuse values by their rules. */
@RunWith(HostRunner.class)
public class SettingsValidatorsTest {
    /**
     * Returns count copies of c. A count of 0 gives an empty string, and a negative count throws
     * NegativeArraySizeException.
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void numbersAndLengths() {
        Settings.System.Validator nonNegative = Settings.System.sNonNegativeIntegerValidator;
        assertTrue(nonNegative.validate("0"));
        assertTrue(nonNegative.validate("42"));
        assertFalse(nonNegative.validate("-1"));
        assertFalse(nonNegative.validate("4.2"));
        assertFalse(nonNegative.validate(null));
        // SCREEN_OFF_TIMEOUT maps to the very same validator instance, so the check uses ==.
        assertTrue(Settings.System.VALIDATORS.get(Settings.System.SCREEN_OFF_TIMEOUT) == nonNegative);

        Settings.System.Validator fontScale = Settings.System.FONT_SCALE_VALIDATOR;
        assertTrue(fontScale.validate("1.15"));
        // Zero passes, but a negative scale, NaN and non-numeric text all fail.
        assertTrue(fontScale.validate("0"));
        assertFalse(fontScale.validate("-0.5"));
        assertFalse(fontScale.validate("NaN"));
        assertFalse(fontScale.validate("large"));

        Settings.System.Validator ip = Settings.System.sLenientIpAddressValidator;
        assertTrue(ip.validate("192.168.0.1"));
        // 45 f's pass and 46 fail, so this check looks at length, not at address syntax.
        assertTrue(ip.validate(repeat('f', 45)));
        assertFalse(ip.validate(repeat('f', 46)));

        Settings.System.Validator alarm = Settings.System.NEXT_ALARM_FORMATTED_VALIDATOR;
        // Null is accepted here, unlike the non-negative and receiver validators.
        assertTrue(alarm.validate(null));
        assertTrue(alarm.validate(repeat('a', 999)));
        // 999 characters pass and 1000 fail, so the limit lies between them.
        assertFalse(alarm.validate(repeat('a', 1000)));
    }

    @Test
    public void urisComponentsAndDateFormats() {
        assertTrue(Settings.System.sUriValidator.validate("content://media/internal/audio/7"));
        assertTrue(Settings.System.sUriValidator.validate("file:///a%20b"));

        Settings.System.Validator receiver = Settings.System.MEDIA_BUTTON_RECEIVER_VALIDATOR;
        assertTrue(receiver.validate("com.example/.Receiver"));
        // The receiver validator accepts text that is not a component name, but it refuses null.
        assertTrue(receiver.validate("no component"));
        assertFalse(receiver.validate(null));

        Settings.System.Validator wallpaper = Settings.System.WALLPAPER_ACTIVITY_VALIDATOR;
        assertTrue(wallpaper.validate("com.example/.Wallpaper"));
        assertFalse(wallpaper.validate("no component"));
        // "com.example/." is 13 characters, so the first string is 999 long and the second 1001.
        // The wallpaper validator's limit falls between them.
        assertTrue(wallpaper.validate("com.example/." + repeat('W', 1000 - 14)));
        assertFalse(wallpaper.validate("com.example/." + repeat('W', 1001 - 13)));

        Settings.System.Validator dateFormat = Settings.System.DATE_FORMAT_VALIDATOR;
        assertTrue(dateFormat.validate("yyyy-MM-dd"));
        assertTrue(dateFormat.validate("'at' HH:mm"));
        // A quoted literal such as 'at' passes, while the pattern "qq/MM" is refused.
        assertFalse(dateFormat.validate("qq/MM"));
    }
}
