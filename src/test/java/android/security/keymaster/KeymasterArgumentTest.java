/*
 * Checks that keymaster arguments of each value kind survive a trip through a Parcel, and that
 * each kind's constructor rejects a tag of another type. Writes go through each argument's
 * writeToParcel and reads go through the shared KeymasterArgument.CREATOR, in the same order. The
 * creator must return the right subclass for each record, as the casts on the read side show. It
 * must also report a bad tag type together with the parcel position where that record begins.
 */
package android.security.keymaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ParcelFormatException;
import java.util.Date;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Keymaster arguments written to a parcel and read back through KeymasterArgument.CREATOR. */
@RunWith(HostRunner.class)
public class KeymasterArgumentTest {
    @Test
    public void eachKindComesBackWithItsTagAndValue() {
        // Kept in a variable so the blob read back can be compared element by element with the
        // bytes that were written.
        byte[] id = {1, 2, 3};
        Parcel parcel = Parcel.obtain();
        new KeymasterIntArgument(KeymasterDefs.KM_TAG_KEY_SIZE, 256).writeToParcel(parcel, 0);
        new KeymasterLongArgument(KeymasterDefs.KM_TAG_RSA_PUBLIC_EXPONENT, 65537L).writeToParcel(parcel, 0);
        new KeymasterBooleanArgument(KeymasterDefs.KM_TAG_NO_AUTH_REQUIRED).writeToParcel(parcel, 0);
        new KeymasterDateArgument(KeymasterDefs.KM_TAG_ACTIVE_DATETIME, new Date(1500L)).writeToParcel(parcel, 0);
        new KeymasterBlobArgument(KeymasterDefs.KM_TAG_APPLICATION_ID, id).writeToParcel(parcel, 0);
        // Rewinds to the start so the reads below begin at the first record; without it the reads
        // would start after the last write.
        parcel.setDataPosition(0);

        // Reads must follow write order, one record per call; each cast fails with a
        // ClassCastException if the creator builds a different subclass for that record.
        KeymasterIntArgument size = (KeymasterIntArgument) KeymasterArgument.CREATOR.createFromParcel(parcel);
        KeymasterLongArgument exponent = (KeymasterLongArgument) KeymasterArgument.CREATOR.createFromParcel(parcel);
        KeymasterBooleanArgument noAuth = (KeymasterBooleanArgument) KeymasterArgument.CREATOR.createFromParcel(parcel);
        KeymasterDateArgument active = (KeymasterDateArgument) KeymasterArgument.CREATOR.createFromParcel(parcel);
        KeymasterBlobArgument appId = (KeymasterBlobArgument) KeymasterArgument.CREATOR.createFromParcel(parcel);
        // Recycled only after all five reads, since every value the assertions use has already
        // been copied into the argument objects.
        parcel.recycle();

        assertEquals(KeymasterDefs.KM_TAG_KEY_SIZE, size.tag);
        assertEquals(256, size.value);
        assertEquals(KeymasterDefs.KM_TAG_RSA_PUBLIC_EXPONENT, exponent.tag);
        assertEquals(65537L, exponent.value);
        assertEquals(KeymasterDefs.KM_TAG_NO_AUTH_REQUIRED, noAuth.tag);
        assertTrue(noAuth.value);
        assertEquals(KeymasterDefs.KM_TAG_ACTIVE_DATETIME, active.tag);
        // Date equality compares the millisecond time, so 1500 ms written must come back as
        // exactly 1500 ms.
        assertEquals(new Date(1500L), active.date);
        assertEquals(KeymasterDefs.KM_TAG_APPLICATION_ID, appId.tag);
        assertArrayEquals(id, appId.blob);
    }

    @Test
    public void aTagOfAnotherTypeIsRefused() {
        // Each constructor checks that the tag's type matches its kind; the message names the kind
        // ("int", "long", "bool", "date", "blob") and the rejected tag.
        int longTag = KeymasterDefs.KM_TAG_RSA_PUBLIC_EXPONENT;
        int intTag = KeymasterDefs.KM_TAG_KEY_SIZE;
        assertEquals("Bad int tag " + longTag,
                assertThrows(IllegalArgumentException.class, () -> new KeymasterIntArgument(longTag, 1)).getMessage());
        assertEquals("Bad long tag " + intTag,
                assertThrows(IllegalArgumentException.class, () -> new KeymasterLongArgument(intTag, 1L)).getMessage());
        assertEquals("Bad bool tag " + intTag,
                assertThrows(IllegalArgumentException.class, () -> new KeymasterBooleanArgument(intTag)).getMessage());
        assertEquals("Bad date tag " + intTag,
                assertThrows(IllegalArgumentException.class, () -> new KeymasterDateArgument(intTag, new Date())).getMessage());
        assertEquals("Bad blob tag " + intTag,
                assertThrows(IllegalArgumentException.class, () -> new KeymasterBlobArgument(intTag, new byte[0])).getMessage());
    }

    @Test
    public void aBignumTagCarriesABlob() {
        // A tag built from the KM_BIGNUM type bits with 1 ORed in; the blob constructor accepts it
        // alongside ordinary blob tags.
        int tag = KeymasterDefs.KM_BIGNUM | 1;
        assertArrayEquals(new byte[] {7}, new KeymasterBlobArgument(tag, new byte[] {7}).blob);
    }

    @Test
    public void anUnknownTagTypeInAParcelIsRefusedWithItsPosition() {
        Parcel parcel = Parcel.obtain();
        new KeymasterIntArgument(KeymasterDefs.KM_TAG_KEY_SIZE, 128).writeToParcel(parcel, 0);
        // Recorded after the valid record and before the bad one, so it is the offset where the
        // bad record starts.
        int position = parcel.dataPosition();
        parcel.writeInt(KeymasterDefs.KM_INVALID);
        parcel.setDataPosition(0);
        // Consumes the valid int argument so that the next read begins at the KM_INVALID tag.
        KeymasterArgument.CREATOR.createFromParcel(parcel);
        ParcelFormatException error = assertThrows(ParcelFormatException.class,
                () -> KeymasterArgument.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // The message carries the tag value that was read and the offset of its record.
        assertEquals("Bad tag: 0 at " + position, error.getMessage());
    }
}
