package android.widget;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Interface for views that contain a checkable state.
 */
public interface Checkable extends InstrumentedInterface {
    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     */
    void setChecked(boolean checked);

    /**
     * @return The current checked state of the view
     */
    boolean isChecked();

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    void toggle();

}
