/*
 * Checks the UCharacterIterator that getInstance returns for strings and Replaceables. It covers
 * UTF-16 units against code points, bounds and DONE at both ends. It also checks that edits to a
 * Replaceable show up after the iterator is made.
 */
package android.icu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.icu.text.ReplaceableString;
import android.icu.text.UCharacterIterator;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class ReplaceableUCharacterIteratorTest {
    @Test
    public void iteratesAStringByUnitsAndCodePoints() {
        // The text is four UTF-16 units: 'a', a surrogate pair for U+1F600, and 'b'.
        UCharacterIterator it = UCharacterIterator.getInstance("a\uD83D\uDE00b");
        assertTrue(it instanceof ReplaceableUCharacterIterator);
        assertEquals(4, it.getLength());
        assertEquals('a', it.next());
        // currentCodePoint joins the pair at index 1 without moving, while nextCodePoint consumes
        // both units.
        assertEquals(0x1F600, it.currentCodePoint());
        assertEquals(1, it.getIndex());
        assertEquals(0x1F600, it.nextCodePoint());
        assertEquals('b', it.next());
        assertEquals(UCharacterIterator.DONE, it.next());
        assertEquals(UCharacterIterator.DONE, it.current());
        assertEquals('b', it.previous());
        it.setToStart();
        assertEquals(UCharacterIterator.DONE, it.previous());
        char[] copy = new char[6];
        // Copying 4 units at offset 2 fills the 6-slot array exactly; offset 3 would need 7 slots
        // and throws.
        assertEquals(4, it.getText(copy, 2));
        assertEquals("a\uD83D\uDE00b", new String(copy, 2, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> it.getText(copy, 3));
        // The index may equal the length 4, where current gives DONE, but it may not exceed it.
        assertThrows(IndexOutOfBoundsException.class, () -> it.setIndex(5));
        it.setIndex(4);
        assertEquals(UCharacterIterator.DONE, it.current());
    }

    @Test
    public void loneLeadSurrogateStaysAUnit() {
        UCharacterIterator it = UCharacterIterator.getInstance("\uD83Dx");
        // A lead surrogate with no trail after it comes back as its own unit value.
        assertEquals(0xD83D, it.currentCodePoint());
        assertEquals(0, it.getIndex());
        it.setIndex(1);
        assertEquals('x', it.currentCodePoint());
    }

    @Test
    public void seesChangesToTheReplaceable() throws CloneNotSupportedException {
        ReplaceableString text = new ReplaceableString("abc");
        UCharacterIterator it = UCharacterIterator.getInstance(text);
        UCharacterIterator clone = (UCharacterIterator) it.clone();
        it.next();
        // Replacing 1..2 turns "abc" into "aXYc". The iterator at index 1 reads 'X' and the
        // clone's length is 4, while the clone keeps its own index 0.
        text.replace(1, 2, "XY");
        assertEquals('X', it.current());
        assertEquals(4, clone.getLength());
        assertEquals(0, clone.getIndex());
        assertThrows(IllegalArgumentException.class, () -> UCharacterIterator.getInstance((String) null));
    }
}
