package android.icu.text;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * An interface for forward iteration over sequence of code points.
 */
public interface UForwardCharacterIterator extends InstrumentedInterface {
    /**
     * Returns the next 16-bit code unit value and moves the current iteration position
     * forward, or returns DONE at the end of the iteration.
     */
    public int next();

    /**
     * Returns the next code point and moves the current position forward by one or two
     * code units, or returns DONE at the end of the iteration.
     */
    public int nextCodePoint();

    /**
     * End of iteration indicator.
     */
    public static final int DONE=-1;
}
