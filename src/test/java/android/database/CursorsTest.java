/*
 * Checks MergeCursor, which presents several child cursors as one sequence of rows. Also checks
 * ContentObservable's dispatch and CharArrayBuffer copying. The MergeCursor tests build
 * MatrixCursor children through cursor, include null and empty children, and move across the
 * boundary between children in both directions. Recorder captures what ContentObservable delivers
 * to one observer that accepts self notifications and one that refuses them.
 */
package android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** MergeCursor across its children, ContentObservable's dispatch, and CharArrayBuffer. */
@RunWith(HostRunner.class)
public class CursorsTest {
    /**
     * Builds a two-column MatrixCursor with the given rows, in order; with no rows it returns an
     * empty cursor.
     */
    private static MatrixCursor cursor(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Test
    public void mergeCursorMovesAcrossTheSeam() {
        // The null and empty children contribute no rows: 2 + 0 + 0 + 2 gives a count of 4, at
        // positions 0 to 3.
        MergeCursor merged = new MergeCursor(new Cursor[] {
                cursor(new Object[] {1, "ann"}, new Object[] {2, "bob"}),
                null,
                cursor(),
                cursor(new Object[] {3, "cy"}, new Object[] {4, null})});
        assertEquals(4, merged.getCount());
        // The column names match the children's. With only a null child, as below, there are none.
        assertArrayEquals(new String[] {"_id", "name"}, merged.getColumnNames());
        List<String> names = new ArrayList<>();
        while (merged.moveToNext()) {
            names.add(merged.getInt(0) + ":" + merged.getString(1));
        }
        assertEquals("[1:ann, 2:bob, 3:cy, 4:null]", names.toString());
        // Position 2 is the first row of the fourth child, so reaching it crosses the null and
        // empty children. moveToPrevious then lands on position 1, bob's row, with id 2.
        assertTrue(merged.moveToPosition(2));
        assertEquals("cy", merged.getString(1));
        assertTrue(merged.moveToPrevious());
        assertEquals(2L, merged.getLong(0));
        assertTrue(merged.moveToLast());
        assertTrue(merged.isNull(1));
        // Moving to position 4 with a count of 4 fails and leaves the cursor after the last row;
        // position -1 likewise fails and leaves it before the first.
        assertFalse(merged.moveToPosition(4));
        assertTrue(merged.isAfterLast());
        assertFalse(merged.moveToPosition(-1));
        assertTrue(merged.isBeforeFirst());

        assertTrue(merged.moveToFirst());
        // A capacity of 2 is too small for "ann". sizeCopied still reports 3, and data holds all
        // three chars, so a larger array has replaced the original one.
        CharArrayBuffer buffer = new CharArrayBuffer(2);
        merged.copyStringToBuffer(1, buffer);
        assertEquals(3, buffer.sizeCopied);
        assertEquals("ann", new String(buffer.data, 0, buffer.sizeCopied));
        // With room for 8 chars, "bob" fits, so the caller's own array stays in the buffer.
        char[] shared = new char[8];
        CharArrayBuffer wrapped = new CharArrayBuffer(shared);
        merged.moveToNext();
        merged.copyStringToBuffer(1, wrapped);
        assertTrue(shared == wrapped.data);
        assertEquals("bob", new String(shared, 0, wrapped.sizeCopied));

        MergeCursor empty = new MergeCursor(new Cursor[] {null});
        assertEquals(0, empty.getCount());
        assertEquals(0, empty.getColumnNames().length);
        assertFalse(empty.moveToFirst());
    }

    @Test
    public void mergeCursorForgetsItsPlaceWhenAChildChanges() {
        MatrixCursor first = cursor(new Object[] {1, "ann"});
        MergeCursor merged = new MergeCursor(new Cursor[] {first, cursor(new Object[] {2, "bob"})});
        final int[] changes = new int[1];
        merged.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // After moving to the end, requery reports 2 changes to the observer and resets the
        // position to -1. The next moveToNext therefore starts again at the first child's row.
        assertTrue(merged.moveToLast());
        assertTrue(merged.requery());
        assertEquals(2, changes[0]);
        assertEquals(-1, merged.getPosition());
        assertTrue(merged.moveToNext());
        assertEquals("ann", merged.getString(1));
        // Closing the merged cursor also closes its children.
        merged.close();
        assertTrue(first.isClosed());
    }

    /** An observer with no handler, so that onChange runs at once on the dispatching thread. */
    private static class Recorder extends ContentObserver {
        /**
         * Each delivery is recorded as selfChange and uri joined by a space.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Returned from deliverSelfNotifications. With false, dispatchChange skips this observer
         * for a self change, though notifyChange still reaches it.
         */
        final boolean selfNotifications;

        Recorder(boolean selfNotifications) {
            super(null);
            this.selfNotifications = selfNotifications;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return selfNotifications;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            seen.add(selfChange + " " + uri);
        }
    }

    @Test
    public void contentObservableDispatchesToRegisteredObservers() {
        ContentObservable observable = new ContentObservable();
        Recorder all = new Recorder(true);
        Recorder others = new Recorder(false);
        observable.registerObserver(all);
        observable.registerObserver(others);
        try {
            // Registering the same observer twice throws IllegalStateException.
            observable.registerObserver(all);
            fail();
        } catch (IllegalStateException expected) {
        }
        Uri uri = Uri.parse("content://people/7");
        // Of these four calls, all records every one. others records only the non-self dispatch
        // and the notifyChange, because the two self dispatchChange calls skip it.
        observable.dispatchChange(false, uri);
        observable.dispatchChange(true, uri);
        observable.dispatchChange(true);
        observable.notifyChange(true);
        assertEquals("[false content://people/7, true content://people/7, true null, true null]",
                all.seen.toString());
        assertEquals("[false content://people/7, true null]", others.seen.toString());
        // After unregistering, only all receives the fifth dispatch, leaving counts of 5 against
        // 2.
        observable.unregisterObserver(others);
        observable.dispatchChange(false, null);
        assertEquals(2, others.seen.size());
        assertEquals(5, all.seen.size());
    }
}
