/*
 * Checks the TypeReference held by SENSOR_INFO_EXPOSURE_TIME_RANGE's native key. It is a
 * CameraCharacteristics$4, its raw type is Range, and its captured generic type is Range
 * parameterized by Long. A reference built from that captured type with
 * createSpecializedTypeReference must be equal to it.
 */
package android.hardware.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.utils.TypeReference;
import android.util.Range;
import java.lang.reflect.ParameterizedType;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The TypeReference the platform makes for CameraCharacteristics' Range<Long> keys. */
@RunWith(HostRunner.class)
public class CameraCharacteristicsTypeTest {
    @Test
    public void theLongRangeKeyCapturesRangeOfLong() {
        TypeReference<Range<Long>> type =
                CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE.getNativeKey().getTypeReference();
        assertTrue(type instanceof CameraCharacteristics$4);
        assertEquals(Range.class, type.getRawType());
        // For this key, getType returns the full generic type as a ParameterizedType; the cast
        // would fail for a plain class.
        ParameterizedType captured = (ParameterizedType) type.getType();
        assertEquals(Range.class, captured.getRawType());
        assertEquals(Long.class, captured.getActualTypeArguments()[0]);
        assertEquals(type, TypeReference.createSpecializedTypeReference(captured));
    }
}
