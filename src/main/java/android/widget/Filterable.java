package android.widget;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Provides a {@link Filter} through {@link #getFilter()}.
 *
 * @see Filter
 */
public interface Filterable extends InstrumentedInterface {
    /**
     * Returns the filter this object provides for its data.
     */
    Filter getFilter();
}
