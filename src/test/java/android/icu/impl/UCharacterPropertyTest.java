/*
 * Checks Unicode binary and integer properties through UCharacter.hasBinaryProperty,
 * getIntPropertyValue and getIntPropertyMaxValue. Two helpers assert one expected result for every
 * listed code point and label any failure with that code point in hex. Each test line reads as a
 * property, an expected value and its members or non-members. Many cases sit at range edges or at
 * characters that divide neighbouring classes.
 */
package android.icu.impl;

import static org.junit.Assert.assertEquals;

import android.icu.lang.UCharacter;
import android.icu.lang.UCharacterCategory;
import android.icu.lang.UProperty;
import android.icu.lang.UScript;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The properties of the project's UCharacterProperty$N classes, as UCharacter callers see them. */
@RunWith(local.sdk23.host.HostRunner.class)
public class UCharacterPropertyTest {
    /**
     * Asserts that each code point has or lacks the binary property; an empty list asserts
     * nothing.
     */
    private static void has(int property, boolean expected, int... codePoints) {
        for (int c : codePoints) {
            assertEquals(Integer.toHexString(c), expected, UCharacter.hasBinaryProperty(c, property));
        }
    }

    /**
     * Asserts that each code point gives the expected integer value for the property.
     */
    private static void value(int property, int expected, int... codePoints) {
        for (int c : codePoints) {
            assertEquals(Integer.toHexString(c), expected, UCharacter.getIntPropertyValue(c, property));
        }
    }

    @Test
    public void posixClasses() {
        has(UProperty.POSIX_ALNUM, true, 'a', 'Z', '5', 0x663, 0x4E00);
        has(UProperty.POSIX_ALNUM, false, '_', ' ', '!');
        // Blank covers horizontal spaces only: tab, space, U+00A0 and U+3000 are in, while line
        // feed, carriage return, U+0085 and U+2028 are out.
        has(UProperty.POSIX_BLANK, true, '\t', ' ', 0xA0, 0x3000);
        has(UProperty.POSIX_BLANK, false, '\n', '\r', 0x85, 'a', 0x2028);
        has(UProperty.POSIX_GRAPH, true, 'a', '!', 0x4E00);
        // Space and no-break space are not graphic, and neither are a control, an unpaired
        // surrogate or the noncharacter U+FFFF.
        has(UProperty.POSIX_GRAPH, false, ' ', 0xA0, 0, 0xD800, 0xFFFF);
        // Print adds the spaces to graph but still leaves out tab and line feed.
        has(UProperty.POSIX_PRINT, true, 'a', ' ', 0xA0);
        has(UProperty.POSIX_PRINT, false, '\t', '\n', 0xFFFF);
        // Hex digits include fullwidth A–F (FF21–FF26), fullwidth a–f (FF41–FF46) and decimal
        // digits such as U+0663. The false cases sit just outside each range, such as '@' before
        // 'A' and FF27 after FF26.
        has(UProperty.POSIX_XDIGIT, true, '0', '9', 'A', 'F', 'a', 'f', 0xFF21, 0xFF26, 0xFF41, 0xFF46, 0x663);
        has(UProperty.POSIX_XDIGIT, false, 'G', 'g', '@', '`', 0xFF20, 0xFF27, 0xFF47);
    }

    @Test
    public void otherBinaryProperties() {
        has(UProperty.BIDI_CONTROL, true, 0x200E, 0x202A);
        has(UProperty.BIDI_CONTROL, false, 'A', 0x200D);
        has(UProperty.BIDI_MIRRORED, true, '(', '<', 0x2208);
        has(UProperty.BIDI_MIRRORED, false, 'A', '-');
        has(UProperty.FULL_COMPOSITION_EXCLUSION, true, 0x958, 0x340);
        has(UProperty.FULL_COMPOSITION_EXCLUSION, false, 'A', 0xC0);
        // U+200D is a join control but, by the bidi line above, not a bidi control, and the
        // zero-width space U+200B is neither.
        has(UProperty.JOIN_CONTROL, true, 0x200C, 0x200D);
        has(UProperty.JOIN_CONTROL, false, 0x200B, 'a');
        has(UProperty.SEGMENT_STARTER, true, 'a', 'A');
        has(UProperty.SEGMENT_STARTER, false, 0x301, 0x308);
        // Sharp s U+00DF changes under case folding along with the capitals, while lowercase à
        // U+00E0 does not.
        has(UProperty.CHANGES_WHEN_CASEFOLDED, true, 'A', 0xC0, 0xDF);
        has(UProperty.CHANGES_WHEN_CASEFOLDED, false, 'a', '1', 0xE0);
        // NFKC case folding also changes no-break space, the fi ligature U+FB01 and the soft
        // hyphen U+00AD.
        has(UProperty.CHANGES_WHEN_NFKC_CASEFOLDED, true, 'A', 0xA0, 0xFB01, 0xAD);
        has(UProperty.CHANGES_WHEN_NFKC_CASEFOLDED, false, 'a', '1', 0xE0);
    }

    @Test
    public void intProperties() {
        value(UProperty.GENERAL_CATEGORY, UCharacterCategory.UPPERCASE_LETTER, 'A', 0x391);
        value(UProperty.GENERAL_CATEGORY, UCharacterCategory.DECIMAL_DIGIT_NUMBER, '5', 0x663);
        value(UProperty.JOINING_GROUP, UCharacter.JoiningGroup.BEH, 0x628);
        value(UProperty.JOINING_GROUP, UCharacter.JoiningGroup.ALEF, 0x627);
        value(UProperty.JOINING_GROUP, UCharacter.JoiningGroup.NO_JOINING_GROUP, 'A');
        value(UProperty.JOINING_TYPE, UCharacter.JoiningType.DUAL_JOINING, 0x628);
        value(UProperty.JOINING_TYPE, UCharacter.JoiningType.RIGHT_JOINING, 0x627);
        value(UProperty.JOINING_TYPE, UCharacter.JoiningType.JOIN_CAUSING, 0x200D);
        value(UProperty.JOINING_TYPE, UCharacter.JoiningType.TRANSPARENT, 0x301);
        value(UProperty.JOINING_TYPE, UCharacter.JoiningType.NON_JOINING, 'A');
        value(UProperty.NUMERIC_TYPE, UCharacter.NumericType.DECIMAL, '5', 0x663);
        value(UProperty.NUMERIC_TYPE, UCharacter.NumericType.DIGIT, 0xB2);
        // U+4E09 is the CJK ideograph for three; like the fraction U+00BD, it has a numeric value
        // but no digit type.
        value(UProperty.NUMERIC_TYPE, UCharacter.NumericType.NUMERIC, 0xBD, 0x4E00 + 0x9);
        value(UProperty.NUMERIC_TYPE, UCharacter.NumericType.NONE, 'A');
        value(UProperty.SCRIPT, UScript.LATIN, 'A', 0xE9);
        value(UProperty.SCRIPT, UScript.GREEK, 0x391);
        value(UProperty.SCRIPT, UScript.ARABIC, 0x627);
        value(UProperty.SCRIPT, UScript.COMMON, '1', ' ');
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.LEADING_JAMO, 0x1100);
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.VOWEL_JAMO, 0x1161);
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.TRAILING_JAMO, 0x11A8);
        // For precomposed Hangul, (c - 0xAC00) % 28 == 0 means no final consonant: AC00 gives 0
        // and is an LV syllable, while AC01 gives 1 and is an LVT syllable.
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.LV_SYLLABLE, 0xAC00);
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.LVT_SYLLABLE, 0xAC01);
        value(UProperty.HANGUL_SYLLABLE_TYPE, UCharacter.HangulSyllableType.NOT_APPLICABLE, 'A');
        // Lead and trail classes come from the canonical decomposition. U+0F73 splits into marks
        // of class 129 and 130, U+0344 into two marks of 230, and U+00C0 into A (0) and a grave
        // (230).
        value(UProperty.LEAD_CANONICAL_COMBINING_CLASS, 230, 0x301, 0x344);
        value(UProperty.LEAD_CANONICAL_COMBINING_CLASS, 129, 0xF73);
        value(UProperty.LEAD_CANONICAL_COMBINING_CLASS, 0, 'A', 0xC0);
        value(UProperty.TRAIL_CANONICAL_COMBINING_CLASS, 230, 0x301, 0xC0);
        value(UProperty.TRAIL_CANONICAL_COMBINING_CLASS, 130, 0xF73);
        value(UProperty.TRAIL_CANONICAL_COMBINING_CLASS, 0, 'A');
        value(UProperty.BIDI_PAIRED_BRACKET_TYPE, UCharacter.BidiPairedBracketType.OPEN, '(', '[');
        value(UProperty.BIDI_PAIRED_BRACKET_TYPE, UCharacter.BidiPairedBracketType.CLOSE, ')', ']');
        // '<' is mirrored but is not a paired bracket, so its bracket type is NONE.
        value(UProperty.BIDI_PAIRED_BRACKET_TYPE, UCharacter.BidiPairedBracketType.NONE, 'A', '<');
    }

    @Test
    public void maximumValues() {
        // Each maximum is the largest constant of its enumeration, and the general category count
        // minus one is the last category.
        assertEquals(UCharacterCategory.CHAR_CATEGORY_COUNT - 1,
                UCharacter.getIntPropertyMaxValue(UProperty.GENERAL_CATEGORY));
        assertEquals(UCharacter.NumericType.NUMERIC, UCharacter.getIntPropertyMaxValue(UProperty.NUMERIC_TYPE));
        assertEquals(UCharacter.HangulSyllableType.LVT_SYLLABLE,
                UCharacter.getIntPropertyMaxValue(UProperty.HANGUL_SYLLABLE_TYPE));
    }

    @Test
    public void propertyOutOfRangeGivesNothing() {
        // The limit constants lie one past the last valid property, and the lookups answer false
        // and 0 for them instead of throwing.
        has(UProperty.BINARY_LIMIT, false, 'a');
        value(UProperty.INT_LIMIT, 0, 'a');
    }
}
