/*
 * Walks the English Gregorian wide day names with a UResourceBundleIterator, mixing nextString and
 * next().getString(). Once the iterator is exhausted, both next and nextString must throw
 * NoSuchElementException, and reset must start again from Sunday.
 */
package android.icu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.icu.impl.ICUData;
import java.util.NoSuchElementException;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class UResourceBundleIteratorTest {
    @Test
    public void walksEveryElementOnceAndResets() {
        UResourceBundle days = UResourceBundle.getBundleInstance(ICUData.ICU_BASE_NAME, "en").get("calendar")
                .get("gregorian").get("dayNames").get("format").get("wide");
        UResourceBundleIterator it = days.getIterator();
        assertEquals("Sunday", it.nextString());
        assertEquals("Monday", it.next().getString());
        int rest = 0;
        while (it.hasNext()) {
            it.nextString();
            rest++;
        }
        // Seven day names minus the two already read leaves 5.
        assertEquals(5, rest);
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(NoSuchElementException.class, it::nextString);
        // reset rewinds the same iterator, so hasNext is true again and the first element repeats.
        it.reset();
        assertTrue(it.hasNext());
        assertEquals("Sunday", it.nextString());
    }
}
