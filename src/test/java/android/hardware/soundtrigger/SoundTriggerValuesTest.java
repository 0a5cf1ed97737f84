/*
 * Builds sound-trigger values, passes each through roundTrip with its CREATOR and compares the
 * result. Confidence levels nest inside a keyphrase recognition extra, which nests inside a
 * recognition config. Simple values are compared whole with equals, while the config is compared
 * through its public fields.
 */
package android.hardware.soundtrigger;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sound-trigger values through their creators, confidence levels within recognition configs. */
@RunWith(HostRunner.class)
public class SoundTriggerValuesTest {
    @Test
    public void valuesComeBackThroughTheirCreators() {
        // Pins CREATOR to the class SoundTrigger$ConfidenceLevel$1, so the check fails if CREATOR
        // becomes an object of any class that is neither it nor a subclass of it.
        assertTrue(SoundTrigger.ConfidenceLevel.CREATOR instanceof SoundTrigger$ConfidenceLevel$1);
        SoundTrigger.ConfidenceLevel level = new SoundTrigger.ConfidenceLevel(10, 80);
        assertEquals(level, roundTrip(level, SoundTrigger.ConfidenceLevel.CREATOR));

        SoundTrigger.Keyphrase keyphrase = new SoundTrigger.Keyphrase(1,
                SoundTrigger.RECOGNITION_MODE_VOICE_TRIGGER, "en-US", "hello there", new int[] {10, 11});
        assertEquals(keyphrase, roundTrip(keyphrase, SoundTrigger.Keyphrase.CREATOR));

        // The extra holds level plus a second level, so the config's round trip carries two nested
        // confidence levels.
        SoundTrigger.KeyphraseRecognitionExtra extra = new SoundTrigger.KeyphraseRecognitionExtra(1,
                SoundTrigger.RECOGNITION_MODE_VOICE_TRIGGER, 50,
                new SoundTrigger.ConfidenceLevel[] {level, new SoundTrigger.ConfidenceLevel(11, 60)});
        SoundTrigger.RecognitionConfig config = new SoundTrigger.RecognitionConfig(true, false,
                new SoundTrigger.KeyphraseRecognitionExtra[] {extra}, new byte[] {1, 2});
        SoundTrigger.RecognitionConfig copy = roundTrip(config, SoundTrigger.RecognitionConfig.CREATOR);
        // The two booleans given to the constructor come back as captureRequested true and
        // allowMultipleTriggers false, which fixes their order.
        assertTrue(copy.captureRequested);
        assertFalse(copy.allowMultipleTriggers);
        // assertArrayEquals compares the single extra element through its equals method.
        assertArrayEquals(new SoundTrigger.KeyphraseRecognitionExtra[] {extra}, copy.keyphrases);
        assertArrayEquals(new byte[] {1, 2}, copy.data);
    }
}
