/*
 * Rebuilds a PrintJobInfo and a PrinterCapabilitiesInfo with their CREATORs after writing them to
 * a Parcel, and compares every field set beforehand. Before each round trip, it checks that the
 * CREATOR is its outer class's anonymous class $1.
 */
package android.print;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The print job and printer capability creators are the project's classes and read back every field. */
@RunWith(HostRunner.class)
public class PrintCreatorsTest {
    @Test
    public void printJobComesBackWithItsFields() {
        assertTrue(PrintJobInfo.CREATOR instanceof PrintJobInfo$1);
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(MediaSize.ISO_A5)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        // Two separate ranges check that the page array keeps both its length and its order.
        PageRange[] pages = {new PageRange(0, 1), new PageRange(4, 6)};
        PrintJobInfo job = new PrintJobInfo();
        // A new PrintJobId serves as the job's identity; the copy's id must equal it.
        job.setId(new PrintJobId());
        job.setLabel("report");
        job.setState(PrintJobInfo.STATE_QUEUED);
        job.setCopies(2);
        job.setPages(pages);
        job.setAttributes(attributes);
        // The label, state, copies, pages and attributes were each set to a value the copy must
        // reproduce.
        PrintJobInfo back = roundTrip(job, PrintJobInfo.CREATOR);
        assertEquals(job.getId(), back.getId());
        assertEquals("report", back.getLabel());
        assertEquals(PrintJobInfo.STATE_QUEUED, back.getState());
        assertEquals(2, back.getCopies());
        assertArrayEquals(pages, back.getPages());
        assertEquals(attributes, back.getAttributes());
    }

    @Test
    public void capabilitiesComeBackWithMediaSizesAndResolution() {
        assertTrue(PrinterCapabilitiesInfo.CREATOR instanceof PrinterCapabilitiesInfo$1);
        Resolution resolution = new Resolution("r", "300 dpi", 300, 300);
        // A4 is added as the default and Letter is not, so both the order of sizes and which one
        // is the default must survive.
        PrinterCapabilitiesInfo capabilities =
                new PrinterCapabilitiesInfo.Builder(new PrinterId(new ComponentName("p", "p.S"), "one"))
                .addMediaSize(MediaSize.ISO_A4, true).addMediaSize(MediaSize.NA_LETTER, false)
                .addResolution(resolution, true).setMinMargins(Margins.NO_MARGINS)
                .setColorModes(PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR).build();
        PrinterCapabilitiesInfo back = roundTrip(capabilities, PrinterCapabilitiesInfo.CREATOR);
        // Whole-object equality is checked first, then single fields, so a failure points at the
        // field that differs.
        assertEquals(capabilities, back);
        assertEquals(2, back.getMediaSizes().size());
        // Letter was added second, so index 1 shows that the list order is kept.
        assertEquals(MediaSize.NA_LETTER, back.getMediaSizes().get(1));
        assertEquals(resolution, back.getResolutions().get(0));
        // The default media size comes from the size flagged true when it was added, here A4.
        assertEquals(MediaSize.ISO_A4, back.getDefaults().getMediaSize());
    }
}
