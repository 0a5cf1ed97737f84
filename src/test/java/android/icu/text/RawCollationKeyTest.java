/*
 * Checks that RawCollationKey.compareTo returns exactly -1, 0 or 1, both for collator keys and for
 * keys made from byte arrays.
 */
package android.icu.text;

import static org.junit.Assert.assertEquals;

import android.icu.util.ULocale;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class RawCollationKeyTest {
    @Test
    public void collatorKeysCompareAsMinusOneZeroOrOne() {
        Collator collator = Collator.getInstance(ULocale.ENGLISH);
        // Passing null still yields a usable key, as does passing a fresh key to fill in the last
        // check.
        RawCollationKey apple = collator.getRawCollationKey("apple", null);
        assertEquals(-1, apple.compareTo(collator.getRawCollationKey("zebra", null)));
        assertEquals(1, collator.getRawCollationKey("banana", null).compareTo(apple));
        assertEquals(0, apple.compareTo(collator.getRawCollationKey("apple", new RawCollationKey())));
    }

    @Test
    public void keyFromAnArrayHoldsTheWholeArray() {
        RawCollationKey key = new RawCollationKey(new byte[] {1, 2});
        assertEquals(2, key.size);
        assertEquals(-1, key.compareTo(new RawCollationKey(new byte[] {1, 9})));
        assertEquals(1, new RawCollationKey(new byte[] {1, 9}).compareTo(key));
        // With size 2 only the first two bytes count, so the trailing 7 is ignored and the key
        // equals {1, 2}.
        assertEquals(0, key.compareTo(new RawCollationKey(new byte[] {1, 2, 7}, 2)));
    }
}
