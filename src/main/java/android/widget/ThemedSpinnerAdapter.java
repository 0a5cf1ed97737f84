package android.widget;

import android.content.res.Resources;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Spinner adapters that implement this can give their dropdown views a theme separate from the
 * main view.
 */
public interface ThemedSpinnerAdapter extends SpinnerAdapter, InstrumentedInterface {	
    /**
     * Sets the Theme to use for dropdown views.
     * @param theme the Theme for dropdown views
     */
    public void setDropDownViewTheme(Resources.Theme theme);

    /**
     * Returns the Theme used for dropdown views.
     */
    public Resources.Theme getDropDownViewTheme();
}
