/*
 * Checks the arithmetic of Long2, Double2 and Double3. It covers each static operation on two
 * vectors or on a vector and a scalar, dot products, and chains of in-place operations whose
 * running values are traced below. It also covers element access, copying and index bounds. All
 * comparisons are exact; every double used is exactly representable.
 */
package android.renderscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Every operation of Long2, Double2 and Double3, in place and static, on vector and scalar. */
@RunWith(HostRunner.class)
public class VectorsTest {
    private static void assertLong2(long x, long y, Long2 v) {
        assertArrayEquals(new long[] {x, y}, new long[] {v.x, v.y});
    }

    private static void assertDouble3(double x, double y, double z, Double3 v) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {v.x, v.y, v.z}, 0);
    }

    @Test
    public void long2Operations() {
        Long2 a = new Long2(7, -9);
        Long2 b = new Long2(2, 4);
        assertLong2(9, -5, Long2.add(a, b));
        assertLong2(5, -13, Long2.sub(a, b));
        assertLong2(14, -36, Long2.mul(a, b));
        // Long division and % truncate toward zero: 7/2 = 3, -9/4 = -2, 7%2 = 1 and -9%4 = -1.
        assertLong2(3, -2, Long2.div(a, b));
        assertLong2(1, -1, Long2.mod(a, b));
        assertLong2(10, -6, Long2.add(a, 3));
        assertLong2(4, -12, Long2.sub(a, 3));
        assertLong2(21, -27, Long2.mul(a, 3));
        // 7/3 = 2, -9/3 = -3, 7%3 = 1 and -9%3 = 0.
        assertLong2(2, -3, Long2.div(a, 3));
        assertLong2(1, 0, Long2.mod(a, 3));
        // 7*2 + (-9)*4 = 14 - 36 = -22.
        assertEquals(-22, Long2.dotProduct(a, b));
        assertEquals(-22, a.dotProduct(b));
        // The static operations leave a unchanged at (7, -9).
        assertLong2(7, -9, a);

        Long2 v = new Long2(a);
        // Starting from (7, -9): + b gives (9, -5); - 1 gives (8, -6); * b gives (16, -24); / 2
        // gives (8, -12); % (5, 3) gives (3, 0).
        v.add(b);
        v.sub(1);
        v.mul(b);
        v.div(2);
        v.mod(new Long2(5, 3));
        assertLong2(3, 0, v);
        // Continuing: + 10 gives (13, 10); - b gives (11, 6); * 2 gives (22, 12); / (1, -2) gives
        // (22, -6); % 4 gives (2, -2), since -6 % 4 is -2.
        v.add(10);
        v.sub(b);
        v.mul(2);
        v.div(new Long2(1, -2));
        v.mod(4);
        assertLong2(2, -2, v);
        // negate gives (-2, 2), and adding 3 * b = (6, 12) gives (4, 14).
        v.negate();
        v.addMultiple(b, 3);
        assertLong2(4, 14, v);
        // The element sum is 4 + 14 = 18; length is the component count, 2.
        assertEquals(18, v.elementSum());
        assertEquals(2, v.length());
        // setAt gives (5, 14), then addAt subtracts 2 from y, giving (5, 12).
        v.setAt(0, 5);
        v.addAt(1, -2);
        assertEquals(5, v.get(0));
        assertEquals(12, v.get(1));
        v.setValues(1, 2);
        long[] out = new long[3];
        // copyTo writes x and y at offsets 1 and 2, leaving out[0] at 0.
        v.copyTo(out, 1);
        assertArrayEquals(new long[] {0, 1, 2}, out);
        // The one-argument constructor fills both components with 6.
        v.set(new Long2(6));
        assertLong2(6, 6, v);
        try {
            // Index 2 is past the two components, so get throws.
            v.get(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void double2Operations() {
        Double2 a = new Double2(3, -4);
        Double2 b = new Double2(0.5, 2);
        Double2 r = Double2.add(a, b);
        assertArrayEquals(new double[] {3.5, -2}, new double[] {r.x, r.y}, 0);
        r = Double2.sub(a, b);
        assertArrayEquals(new double[] {2.5, -6}, new double[] {r.x, r.y}, 0);
        r = Double2.mul(a, b);
        assertArrayEquals(new double[] {1.5, -8}, new double[] {r.x, r.y}, 0);
        // 3 / 0.5 = 6 and -4 / 2 = -2.
        r = Double2.div(a, b);
        assertArrayEquals(new double[] {6, -2}, new double[] {r.x, r.y}, 0);
        r = Double2.add(a, 1);
        assertArrayEquals(new double[] {4, -3}, new double[] {r.x, r.y}, 0);
        r = Double2.sub(a, 1);
        assertArrayEquals(new double[] {2, -5}, new double[] {r.x, r.y}, 0);
        r = Double2.mul(a, 2);
        assertArrayEquals(new double[] {6, -8}, new double[] {r.x, r.y}, 0);
        r = Double2.div(a, 2);
        assertArrayEquals(new double[] {1.5, -2}, new double[] {r.x, r.y}, 0);
        // 3 * 0.5 + (-4) * 2 = 1.5 - 8 = -6.5.
        assertEquals(-6.5, Double2.dotProduct(a, b), 0);
        assertEquals(-6.5, a.dotProduct(b), 0);

        Double2 v = new Double2(a);
        // Starting from (3, -4): + b gives (3.5, -2); - 0.5 gives (3, -2.5); * b gives (1.5, -5);
        // / (1, -1) gives (1.5, 5).
        v.add(b);
        v.sub(0.5);
        v.mul(b);
        v.div(new Double2(1, -1));
        assertArrayEquals(new double[] {1.5, 5}, new double[] {v.x, v.y}, 0);
        // Continuing: + 1 gives (2.5, 6); - b gives (2, 4); * 2 gives (4, 8); / 4 gives (1, 2);
        // negate gives (-1, -2); adding 2 * b = (1, 4) gives (0, 2).
        v.add(1);
        v.sub(b);
        v.mul(2);
        v.div(4);
        v.negate();
        v.addMultiple(b, 2);
        assertArrayEquals(new double[] {0, 2}, new double[] {v.x, v.y}, 0);
        assertEquals(2, v.elementSum(), 0);
        assertEquals(2, v.length());
        // setAt gives (0, 9), then addAt adds 0.25 to x, giving (0.25, 9).
        v.setAt(1, 9);
        v.addAt(0, 0.25);
        assertEquals(0.25, v.get(0), 0);
        assertEquals(9, v.get(1), 0);
        v.setValues(7, 8);
        // Setting v from a copy of itself must leave (7, 8) unchanged.
        v.set(new Double2(v));
        double[] out = new double[2];
        v.copyTo(out, 0);
        assertArrayEquals(new double[] {7, 8}, out, 0);
        try {
            v.setAt(-1, 0);
            fail();
        } catch (IndexOutOfBoundsException e) {
            // A negative index throws with the message "Index: -1".
            assertEquals("Index: -1", e.getMessage());
        }
    }

    @Test
    public void double3Operations() {
        Double3 a = new Double3(1, -2, 4);
        Double3 b = new Double3(2, 0.5, -1);
        assertDouble3(3, -1.5, 3, Double3.add(a, b));
        assertDouble3(-1, -2.5, 5, Double3.sub(a, b));
        assertDouble3(2, -1, -4, Double3.mul(a, b));
        // 1 / 2 = 0.5, -2 / 0.5 = -4 and 4 / -1 = -4.
        assertDouble3(0.5, -4, -4, Double3.div(a, b));
        assertDouble3(2, -1, 5, Double3.add(a, 1));
        assertDouble3(0, -3, 3, Double3.sub(a, 1));
        assertDouble3(3, -6, 12, Double3.mul(a, 3));
        assertDouble3(0.25, -0.5, 1, Double3.div(a, 4));
        // 1*2 + (-2)*0.5 + 4*(-1) = 2 - 1 - 4 = -3.
        assertEquals(-3, Double3.dotProduct(a, b), 0);
        assertEquals(-3, a.dotProduct(b), 0);

        Double3 v = new Double3(a);
        // Starting from (1, -2, 4): + b gives (3, -1.5, 3); - 1 gives (2, -2.5, 2); * b gives (4,
        // -1.25, -2); / (1, -0.25, 2) gives (4, 5, -1).
        v.add(b);
        v.sub(1);
        v.mul(b);
        v.div(new Double3(1, -0.25, 2));
        assertDouble3(4, 5, -1, v);
        // Continuing: + 2 gives (6, 7, 1); - b gives (4, 6.5, 2); * 0.5 gives (2, 3.25, 1); / 2
        // gives (1, 1.625, 0.5); negate gives (-1, -1.625, -0.5); adding 4 * b = (8, 2, -4) gives
        // (7, 0.375, -4.5).
        v.add(2);
        v.sub(b);
        v.mul(0.5);
        v.div(2);
        v.negate();
        v.addMultiple(b, 4);
        assertDouble3(7, 0.375, -4.5, v);
        // The element sum is 7 + 0.375 - 4.5 = 2.875; length is the component count, 3.
        assertEquals(2.875, v.elementSum(), 0);
        assertEquals(3, v.length());
        // setAt gives (7, 0.375, 1), then adding 0.625 to y gives (7, 1, 1).
        v.setAt(2, 1);
        v.addAt(1, 0.625);
        assertEquals(7, v.get(0), 0);
        assertEquals(1, v.get(1), 0);
        assertEquals(1, v.get(2), 0);
        v.setValues(1, 2, 3);
        v.set(new Double3(v));
        double[] out = new double[4];
        // copyTo writes at offsets 1 to 3 of a four-slot array, so out[0] stays 0.
        v.copyTo(out, 1);
        assertArrayEquals(new double[] {0, 1, 2, 3}, out, 0);
        try {
            // Index 3 is past the three components, so addAt throws.
            v.addAt(3, 1);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
