/*
 * Interface joining a SAX ContentHandler with two insert methods that take a ContentResolver and
 * input as a String or an InputStream.
 */
package android.content;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface ContentInsertHandler extends ContentHandler, InstrumentedInterface {
   void insert(ContentResolver resolver, String data) throws SAXException;

   void insert(ContentResolver resolver, InputStream in) throws IOException, SAXException;
}
