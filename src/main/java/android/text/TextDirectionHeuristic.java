package android.text;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Interface for objects that will determine the direction to run the Unicode bidirectional algorithm with.
 */
public interface TextDirectionHeuristic extends InstrumentedInterface {
    /**
     * Checks for LTR or RTL text in a char array.
     *
     * @return true if the text should be laid out RTL
     */
    public boolean isRtl(char[] array, int start, int count);

    /**
     * Checks for LTR or RTL text in a CharSequence.
     *
     * @return true if the text should be laid out RTL
     */
    public boolean isRtl(CharSequence cs, int start, int count);
}
