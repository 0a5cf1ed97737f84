/*
 * Checks that View.ALPHA and View.SCALE_Y are instances of the classes View$2 and View$13, and
 * that their names and value type match the properties they stand for.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** View's alpha and scale-y properties are the project's classes. */
@RunWith(HostRunner.class)
public class PropertyClassesTest {
    @Test
    public void viewPropertiesAreTheProjectClasses() {
        assertTrue(View.ALPHA instanceof View$2);
        assertTrue(View.SCALE_Y instanceof View$13);
        assertEquals("alpha", View.ALPHA.getName());
        assertEquals("scaleY", View.SCALE_Y.getName());
        // The property's value type is the boxed Float class.
        assertEquals(Float.class, View.ALPHA.getType());
    }
}
