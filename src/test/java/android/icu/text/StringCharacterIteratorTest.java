/*
 * Checks StringCharacterIterator over a subrange: moving both ways, DONE at the edges, range
 * checks in the constructor and setIndex, empty text, setText, and equality of clones.
 */
package android.icu.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.text.CharacterIterator;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
@SuppressWarnings("deprecation")
public class StringCharacterIteratorTest {
    @Test
    public void walksTheRangeBothWays() {
        // The range is indices 1 to 4 of "xabcx", which is "abc", and the position starts at 2 on
        // 'b'.
        StringCharacterIterator it = new StringCharacterIterator("xabcx", 1, 4, 2);
        assertEquals('b', it.current());
        assertEquals('a', it.first());
        // Stepping back from the begin index returns DONE and leaves the index at 1.
        assertEquals(CharacterIterator.DONE, it.previous());
        assertEquals(1, it.getIndex());
        assertEquals('b', it.next());
        assertEquals('c', it.next());
        // Stepping past 'c' moves to the end index 4 and returns DONE, and a further next stays
        // there.
        assertEquals(CharacterIterator.DONE, it.next());
        assertEquals(4, it.getIndex());
        assertEquals(CharacterIterator.DONE, it.next());
        assertEquals('c', it.previous());
        assertEquals('c', it.last());
        assertEquals(3, it.getIndex());
        assertEquals('b', it.setIndex(2));
        // The end index itself is a valid position that reads DONE, while 0 and 5 lie outside
        // 1..4.
        assertEquals(CharacterIterator.DONE, it.setIndex(4));
        assertThrows(IllegalArgumentException.class, () -> it.setIndex(0));
        assertThrows(IllegalArgumentException.class, () -> it.setIndex(5));
    }

    @Test
    public void emptyRangeIsDoneEverywhere() {
        // Empty text has begin, end and position all at 0, so both ends read DONE.
        StringCharacterIterator it = new StringCharacterIterator("");
        assertEquals(CharacterIterator.DONE, it.first());
        assertEquals(CharacterIterator.DONE, it.last());
        assertEquals(0, it.getIndex());
        // setText resets the range to the whole new text.
        it.setText("hi");
        assertEquals('i', it.last());
        assertEquals(2, it.getEndIndex());
    }

    @Test
    public void rejectsBadRanges() {
        // Rejected in turn: begin after end, end past the length, and a position before begin.
        assertThrows(IllegalArgumentException.class, () -> new StringCharacterIterator("abc", 2, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> new StringCharacterIterator("abc", 0, 4, 0));
        assertThrows(IllegalArgumentException.class, () -> new StringCharacterIterator("abc", 1, 2, 0));
        assertThrows(NullPointerException.class, () -> new StringCharacterIterator(null, 0, 0, 0));
    }

    @Test
    public void equalityFollowsTextRangeAndPosition() {
        StringCharacterIterator it = new StringCharacterIterator("abc", 1);
        StringCharacterIterator copy = (StringCharacterIterator) it.clone();
        assertEquals(it, copy);
        assertEquals(it.hashCode(), copy.hashCode());
        copy.next();
        // After one next the clone's position differs, and that alone makes the two unequal.
        assertNotEquals(it, copy);
        assertNotEquals(it, new StringCharacterIterator("abd", 1));
    }
}
