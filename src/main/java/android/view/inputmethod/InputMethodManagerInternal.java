/*
 * Interface with one abstract method that sets a boolean interactive state.
 */
package android.view.inputmethod;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface InputMethodManagerInternal extends InstrumentedInterface {

    public abstract void setInteractive(boolean interactive);
}
