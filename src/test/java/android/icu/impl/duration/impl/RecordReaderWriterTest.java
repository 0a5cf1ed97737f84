/*
 * Writes one record with every field kind through XMLRecordWriter into a string, then reads the
 * same fields back through XMLRecordReader in the order written. Each value must come back
 * unchanged. The writer is closed and flushed before its text goes to the reader.
 */
package android.icu.impl.duration.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A record written through RecordWriter and read back through RecordReader (the XML pair). */
@RunWith(local.sdk23.host.HostRunner.class)
public class RecordReaderWriterTest {
    /**
     * Writer and reader both get this table, and the index 2 and the index bytes 1, 0 must come
     * back unchanged through it.
     */
    private static final String[] NAMES = {"zero", "one", "two"};

    @Test
    public void recordRoundTrips() {
        StringWriter out = new StringWriter();
        RecordWriter writer = new XMLRecordWriter(out);
        assertTrue(writer.open("Data"));
        // The angle brackets and ampersand check that markup characters in a string value survive
        // the XML text unchanged.
        writer.string("name", "a <b> & c");
        writer.bool("flag", true);
        writer.boolArray("flags", new boolean[] {true, false});
        writer.character("sep", ':');
        writer.characterArray("chars", new char[] {'x', 'y'});
        writer.namedIndex("pick", NAMES, 2);
        writer.namedIndexArray("picks", NAMES, new byte[] {1, 0});
        writer.stringArray("words", new String[] {"p", "q"});
        writer.stringTable("table", new String[][] {{"r", "s"}, {"t"}});
        assertTrue(writer.close());
        ((XMLRecordWriter) writer).flush();

        RecordReader reader = new XMLRecordReader(new StringReader(out.toString()));
        assertTrue(reader.open("Data"));
        assertEquals("a <b> & c", reader.string("name"));
        assertTrue(reader.bool("flag"));
        assertArrayEquals(new boolean[] {true, false}, reader.boolArray("flags"));
        assertEquals(':', reader.character("sep"));
        assertArrayEquals(new char[] {'x', 'y'}, reader.characterArray("chars"));
        assertEquals(2, reader.namedIndex("pick", NAMES));
        assertArrayEquals(new byte[] {1, 0}, reader.namedIndexArray("picks", NAMES));
        assertArrayEquals(new String[] {"p", "q"}, reader.stringArray("words"));
        assertArrayEquals(new String[][] {{"r", "s"}, {"t"}}, reader.stringTable("table"));
        assertTrue(reader.close());
    }
}
