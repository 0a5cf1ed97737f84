/*
 * Counterpart of RecordReader: writes typed values by string key inside a section bracketed by
 * open and close, with namedIndex taking an int while namedIndexArray takes bytes.
 */
package android.icu.impl.duration.impl;

import org.robolectric.internal.bytecode.InstrumentedInterface;

interface RecordWriter extends InstrumentedInterface {
  public boolean open(String section);

  public boolean close();

  public void bool(String key, boolean value);

  public void boolArray(String key, boolean[] value);

  public void character(String key, char value);

  public void characterArray(String key, char[] value);

  /**
   * The int is written as an index into names; RecordReader reads it back as a byte.
   */
  public void namedIndex(String key, String[] names, int value);

  public void namedIndexArray(String key, String[] names, byte[] value);

  public void string(String key, String value);

  public void stringArray(String key, String[] value);

  public void stringTable(String key, String[][] value);
}
