/*
 * Checks GestureUtils' oriented bounding box, GesturePoint cloning, GestureStroke serialization
 * and InstanceLearner's ranking. The points helper turns a flat x,y list into GesturePoints whose
 * timestamps are 100 times the index into that list. The stroke test reads these timestamps back
 * after serializing and deserializing through data streams.
 */
package android.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Bounding boxes, points and predictions of gestures. */
@RunWith(HostRunner.class)
public class GesturesTest {
    /**
     * Pairs the xy values as points. The timestamp uses the flat index i, so the third point (i =
     * 4) gets 400, not 200.
     */
    private static ArrayList<GesturePoint> points(float... xy) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new GesturePoint(xy[i], xy[i + 1], 100L * i));
        }
        return points;
    }

    @Test
    public void orientedBoundingBoxesOfGesturePoints() {
        // A 4 by 2 rectangle turned by 45 degrees about the origin.
        float h = (float) Math.sqrt(0.5);
        // The corners are (0,0), (4h,4h), (2h,6h) and (-2h,2h). The sides along and across 45
        // degrees have lengths 4 and 2, and the centre is the corners' mean, (h, 3h).
        OrientedBoundingBox box = GestureUtils.computeOrientedBoundingBox(
                points(0, 0, 4 * h, 4 * h, 2 * h, 6 * h, -2 * h, 2 * h));
        assertEquals(45f, box.orientation, 1e-4f);
        assertEquals(4f, box.width, 1e-4f);
        assertEquals(2f, box.height, 1e-4f);
        assertEquals(h, box.centerX, 1e-4f);
        assertEquals(3 * h, box.centerY, 1e-4f);
        assertEquals(0.5f, box.squareness, 1e-4f);

        // A unit square turned by 45 degrees has equal sides, so its squareness is 1.
        assertEquals(1f, GestureUtils.computeOrientedBoundingBox(points(0, 0, 1, 1, 0, 2, -1, 1)).squareness, 1e-4f);
        // A line has no height: the ratio is infinite and the squareness 0.
        OrientedBoundingBox line = GestureUtils.computeOrientedBoundingBox(points(0, 0, 1, 1, 2, 2, 3, 3));
        assertEquals(45f, line.orientation, 1e-4f);
        assertEquals(0f, line.squareness, 0f);
    }

    @Test
    public void gesturePointsCloneAndReadBackFromAStroke() throws IOException {
        GesturePoint point = new GesturePoint(1.5f, -2f, 42L);
        // clone returns a distinct object with the same coordinates and timestamp.
        GesturePoint copy = (GesturePoint) point.clone();
        assertNotSame(point, copy);
        assertEquals(1.5f, copy.x, 0f);
        assertEquals(-2f, copy.y, 0f);
        assertEquals(42L, copy.timestamp);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Three points are serialized, and points comes back as a flat x,y array. Indexes 2 and 3
        // hold the second point (3,4), and index 5 holds the third point's y, -1.
        new GestureStroke(points(0, 0, 3, 4, 9, -1)).serialize(new DataOutputStream(bytes));
        GestureStroke stroke = GestureStroke.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, stroke.timestamps.length);
        assertEquals(3f, stroke.points[2], 0f);
        assertEquals(4f, stroke.points[3], 0f);
        assertEquals(-1f, stroke.points[5], 0f);
        assertEquals(400L, stroke.timestamps[2]);
    }

    @Test
    public void predictionsNameAndRankTheLearnedSamples() {
        InstanceLearner learner = new InstanceLearner();
        learner.addInstance(new Instance(1, new float[] {1, 0, 0}, "line"));
        learner.addInstance(new Instance(2, new float[] {0, 1, 1}, "vee"));
        learner.addInstance(new Instance(3, new float[] {5, 5}, "dot")); // another length: not compared
        // Both invariant modes are passed, and only the two three-value samples come back, best
        // score first.
        ArrayList<Prediction> predictions = learner.classify(
                GestureStore.SEQUENCE_INVARIANT, GestureStore.ORIENTATION_INVARIANT, new float[] {1, 0.5f, 0});
        assertEquals(2, predictions.size());
        // For line, the only difference is 0.5 in the second value, squared 0.25, so it scores
        // 3/0.25 = 12 and ranks first.
        assertEquals("line", predictions.get(0).name);
        // A prediction's toString is its name.
        assertEquals("line", predictions.get(0).toString());
        // The score is the inverse of the mean squared distance over the three values.
        assertEquals(3 / 0.25, predictions.get(0).score, 1e-5);
        assertEquals("vee", predictions.get(1).name);
        // For vee, the squared differences are 1, 0.25 and 1, which sum to 2.25, so the score is
        // 3/2.25.
        assertEquals(3 / 2.25, predictions.get(1).score, 1e-5);
    }
}
