/*
 * Checks that MultiComparator returns the signed place of the first comparator that differs, not
 * that comparator's raw result.
 */
package android.icu.impl;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class MultiComparatorTest {
    @Test
    @SuppressWarnings("unchecked")
    public void firstDifferingComparatorDecidesAndTellsItsPlace() {
        // Scaling by 7 shows the ±1 comes from MultiComparator: length decides "ab" against "abc"
        // as -1, and natural order, second in the list, decides "ab" against "ac" as -2.
        Comparator<String> byLength = (a, b) -> (a.length() - b.length()) * 7;
        MultiComparator<String> comparator = new MultiComparator<>(byLength, Comparator.<String>naturalOrder());
        assertEquals(-1, comparator.compare("ab", "abc"));
        assertEquals(1, comparator.compare("abcd", "a"));
        assertEquals(-2, comparator.compare("ab", "ac"));
        assertEquals(2, comparator.compare("b", "a"));
        assertEquals(0, comparator.compare("ab", "ab"));
        // With no comparators, every pair compares as equal.
        assertEquals(0, new MultiComparator<String>(new Comparator[0]).compare("a", "b"));
    }
}
