/*
 * Checks Shape's resize and clone, through RectShape and through CountingShape, a subclass that
 * records each onResize call. The recorded sizes show that resize clamps a negative width to 0,
 * and that onResize is called only when the size actually changes.
 */
package android.graphics.drawable.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A drawable shape's resize and clone. */
@RunWith(HostRunner.class)
public class ShapeTest {
    /** A shape that counts its resize notifications. */
    static class CountingShape extends Shape {
        /**
         * The sizes passed to onResize, as width x height strings, in call order.
         */
        final List<String> resizes = new ArrayList<>();

        @Override
        public void draw(Canvas canvas, Paint paint) {}

        @Override
        protected void onResize(float width, float height) {
            resizes.add(width + "x" + height);
        }
    }

    @Test
    public void shapesResizeAndClone() throws CloneNotSupportedException {
        RectShape rect = new RectShape();
        rect.resize(10f, 20f);
        assertEquals(10f, rect.getWidth(), 0f);
        assertEquals(20f, rect.getHeight(), 0f);
        // The clone has its own rectangle: resizing it to 5 by 5 leaves the original at 10 by 20.
        RectShape copy = rect.clone();
        copy.resize(5f, 5f);
        assertEquals(new RectF(0f, 0f, 10f, 20f), rect.rect());
        assertEquals(new RectF(0f, 0f, 5f, 5f), copy.rect());
        assertEquals(10f, rect.getWidth(), 0f);

        CountingShape counting = new CountingShape();
        counting.resize(-5f, 10f); // a negative size is taken as 0
        // This equals the clamped size from the previous call, so no onResize call is recorded for
        // it.
        counting.resize(0f, 10f);
        counting.resize(3f, 10f);
        assertEquals(List.of("0.0x10.0", "3.0x10.0"), counting.resizes);
        // A plain shape reports that it has alpha.
        assertTrue(counting.hasAlpha());
        // The clone keeps the last size, width 3.
        assertEquals(3f, counting.clone().getWidth(), 0f);
    }
}
