package local.sdk23.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcel round trips for the tests. */
public final class Parcels {
    private Parcels() {}

    /** Writes the value to a Parcel and rebuilds it with the creator, which must read every byte. */
    public static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        return rebuild(value, creator, true);
    }

    /**
     * Writes the value to a Parcel and rebuilds it with the creator; readsAll says whether the
     * reader must take every byte the writer wrote.
     */
    public static <T extends Parcelable> T rebuild(T value, Parcelable.Creator<T> creator, boolean readsAll) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            T back = creator.createFromParcel(parcel);
            if (readsAll) {
                // After reading, the position equals the size only if the creator consumed
                // everything. For example, 24 bytes written and 16 read fails as 24 against 16.
                assertEquals("bytes read", parcel.dataSize(), parcel.dataPosition());
            }
            // A creator that handed back the same instance would make any equality check on the
            // result pass trivially.
            assertNotSame(value, back);
            return back;
        } finally {
            // The parcel is recycled even when an assertion fails.
            parcel.recycle();
        }
    }
}
