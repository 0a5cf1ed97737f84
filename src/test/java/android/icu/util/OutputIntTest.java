/*
 * Checks that UnicodeSet.spanAndCount overwrites an OutputInt's starting value with the number of
 * code points it spanned, and that toString shows the current value.
 */
package android.icu.util;

import static org.junit.Assert.assertEquals;

import android.icu.text.UnicodeSet;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class OutputIntTest {
    @Test
    public void carriesTheSpanCount() {
        OutputInt count = new OutputInt(-42);
        assertEquals("-42", count.toString());
        // The emoji surrogate pair is outside [a-z], so the span stops there. Both the end index
        // and the count are 2.
        int end = new UnicodeSet("[a-z]").spanAndCount("ab\uD83D\uDE00", 0, UnicodeSet.SpanCondition.SIMPLE, count);
        assertEquals(2, end);
        assertEquals(2, count.value);
        assertEquals("2", count.toString());
    }
}
