/*
 * Checks the CursorFilter a CursorAdapter returns from getFilter. performFiltering asks the
 * adapter's FilterQueryProvider for a cursor and counts its rows. publishResults swaps that cursor
 * into the adapter, closing the one it replaces. An empty constraint yields a null cursor and a
 * count of 0.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The filter a CursorAdapter hands out, filtering through its query provider. */
@RunWith(HostRunner.class)
public class CursorFilterTest {
    /**
     * Builds a cursor with an _id column, holding each row's position, and a name column.
     */
    private static MatrixCursor cursor(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[] {i, names[i]});
        }
        return cursor;
    }

    @Test
    public void filtersThroughTheClientAndPublishesTheNewCursor() {
        MatrixCursor all = cursor("ada", "bob", "cy");
        MatrixCursor matches = cursor("bob", "cy");
        // Null context; newView and bindView are never reached by filtering.
        CursorAdapter adapter = new CursorAdapter(null, all, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {}
        };
        // Prepares a looper only when the thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare(); // a Filter posts its results to the creating thread's looper
        }
        // Non-empty constraints give the matches cursor and an empty one gives null.
        adapter.setFilterQueryProvider(constraint -> constraint.length() > 0 ? matches : null);
        CursorFilter filter = (CursorFilter) adapter.getFilter();

        Filter.FilterResults results = filter.performFiltering("b");
        // The count comes from the returned cursor's two rows.
        assertEquals(2, results.count);
        assertSame(matches, results.values);
        // A cursor converts to its toString, and null converts to "".
        assertEquals(matches.toString(), filter.convertResultToString(matches));
        assertEquals("", filter.convertResultToString(null));

        filter.publishResults("b", results);
        assertSame(matches, adapter.getCursor());
        // Swapping in the matches cursor closes the adapter's previous one.
        assertTrue(all.isClosed());

        // An empty constraint finds nothing: no count, no cursor, and the adapter keeps its own.
        Filter.FilterResults none = filter.performFiltering("");
        assertEquals(0, none.count);
        assertNull(none.values);
        filter.publishResults("", none);
        // Publishing the cursor the adapter already holds leaves it in place and open.
        filter.publishResults("b", results);
        assertSame(matches, adapter.getCursor());
        assertFalse(matches.isClosed());
    }
}
