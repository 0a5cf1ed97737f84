/*
 * Checks that FM and AM band descriptors come back equal after roundTrip with their CREATOR. It
 * also checks that FM and AM band configs built from those descriptors keep the base band fields
 * after rebuild. Descriptors are compared whole with equals, while configs are compared getter by
 * getter against the numbers the descriptors were built with.
 */
package android.hardware.radio;

import static local.sdk23.host.Parcels.rebuild;
import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Radio band descriptors and configurations through their creators. */
@RunWith(HostRunner.class)
public class RadioValuesTest {
    @Test
    public void bandsComeBackThroughTheirCreators() {
        // The config getters below show that 87500, 108000 and 100 are the lower limit, upper
        // limit and spacing, and that the four trues feed the stereo, RDS, TA and AF flags.
        RadioManager.FmBandDescriptor fm = new RadioManager.FmBandDescriptor(RadioManager.REGION_ITU_1,
                RadioManager.BAND_FM, 87500, 108000, 100, true, true, true, true);
        assertEquals(fm, roundTrip(fm, RadioManager.FmBandDescriptor.CREATOR));
        // For AM, 153 and 9 come back as lower limit and spacing and the false as the stereo flag;
        // the upper limit 26100 is not read back.
        RadioManager.AmBandDescriptor am = new RadioManager.AmBandDescriptor(RadioManager.REGION_ITU_1,
                RadioManager.BAND_AM, 153, 26100, 9, false);
        assertEquals(am, roundTrip(am, RadioManager.AmBandDescriptor.CREATOR));

        // A band config writes its whole descriptor but reads back only the base descriptor's fields.
        RadioManager.FmBandConfig fmConfig = rebuild(new RadioManager.FmBandConfig(fm),
                RadioManager.FmBandConfig.CREATOR, false);
        assertEquals(RadioManager.BAND_FM, fmConfig.getType());
        assertEquals(87500, fmConfig.getLowerLimit());
        assertEquals(108000, fmConfig.getUpperLimit());
        assertEquals(100, fmConfig.getSpacing());
        // One conjunction covers all four flags, so a failure does not say which flag came back
        // false.
        assertTrue(fmConfig.getStereo() && fmConfig.getRds() && fmConfig.getTa() && fmConfig.getAf());
        RadioManager.AmBandConfig amConfig = rebuild(new RadioManager.AmBandConfig(am),
                RadioManager.AmBandConfig.CREATOR, false);
        assertEquals(RadioManager.BAND_AM, amConfig.getType());
        assertEquals(153, amConfig.getLowerLimit());
        assertEquals(9, amConfig.getSpacing());
        assertFalse(amConfig.getStereo());
    }
}
