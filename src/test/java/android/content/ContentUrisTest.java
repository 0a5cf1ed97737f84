/*
 * Checks that ContentUris.withAppendedId and appendId add an id as the last path segment, and that
 * parseId reads it back. parseId returns -1 when the uri has no path segment. It throws
 * NumberFormatException when the last segment is not a number, as the final two cases show.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** ContentUris appends ids to content uris and parses them back. */
@RunWith(HostRunner.class)
public class ContentUrisTest {
    @Test
    public void idsAreAppendedAndParsed() {
        Uri people = Uri.parse("content://contacts/people");
        Uri seven = ContentUris.withAppendedId(people, 7);
        assertEquals("content://contacts/people/7", seven.toString());
        // withAppendedId leaves the base uri unchanged and returns a new one.
        assertEquals("content://contacts/people", people.toString());
        assertEquals(7L, ContentUris.parseId(seven));
        // A negative id is appended as "-3" and parses back as -3.
        assertEquals(-3L, ContentUris.parseId(ContentUris.withAppendedId(people, -3)));
        // appendId works on a Uri.Builder and returns it, so calls chain: appending 8 and then 9
        // gives /people/8/9.
        assertEquals("content://contacts/people/8/9",
                ContentUris.appendId(ContentUris.appendId(people.buildUpon(), 8), 9).build().toString());
        assertEquals(-1L, ContentUris.parseId(Uri.parse("content://contacts")));
        try {
            ContentUris.parseId(people);
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
