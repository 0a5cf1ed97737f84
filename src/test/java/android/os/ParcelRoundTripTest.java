/*
 * Rebuilds ParcelUuid, UserHandle, PatternMatcher and Bundle values with their CREATORs after
 * writing them to a Parcel, and checks that each comes back equal or with its fields intact.
 * ParcelUuid.fromString must reject a string that isn't a UUID.
 */
package android.os;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.UUID;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Objects of android.os written to a Parcel and rebuilt by their creators. */
@RunWith(HostRunner.class)
public class ParcelRoundTripTest {
    @Test
    public void osObjectsComeBackEqual() {
        ParcelUuid uuid = ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb");
        // The high half, -1, has every bit set, so the round trip must carry a full negative long.
        // getUuid then gives back the same two halves.
        ParcelUuid other = new ParcelUuid(new UUID(-1L, 42L));
        assertEquals(uuid, roundTrip(uuid, ParcelUuid.CREATOR));
        assertEquals(other, roundTrip(other, ParcelUuid.CREATOR));
        assertEquals(new UUID(-1L, 42L), roundTrip(other, ParcelUuid.CREATOR).getUuid());
        try {
            ParcelUuid.fromString("not a uuid");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        assertEquals(new UserHandle(10), roundTrip(new UserHandle(10), UserHandle.CREATOR));
        // UserHandle.ALL must come back equal to the shared constant.
        assertEquals(UserHandle.ALL, roundTrip(UserHandle.ALL, UserHandle.CREATOR));

        // In PATTERN_SIMPLE_GLOB, ".*" matches any run of characters. So "/axxb" matches, and
        // "/axxc" fails on its last character.
        PatternMatcher matcher = new PatternMatcher("/a.*b", PatternMatcher.PATTERN_SIMPLE_GLOB);
        PatternMatcher back = roundTrip(matcher, PatternMatcher.CREATOR);
        assertEquals("/a.*b", back.getPath());
        assertEquals(PatternMatcher.PATTERN_SIMPLE_GLOB, back.getType());
        assertEquals(true, back.match("/axxb"));
        assertEquals(false, back.match("/axxc"));
    }

    @Test
    public void bundleComesBackWithItsValues() {
        Bundle inner = new Bundle();
        inner.putString("name", "inner");
        Bundle bundle = new Bundle();
        bundle.putInt("int", 7);
        bundle.putString("string", "seven");
        bundle.putLongArray("longs", new long[] {1L, 2L});
        bundle.putBundle("bundle", inner);
        bundle.putParcelable("uuid", new ParcelUuid(new UUID(1L, 2L)));
        Bundle back = roundTrip(bundle, Bundle.CREATOR);
        // The class loader is set on the copy so that the ParcelUuid entry can be rebuilt when the
        // values are read.
        back.setClassLoader(getClass().getClassLoader());
        // The key sets must match, so no entry is lost or added, including the nested bundle and
        // the parcelable.
        assertEquals(bundle.keySet(), back.keySet());
        assertEquals(7, back.getInt("int"));
        assertEquals("seven", back.getString("string"));
        assertArrayEquals(new long[] {1L, 2L}, back.getLongArray("longs"));
        assertEquals("inner", back.getBundle("bundle").getString("name"));
        assertEquals(new ParcelUuid(new UUID(1L, 2L)), back.getParcelable("uuid"));
        // An empty bundle must come back with no entries.
        assertEquals(0, roundTrip(new Bundle(), Bundle.CREATOR).size());
    }
}
