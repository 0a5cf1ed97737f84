package android.text.method;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Receives key events for editable text.
 */

public interface KeyListener extends InstrumentedInterface{
    /**
     * Returns the {@link android.text.InputType} for this listener.
     */
    int getInputType();

    /**
     * Handles a key down event.
     */
    boolean onKeyDown(View view, Editable content, int keyCode,
                      KeyEvent event);

    /**
     * Handles a key up event.
     */
    boolean onKeyUp(View view, Editable content, int keyCode,
                    KeyEvent event);

    /**
     * Handles a key event that is neither a down nor an up event.
     */
    boolean onKeyOther(View view, Editable content, KeyEvent event);

    /**
     * Resets the given meta key states in the text.
     */
    void clearMetaKeyState(View view, Editable content, int states);
}
