package android.widget;

import android.database.Cursor;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Runs a query for a filter constraint.
 */
public interface FilterQueryProvider extends InstrumentedInterface {
    /**
     * Runs a query with the specified filter constraint.
     *
     * @param constraint Query to use.
     *
     * @return The results of the query.
     */
    Cursor runQuery(CharSequence constraint);
}
