/*
 * Reads typed values by string key from a section opened with open and ended with close, including
 * arrays, string tables and an index chosen from a list of names.
 */
package android.icu.impl.duration.impl;

import org.robolectric.internal.bytecode.InstrumentedInterface;

interface RecordReader extends InstrumentedInterface {
  public boolean open(String section);

  public boolean close();

  public boolean bool(String key);

  public boolean[] boolArray(String key);

  public char character(String key);

  public char[] characterArray(String key);

  /**
   * The index comes back as a byte, so it must fit in byte range.
   */
  public byte namedIndex(String key, String[] names);

  public byte[] namedIndexArray(String key, String[] names);

  public String string(String key);

  public String[] stringArray(String key);

  public String[][] stringTable(String key);

}
