/*
 * Checks that TextInfo.CREATOR is a TextInfo$1, that it rebuilds text, cookie and sequence from a
 * parcel a TextInfo wrote, and that newArray makes an array of the asked length.
 */
package android.view.textservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** TextInfo's creator is the project's class and reads back what a TextInfo writes. */
@RunWith(HostRunner.class)
public class TextInfoCreatorTest {
    @Test
    public void creatorReadsBackATextInfo() {
        assertTrue(TextInfo.CREATOR instanceof TextInfo$1);
        Parcel parcel = Parcel.obtain();
        new TextInfo("helo wrold", 3, 7).writeToParcel(parcel, 0);
        // Rewinding is required because writing leaves the position at the end, where reading
        // would find no data.
        parcel.setDataPosition(0);
        TextInfo read = TextInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("helo wrold", read.getText());
        assertEquals(3, read.getCookie());
        assertEquals(7, read.getSequence());
        // newArray gives an array of the requested length.
        assertEquals(2, TextInfo.CREATOR.newArray(2).length);
    }
}
