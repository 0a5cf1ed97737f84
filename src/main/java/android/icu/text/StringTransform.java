/*
 * Declares a conversion from one string to another string.
 */
package android.icu.text;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface StringTransform extends Transform<String, String>,InstrumentedInterface {
    public String transform(String source);
}
