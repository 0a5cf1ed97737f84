package android.gesture;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Interface fields are implicitly public static final, so these values are compile-time constants
 * that cannot be reassigned.
 */
interface GestureConstants extends InstrumentedInterface {
    /**
     * Gesture TAG for the Log
     */
    static String LOG_TAG = "Gestures";

    /**
     * Initial buffer size for the string read from the Stroke.
     */
    static int STROKE_STRING_BUFFER_SIZE = 1024;

    /**
     * Initial buffer size for a stroke points.
     */
    static int STROKE_POINT_BUFFER_SIZE = 100;

    /**
     * IO buffer size: 32K
     */
    static int IO_BUFFER_SIZE = 32 * 1024;
}
