/*
 * Checks three transition pieces on the host: AutoTransition's sequential fade-out, bounds change
 * and fade-in; the default straight path motion; and the offsets Slide's calculator gives for each
 * edge. The PlainViews.Properties shadow lets views be built at a chosen size and layout
 * direction. ShadowLegacyPath records a Path's points so they can be compared. goneX and goneY
 * build a new Slide for each edge and ask its calculator where the view goes when it is gone.
 */
package android.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import local.sdk23.host.HostRunner;
import local.sdk23.views.PlainViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.bytecode.SandboxConfig;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath.Point;
import org.robolectric.shadows.ShadowPath.Point.Type;

/** AutoTransition's members, the straight path motion, and Slide's edge calculators. */
@RunWith(HostRunner.class)
@SandboxConfig(shadows = {PlainViews.Properties.class, ShadowLegacyPath.class})
public class TransitionPartsTest {
    @Test
    public void autoTransitionFadesOutMovesThenFadesIn() {
        AutoTransition auto = new AutoTransition();
        // Sequential ordering with these three children means views fade out first, then move,
        // then fade in.
        assertEquals(TransitionSet.ORDERING_SEQUENTIAL, auto.getOrdering());
        assertEquals(3, auto.getTransitionCount());
        assertEquals(Fade.OUT, ((Fade) auto.getTransitionAt(0)).getMode());
        assertTrue(auto.getTransitionAt(1) instanceof ChangeBounds);
        assertEquals(Fade.IN, ((Fade) auto.getTransitionAt(2)).getMode());
    }

    @Test
    public void straightPathMotionDrawsOneSegment() {
        Transition fade = new Fade();
        PathMotion motion = fade.getPathMotion();
        Path path = motion.getPath(0f, 0f, 10f, 5f);
        // The shadow keeps every move and line call, so a straight motion records exactly one
        // MOVE_TO and one LINE_TO.
        List<Point> points = ((ShadowLegacyPath) Shadow.extract(path)).getPoints();
        assertEquals(List.of(new Point(0f, 0f, Type.MOVE_TO), new Point(10f, 5f, Type.LINE_TO)), points);
        // Each getPath call builds a new Path rather than reusing one.
        assertNotSame(path, motion.getPath(0f, 0f, 10f, 5f));

        fade.setPathMotion(new ArcMotion());
        // Setting null restores the default straight motion, the same instance seen before
        // ArcMotion was set.
        fade.setPathMotion(null);
        assertSame(motion, fade.getPathMotion());
    }

    @Test
    public void slideEdgesOnAGivenSceneSize() {
        // The scene roots are 300 wide and 800 high; the last argument picks right-to-left layout.
        ViewGroup ltr = PlainViews.sized(300, 800, false);
        ViewGroup rtl = PlainViews.sized(300, 800, true);
        View view = PlainViews.sized(50, 50, false);
        // LEFT always gives -width and RIGHT +width. START and END follow the scene root's
        // direction, so START is -300 in left-to-right but +300 in right-to-left, and END is the
        // reverse.
        assertEquals(-300f, goneX(Gravity.LEFT, ltr, view), 0f);
        assertEquals(300f, goneX(Gravity.RIGHT, ltr, view), 0f);
        assertEquals(-300f, goneX(Gravity.START, ltr, view), 0f);
        assertEquals(300f, goneX(Gravity.START, rtl, view), 0f);
        assertEquals(300f, goneX(Gravity.END, ltr, view), 0f);
        assertEquals(-300f, goneX(Gravity.END, rtl, view), 0f);
        // Vertical offsets are 0 for a horizontal edge, while TOP and BOTTOM use the full height,
        // -800 and +800. Likewise BOTTOM's x offset is 0.
        assertEquals(0f, goneY(Gravity.LEFT, ltr, view), 0f);
        assertEquals(-800f, goneY(Gravity.TOP, ltr, view), 0f);
        assertEquals(800f, goneY(Gravity.BOTTOM, ltr, view), 0f);
        assertEquals(0f, goneX(Gravity.BOTTOM, ltr, view), 0f);
        try {
            // CENTER names no edge, so the constructor throws IllegalArgumentException.
            new Slide(Gravity.CENTER);
            fail("a slide edge that is no edge");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static float goneX(int edge, ViewGroup sceneRoot, View view) {
        return new Slide(edge).mSlideCalculator.getGoneX(sceneRoot, view);
    }

    private static float goneY(int edge, ViewGroup sceneRoot, View view) {
        return new Slide(edge).mSlideCalculator.getGoneY(sceneRoot, view);
    }
}
