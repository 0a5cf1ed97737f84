package android.database;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * A cross process cursor is an extension of a
 * {@link Cursor} that adds the {@link #fillWindow} method to enable
 * a cursor to fill a {@link CursorWindow} object directly.
 */
public interface CrossProcessCursor extends Cursor, InstrumentedInterface {
    /**
     * Returns the cursor window.
     */
    CursorWindow getWindow();

    /**
     * Fills the requested window.
     *
     * @param position The first row to fill in the window.
     * @param window The window to fill.
     */
    void fillWindow(int position, CursorWindow window);

    /**
     * Called when the cursor moves from {@code oldPosition} to {@code newPosition}.
     */
    boolean onMove(int oldPosition, int newPosition);
}
