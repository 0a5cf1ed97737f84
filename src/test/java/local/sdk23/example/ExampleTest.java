/*
 * Builds a SparseIntArray with keys put out of order (3, 1, 2) and checks that its text lists them
 * ascending. It then writes a ParcelUuid to a Parcel, rewinds, reads it back through the creator
 * and checks the two are equal, all inside the HostRunner sandbox.
 */
package local.sdk23.example;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.util.SparseIntArray;
import java.util.UUID;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The README's example: a sparse array and a parcelled UUID, computed by the project's classes. */
@RunWith(HostRunner.class)
public class ExampleTest {
    @Test
    public void example() {
        SparseIntArray array = new SparseIntArray();
        array.put(3, 30);
        array.put(1, 10);
        array.put(2, 20);
        System.out.println(array);
        assertEquals("{1=10, 2=20, 3=30}", array.toString());

        ParcelUuid uuid = new ParcelUuid(UUID.fromString("0000110a-0000-1000-8000-00805f9b34fb"));
        Parcel parcel = Parcel.obtain();
        uuid.writeToParcel(parcel, 0);
        // The write leaves the position at the end of the data, so it must return to zero before
        // the creator reads.
        parcel.setDataPosition(0);
        ParcelUuid back = ParcelUuid.CREATOR.createFromParcel(parcel);
        System.out.println(uuid + " -> " + back);
        assertEquals(uuid, back);
        parcel.recycle();
    }
}
