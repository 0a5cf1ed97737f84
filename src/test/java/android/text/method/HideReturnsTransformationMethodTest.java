/*
 * Checks that HideReturnsTransformationMethod hands out one shared instance, and that its
 * transformation replaces each carriage return with U+FEFF while leaving newlines and all other
 * characters alone.
 */
package android.text.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Carriage returns are shown as zero-width no-break spaces; nothing else changes. */
@RunWith(HostRunner.class)
public class HideReturnsTransformationMethodTest {
    @Test
    public void carriageReturnsAreHidden() {
        HideReturnsTransformationMethod method = HideReturnsTransformationMethod.getInstance();
        // A second getInstance call returns the same object, so the method is a singleton.
        assertSame(method, HideReturnsTransformationMethod.getInstance());
        CharSequence shown = method.getTransformation("one\rtwo\r\nthree", null);
        assertEquals("one\uFEFFtwo\uFEFF\nthree", shown.toString());
        // The length stays 14 because each \r is swapped one for one: 3 + 1 + 3 + 2 (\r\n) + 5 =
        // 14.
        assertEquals(14, shown.length());
        assertEquals("plain\n", method.getTransformation("plain\n", null).toString());
    }
}
