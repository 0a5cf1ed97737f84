/*
 * Checks Android's sparse containers, which keep keys sorted with values in parallel arrays, and
 * IntArray and GrowingArrayUtils. Each test traces lookups, misses with and without defaults,
 * value searches, clones that stay independent, deletes of absent keys, and appends of keys below
 * the last one. The IntArray test also checks the exact messages for out-of-range indexes. The
 * last test checks when GrowingArrayUtils reuses the given array and when it returns a bigger one.
 */
package android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.internal.util.GrowingArrayUtils;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sparse and growable arrays: keys kept in order, lookups, removal, growth and bad indexes. */
@RunWith(HostRunner.class)
public class SparseArraysTest {
    @Test
    public void sparseIntArrayKeepsKeysInOrder() {
        SparseIntArray array = new SparseIntArray();
        array.put(30, 3);
        array.put(10, 1);
        array.put(20, 2);
        // A put on an existing key replaces its value, so key 10 ends with 11 and no duplicate
        // appears.
        array.put(10, 11);
        assertEquals("{10=11, 20=2, 30=3}", array.toString());
        assertEquals(2, array.get(20));
        assertEquals(-1, array.get(15, -1));
        // With no default given, a missing key yields 0.
        assertEquals(0, array.get(15));
        assertEquals(1, array.indexOfKey(20));
        // A missing key gives the complement of its insertion point: 15 falls between 10 (index 0)
        // and 20 (index 1), so the result is ~1, which is -2.
        assertEquals(~1, array.indexOfKey(15));
        assertEquals(2, array.indexOfValue(3));
        assertEquals(-1, array.indexOfValue(99));

        // The clone is unaffected by the deletes and appends that follow.
        SparseIntArray clone = array.clone();
        array.delete(20);
        // Deleting a key that is absent does nothing.
        array.delete(25);
        array.removeAt(0);
        array.append(40, 4);
        // append takes a key below the last one and still keeps the keys sorted. Trace: {10,30}
        // after delete, {30} after removeAt(0), {30,40}, then 35 lands between them.
        array.append(35, 5);
        assertEquals("{30=3, 35=5, 40=4}", array.toString());
        assertEquals("{10=11, 20=2, 30=3}", clone.toString());
        array.clear();
        assertEquals("{}", array.toString());
    }

    @Test
    public void sparseBooleanAndLongArrays() {
        SparseBooleanArray flags = new SparseBooleanArray();
        flags.put(5, true);
        flags.put(1, false);
        // Appending 3 after 9 still leaves the keys sorted as 1, 3, 5, 9, as keyAt shows.
        flags.append(9, true);
        flags.append(3, true);
        assertEquals(4, flags.size());
        assertEquals(1, flags.keyAt(0));
        assertEquals(3, flags.keyAt(1));
        assertFalse(flags.get(1, true));
        assertTrue(flags.get(7, true));
        assertFalse(flags.get(7));
        // The first false value belongs to key 1 at index 0.
        assertEquals(0, flags.indexOfValue(false));
        flags.delete(3);
        // Deleting 3 leaves {1,5,9}, and removing index 0 leaves {5,9}.
        flags.removeAt(0);
        assertEquals(2, flags.size());
        assertEquals(5, flags.keyAt(0));
        assertEquals(9, flags.keyAt(1));

        // Starting with capacity 0 and putting keys 20 down to 2 makes every put insert at the
        // front and makes the array grow. That gives 10 keys, and appending 30 makes 11.
        SparseLongArray longs = new SparseLongArray(0);
        for (int key = 20; key > 0; key -= 2) {
            longs.put(key, key * 100L);
        }
        longs.append(30, 3000L);
        assertEquals(11, longs.size());
        assertEquals(2, longs.keyAt(0));
        assertEquals(1600L, longs.get(16));
        assertEquals(-5L, longs.get(15, -5L));
        // Value 3000 belongs to key 30, the largest key, so it sits at the last index, 10.
        assertEquals(10, longs.indexOfValue(3000L));
        SparseLongArray clone = longs.clone();
        longs.delete(2);
        longs.removeAt(longs.indexOfKey(30));
        assertEquals(9, longs.size());
        assertEquals(11, clone.size());
        assertEquals("{4=400, 6=600, 8=800, 10=1000, 12=1200, 14=1400, 16=1600, 18=1800, 20=2000}",
                longs.toString());
    }

    @Test
    public void longSparseArrayHoldsObjects() {
        LongSparseArray<String> array = new LongSparseArray<>();
        // Long keys past the int range and negative keys still sort by numeric value.
        array.put(3_000_000_000L, "c");
        array.put(-1L, "a");
        array.put(7L, "b");
        assertEquals("{-1=a, 7=b, 3000000000=c}", array.toString());
        assertEquals("b", array.get(7L));
        assertEquals("z", array.get(8L, "z"));
        assertNull(array.get(8L));
        assertEquals(2, array.indexOfKey(3_000_000_000L));
        assertEquals(1, array.indexOfValue("b"));
        LongSparseArray<String> clone = array.clone();
        array.delete(7L);
        // Removing the absent key 8 does nothing, and removeAt(0) drops -1. Appending 4e9 then 5
        // gives {5, 3e9, 4e9}, sorted despite the second append's smaller key.
        array.remove(8L);
        array.removeAt(0);
        array.append(4_000_000_000L, "d");
        array.append(5L, "e");
        assertEquals("{5=e, 3000000000=c, 4000000000=d}", array.toString());
        assertEquals(3, clone.size());
        assertEquals("b", clone.valueAt(1));
    }

    @Test
    public void intArrayAddsRemovesAndChecksIndexes() throws Exception {
        IntArray array = new IntArray();
        array.add(5);
        array.add(7);
        // Inserting at an index shifts later values up: [5,7] becomes [1,5,7], then [1,5,6,7].
        array.add(0, 1);
        array.add(2, 6);
        assertArrayEquals(new int[] {1, 5, 6, 7}, array.toArray());
        IntArray more = new IntArray(0);
        for (int i = 0; i < 20; i++) {
            more.add(i * 10);
        }
        array.addAll(more);
        // Adding the array to itself doubles it: 4 + 20 = 24 values become 48.
        array.addAll(array);
        assertEquals(48, array.size());
        // 0 first appears as more's first value, just after the four original values.
        assertEquals(4, array.indexOf(0));
        assertEquals(-1, array.indexOf(3));
        // Index 23 is the last value of the first copy of more, 19 * 10 = 190.
        assertEquals(190, array.get(23));
        IntArray clone = array.clone();
        // Removing index 0 drops 1, and index 46 is then the last value, the second 190, leaving
        // 46 values that run from 5 to 180.
        array.remove(0);
        array.remove(46);
        assertEquals(46, array.size());
        assertEquals(5, array.get(0));
        assertEquals(180, array.get(45));
        assertEquals(1, clone.get(0));
        // get checks against the size, not the backing capacity, and reports both in the message.
        try {
            array.get(46);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("length=46; index=46", e.getMessage());
        }
        try {
            array.remove(50);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("length=46; index=50", e.getMessage());
        }
        try {
            // Inserting past the end (47 > size 46) throws, and the size stays 46.
            array.add(47, 1);
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals(46, array.size());
        }
    }

    @Test
    public void growingArrayUtilsGrowsOnlyWhenFull() {
        // Arguments are array, current size, index, value. A size of 2 in a length-3 array leaves
        // room, so the same array comes back with 3 shifted right.
        int[] ints = {1, 3, 0};
        assertTrue(ints == GrowingArrayUtils.insert(ints, 2, 1, 2));
        assertArrayEquals(new int[] {1, 2, 3}, ints);
        // A size of 3 in a length-3 array is full, so a new array of length 8 is returned with 0
        // inserted at the front.
        int[] grown = GrowingArrayUtils.insert(ints, 3, 0, 0);
        assertEquals(8, grown.length);
        assertArrayEquals(new int[] {0, 1, 2, 3}, java.util.Arrays.copyOf(grown, 4));
        String[] strings = GrowingArrayUtils.append(new String[5], 5, "f");
        assertEquals(10, strings.length);
        assertEquals("f", strings[5]);
        // A current size of 0 makes the single slot free, so 9 overwrites 4 in place.
        long[] longs = GrowingArrayUtils.append(new long[] {4L}, 0, 9L);
        assertArrayEquals(new long[] {9L}, longs);
        // A full boolean array grows too; its first two slots hold false, then the shifted true.
        boolean[] bools = GrowingArrayUtils.insert(new boolean[] {true}, 1, 0, false);
        assertArrayEquals(new boolean[] {false, true}, java.util.Arrays.copyOf(bools, 2));
        // Sizes up to 4 grow to 8, and larger ones double, so 5 grows to 10.
        assertEquals(8, GrowingArrayUtils.growSize(4));
        assertEquals(10, GrowingArrayUtils.growSize(5));
    }
}
