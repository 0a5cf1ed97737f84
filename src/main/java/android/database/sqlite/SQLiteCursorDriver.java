/*
 * Declares a cursor driver's operations: querying through a cursor factory, setting bind
 * arguments, and hearing of cursor close, deactivation and requery.
 */
package android.database.sqlite;

import android.database.Cursor;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface SQLiteCursorDriver
extends InstrumentedInterface {
    public Cursor query(SQLiteDatabase.CursorFactory factory, String[] selectionArgs);

    public void cursorClosed();

    public void setBindArguments(String[] bindArgs);

    public void cursorDeactivated();

    public void cursorRequeried(Cursor cursor);
}
