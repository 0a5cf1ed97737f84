package android.util;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Simple interface for printing text, which can be implemented in various
 * ways.
 */
public interface Printer extends InstrumentedInterface {
  /**
   * Add a new line of text to the output.  There is no need to include
   * a '\n' character at the end of the line -- the implementation will
   * take care of that for you.
   */
  void println(String x);

}
