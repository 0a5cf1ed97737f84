/*
 * Declares adding, updating the layout of, and removing a view given its layout parameters.
 */
package android.view;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface ViewManager extends InstrumentedInterface {

    void addView(View view, ViewGroup.LayoutParams params);
    void updateViewLayout(View view, ViewGroup.LayoutParams params);
    void removeView(View view);
}
