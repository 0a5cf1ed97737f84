/*
 * Checks the arithmetic of the int, float and array evaluators at several fractions, including
 * fractions outside 0..1. It also checks int and float keyframe sets, with and without
 * per-keyframe interpolators, and the cached ends of two-keyframe sets. Expected values come from
 * linear interpolation within the interval that holds the fraction, after any interpolator on the
 * keyframe ending that interval is applied. The last test checks two view interpolators at fixed
 * points.
 */
package android.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Evaluators, int and float keyframe sets, and two interpolators, as animators use them. */
@RunWith(HostRunner.class)
public class EvaluatorKeyframeInterpolatorTest {
    /**
     * Squares the fraction, so 0.5 becomes 0.25.
     */
    private static final TimeInterpolator SQUARE = t -> t * t;

    @Test
    public void evaluatorsAtSeveralFractions() {
        IntEvaluator ints = new IntEvaluator();
        assertEquals(10, (int) ints.evaluate(0f, 10, 30));
        // 10 + 0.25 × (30 − 10) = 15.
        assertEquals(15, (int) ints.evaluate(0.25f, 10, 30));
        assertEquals(30, (int) ints.evaluate(1f, 10, 30));
        // 0 + 0.5 × (−3 − 0) = −1.5, and the int cast truncates toward zero, giving −1.
        assertEquals(-1, (int) ints.evaluate(0.5f, 0, -3));

        FloatEvaluator floats = new FloatEvaluator();
        // An Integer start and a Float end both evaluate as numbers: 10 + 0.5 × 10 = 15.
        assertEquals(15f, floats.evaluate(0.5f, 10, 20f), 0f);
        // A fraction of 1.5 extrapolates past the end: 10 + 1.5 × 10 = 25.
        assertEquals(25f, floats.evaluate(1.5f, 10f, 20f), 0f);

        int[] reuse = new int[2];
        // The supplied array is filled and returned: 10 + 0.25 × 20 = 15, and 0 + 0.25 × (−4) =
        // −1.
        int[] ints2 = new IntArrayEvaluator(reuse).evaluate(0.25f, new int[] {10, 0}, new int[] {30, -4});
        assertSame(reuse, ints2);
        assertArrayEquals(new int[] {15, -1}, ints2);
        IntArrayEvaluator fresh = new IntArrayEvaluator();
        int[] first = fresh.evaluate(1f, new int[] {1, 2, 3}, new int[] {4, 5, 6});
        assertArrayEquals(new int[] {4, 5, 6}, first);
        // Without a reuse array, each call returns a new array.
        assertNotSame(first, fresh.evaluate(1f, new int[] {1, 2, 3}, new int[] {4, 5, 6}));
        assertEquals(0, fresh.evaluate(0.5f, new int[0], new int[0]).length);

        float[] floatReuse = new float[1];
        // The reuse array has one slot, so only one element is computed, from inputs of length
        // two: 2 + 0.25 × (10 − 2) = 4.
        float[] floats2 = new FloatArrayEvaluator(floatReuse).evaluate(0.25f, new float[] {2f, 9f}, new float[] {10f, 9f});
        assertSame(floatReuse, floats2);
        assertArrayEquals(new float[] {4f}, floats2, 0f);
        // 2 + 1.5 × 0 = 2, and 2 + 1.5 × 8 = 14.
        assertArrayEquals(new float[] {2f, 14f},
                new FloatArrayEvaluator().evaluate(1.5f, new float[] {2f, 2f}, new float[] {2f, 10f}), 0f);
    }

    @Test
    public void intKeyframesAtAndBetweenKeyframes() {
        Keyframes plain = KeyframeSet.ofKeyframe(
                Keyframe.ofInt(0f, 0), Keyframe.ofInt(0.5f, 100), Keyframe.ofInt(1f, 300));
        assertTrue(plain instanceof IntKeyframeSet);
        assertEquals(Integer.class, plain.getType());
        assertEquals(0, plain.getValue(0f));
        // 0.25 lies in the interval 0..0.5 at 0.5 of the way, so 0 + 0.5 × 100 = 50.
        assertEquals(50, plain.getValue(0.25f));
        assertEquals(100, plain.getValue(0.5f));
        // (0.75 − 0.5) / 0.5 = 0.5 of the way from 100 to 300, giving 200.
        assertEquals(200, plain.getValue(0.75f));
        assertEquals(300, plain.getValue(1f));
        // A fraction outside 0..1 extrapolates along the outer keyframes.
        assertEquals(-50, plain.getValue(-0.25f));

        Keyframe middle = Keyframe.ofInt(0.5f, 100);
        // An interpolator on a keyframe shapes the interval that ends at that keyframe, here
        // 0..0.5 only.
        middle.setInterpolator(SQUARE);
        Keyframes eased = KeyframeSet.ofKeyframe(Keyframe.ofInt(0f, 0), middle, Keyframe.ofInt(1f, 300));
        // The interval fraction 0.5 is squared to 0.25, giving 0.25 × 100 = 25. At 0.75 the
        // interval ends on a plain keyframe, so 200 is unchanged.
        assertEquals(25, eased.getValue(0.25f));
        assertEquals(200, eased.getValue(0.75f));

        Keyframe last = Keyframe.ofInt(1f, 30);
        last.setInterpolator(SQUARE);
        Keyframes.IntKeyframes two = (Keyframes.IntKeyframes) KeyframeSet.ofKeyframe(Keyframe.ofInt(0f, 10), last);
        // 0.5 squared is 0.25, so 10 + 0.25 × 20 = 15. An explicit IntEvaluator then gives the
        // same value.
        assertEquals(15, two.getIntValue(0.5f));
        assertEquals(30, two.getIntValue(1f));
        two.setEvaluator(new IntEvaluator());
        assertEquals(15, two.getIntValue(0.5f));
    }

    @Test
    public void floatKeyframesAtAndBetweenKeyframes() {
        Keyframes.FloatKeyframes plain = (Keyframes.FloatKeyframes) KeyframeSet.ofKeyframe(
                Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.4f, 40f), Keyframe.ofFloat(1f, 100f));
        assertTrue(plain instanceof FloatKeyframeSet);
        assertEquals(Float.class, plain.getType());
        assertEquals(0f, plain.getFloatValue(0f), 1e-4f);
        // 0.2 is halfway through 0..0.4, giving 20.
        assertEquals(20f, plain.getFloatValue(0.2f), 1e-4f);
        assertEquals(40f, plain.getFloatValue(0.4f), 1e-4f);
        // (0.7 − 0.4) / 0.6 = 0.5, so 40 + 0.5 × 60 = 70. At 1.2 the fraction is 4/3, giving 40 +
        // 80 = 120.
        assertEquals(70f, plain.getFloatValue(0.7f), 1e-4f);
        assertEquals(100f, (Float) plain.getValue(1f), 1e-4f);
        assertEquals(120f, plain.getFloatValue(1.2f), 1e-4f);

        Keyframe last = Keyframe.ofFloat(1f, 100f);
        last.setInterpolator(SQUARE);
        Keyframes.FloatKeyframes eased = (Keyframes.FloatKeyframes) KeyframeSet.ofKeyframe(
                Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.4f, 40f), last);
        // The interval fraction 0.5 is squared to 0.25, so 40 + 0.25 × 60 = 55.
        assertEquals(55f, eased.getFloatValue(0.7f), 1e-4f);

        Keyframes.FloatKeyframes two = (Keyframes.FloatKeyframes) KeyframeSet.ofKeyframe(
                Keyframe.ofFloat(0f, 10f), last);
        // The same eased keyframe is reused: 0.5 squared is 0.25, so 10 + 0.25 × 90 = 32.5.
        assertEquals(32.5f, two.getFloatValue(0.5f), 1e-4f);
    }

    @Test
    public void twoKeyframeSetsCacheTheirEndsUntilInvalidatedAndCloneFresh() {
        Keyframe end = Keyframe.ofInt(1f, 30);
        IntKeyframeSet ints = (IntKeyframeSet) KeyframeSet.ofKeyframe(Keyframe.ofInt(0f, 10), end);
        // 10 + 0.5 × 20 = 20.
        assertEquals(20, ints.getIntValue(0.5f));
        end.setValue(50);
        // The set still uses the end value it cached, 30, although the keyframe now holds 50.
        assertEquals(20, ints.getIntValue(0.5f));
        IntKeyframeSet copy = ints.clone();
        // The clone reads the current ends: 10 + 0.5 × 40 = 30. invalidateCache makes the original
        // do the same.
        assertEquals(30, copy.getIntValue(0.5f));
        ints.invalidateCache();
        assertEquals(30, ints.getIntValue(0.5f));

        Keyframe floatEnd = Keyframe.ofFloat(1f, 2f);
        FloatKeyframeSet floats = (FloatKeyframeSet) KeyframeSet.ofKeyframe(Keyframe.ofFloat(0f, 0f), floatEnd);
        assertEquals(1f, floats.getFloatValue(0.5f), 0f);
        floatEnd.setValue(4f);
        // As with the ints: the cached end 2 still gives 1, while the clone and the set after
        // invalidation read the end 4 and give 2.
        assertEquals(1f, floats.getFloatValue(0.5f), 0f);
        assertEquals(2f, floats.clone().getFloatValue(0.5f), 0f);
        floats.invalidateCache();
        assertEquals(2f, floats.getFloatValue(0.5f), 0f);
    }

    @Test
    public void interpolatorsAtStartMiddleAndEnd() {
        AccelerateDecelerateInterpolator easeInOut = new AccelerateDecelerateInterpolator();
        assertEquals(0f, easeInOut.getInterpolation(0f), 1e-6f);
        // cos((t + 1)π) / 2 + 0.5 at t = 0.25 gives cos(1.25π) / 2 + 0.5 ≈ −0.35355 + 0.5 =
        // 0.14645.
        assertEquals(0.14645f, easeInOut.getInterpolation(0.25f), 1e-4f);
        assertEquals(0.5f, easeInOut.getInterpolation(0.5f), 1e-6f);
        assertEquals(1f, easeInOut.getInterpolation(1f), 1e-6f);

        AnticipateOvershootInterpolator overshoot = new AnticipateOvershootInterpolator();
        assertEquals(0f, overshoot.getInterpolation(0f), 1e-6f);
        // With the default tension 3 and t < 0.5: 0.5 × u²(4u − 3) at u = 2t = 0.5, which is 0.5 ×
        // 0.25 × (−1) = −0.125.
        assertEquals(-0.125f, overshoot.getInterpolation(0.25f), 1e-6f);
        assertEquals(0.5f, overshoot.getInterpolation(0.5f), 1e-6f);
        // For t ≥ 0.5, u = 2t − 2 = −0.5, and 0.5 × (u²(4u + 3) + 2) = 0.5 × (0.25 + 2) = 1.125.
        assertEquals(1.125f, overshoot.getInterpolation(0.75f), 1e-6f);
        assertEquals(1f, overshoot.getInterpolation(1f), 1e-6f);
        // Tension 1 is scaled by 1.5; tension 1 with extra tension 3 gives 3, as the default.
        assertEquals(-0.03125f, new AnticipateOvershootInterpolator(1f).getInterpolation(0.25f), 1e-6f);
        assertEquals(-0.125f, new AnticipateOvershootInterpolator(1f, 3f).getInterpolation(0.25f), 1e-6f);
    }
}
