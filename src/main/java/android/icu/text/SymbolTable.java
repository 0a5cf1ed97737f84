/*
 * Declares a table that resolves names to text and characters to matchers, and parses references
 * in text up to a limit.
 */
package android.icu.text;

import java.text.ParsePosition;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface SymbolTable extends InstrumentedInterface {
  public static final char SYMBOL_REF = '$';

  public char[] lookup(String s);

  public UnicodeMatcher lookupMatcher(int ch);

  public String parseReference(String text, ParsePosition pos, int limit);
}
