package android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The print job and printer capability creators are the project's classes. */
@RunWith(HostRunner.class)
public class PrintCreatorsTest {
    @Test
    public void creatorsAreTheProjectClasses() {
        assertTrue(PrintJobInfo.CREATOR instanceof PrintJobInfo$1);
        assertTrue(PrinterCapabilitiesInfo.CREATOR instanceof PrinterCapabilitiesInfo$1);
        assertEquals(3, PrintJobInfo.CREATOR.newArray(3).length);
        assertEquals(1, PrinterCapabilitiesInfo.CREATOR.newArray(1).length);

        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo();
        Parcel parcel = Parcel.obtain();
        capabilities.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PrinterCapabilitiesInfo read = PrinterCapabilitiesInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(capabilities, read);
    }
}
