/*
 * Rebuilds Location, Criteria, Geofence and GpsNavigationMessage values with their CREATORs after
 * writing them to a Parcel, then compares fields or whole objects. A hand-built parcel checks that
 * the Geofence creator rejects a type it doesn't know.
 */
package android.location;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Location values through their creators. */
@RunWith(HostRunner.class)
public class LocationValuesTest {
    @Test
    public void valuesComeBackThroughTheirCreators() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        location.setAltitude(35.0);
        location.setAccuracy(4.5f);
        location.setTime(1000L);
        // The copy is rebuilt by Location.CREATOR. The zero deltas below mean that latitude,
        // longitude, altitude and accuracy must come back bit for bit.
        Location copy = roundTrip(location, Location.CREATOR);
        assertEquals(LocationManager.GPS_PROVIDER, copy.getProvider());
        assertEquals(48.8584, copy.getLatitude(), 0);
        assertEquals(2.2945, copy.getLongitude(), 0);
        // hasAltitude is checked as well as the value, so the flag set by setAltitude must survive
        // along with the number.
        assertTrue(copy.hasAltitude());
        assertEquals(35.0, copy.getAltitude(), 0);
        assertEquals(4.5f, copy.getAccuracy(), 0);
        assertEquals(1000L, copy.getTime());

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(true);
        // Accuracy, power requirement and the speed flag are each set to a non-default value
        // before the round trip.
        Criteria criteriaCopy = roundTrip(criteria, Criteria.CREATOR);
        assertEquals(Criteria.ACCURACY_FINE, criteriaCopy.getAccuracy());
        assertEquals(Criteria.POWER_LOW, criteriaCopy.getPowerRequirement());
        assertTrue(criteriaCopy.isSpeedRequired());

        Geofence fence = Geofence.createCircle(48.8584, 2.2945, 100f);
        // Here the check is equality of the whole fence, not field by field.
        assertEquals(fence, roundTrip(fence, Geofence.CREATOR));
    }

    @Test
    public void aNavigationMessageKeepsItsStatus() {
        GpsNavigationMessage message = new GpsNavigationMessage();
        message.setType(GpsNavigationMessage.TYPE_L1CA);
        message.setPrn((byte) 7);
        message.setMessageId((short) 3);
        message.setSubmessageId((short) 2);
        message.setData(new byte[] {1, 2, 3, 4});
        message.setStatus(GpsNavigationMessage.STATUS_PARITY_PASSED);
        GpsNavigationMessage copy = roundTrip(message, GpsNavigationMessage.CREATOR);
        // getPrn returns the byte set from (byte) 7. It widens to compare with the int 7.
        assertEquals(7, copy.getPrn());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, copy.getData());
        assertEquals(GpsNavigationMessage.STATUS_PARITY_PASSED, copy.getStatus());
    }

    @Test
    public void aGeofenceOfUnknownTypeIsRefused() {
        Parcel parcel = Parcel.obtain();
        // The parcel is written by hand: an int, two doubles and a float. The leading int 99
        // stands where the creator expects a geofence type, and since no type has that value
        // createFromParcel must throw IllegalArgumentException.
        parcel.writeInt(99);
        parcel.writeDouble(0);
        parcel.writeDouble(0);
        parcel.writeFloat(1f);
        // Rewinds to the start so the creator reads the values in the order they were written.
        parcel.setDataPosition(0);
        assertThrows(IllegalArgumentException.class, () -> Geofence.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
