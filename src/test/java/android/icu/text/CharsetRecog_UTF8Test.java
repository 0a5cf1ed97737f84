/*
 * Feeds bytes to CharsetDetector and checks the confidence it reports for UTF-8. The inputs cover
 * valid text, a byte order mark, stray bytes and cut-off sequences.
 */
package android.icu.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(local.sdk23.host.HostRunner.class)
public class CharsetRecog_UTF8Test {
    /**
     * Returns the UTF-8 confidence from detectAll, or null when no match is named UTF-8.
     */
    private static Integer utf8Confidence(byte[] bytes) {
        for (CharsetMatch match : new CharsetDetector().setText(bytes).detectAll()) {
            if (match.getName().equals("UTF-8")) {
                return match.getConfidence();
            }
        }
        return null;
    }

    /**
     * Appends raw bytes after the UTF-8 encoding of the text, so invalid or truncated sequences
     * can follow valid ones.
     */
    private static byte[] bytes(String text, int... extra) {
        byte[] head = text.getBytes(StandardCharsets.UTF_8);
        byte[] all = java.util.Arrays.copyOf(head, head.length + extra.length);
        for (int i = 0; i < extra.length; i++) {
            all[head.length + i] = (byte) extra[i];
        }
        return all;
    }

    @Test
    public void detectsUtf8Text() {
        CharsetMatch match = new CharsetDetector()
                .setText("Grüße aus Köln, schöne Größe – €".getBytes(StandardCharsets.UTF_8)).detect();
        assertEquals("UTF-8", match.getName());
        assertEquals(100, match.getConfidence());
        assertNull(match.getLanguage());
    }

    @Test
    public void confidenceFollowsValidAndInvalidSequences() {
        assertEquals(Integer.valueOf(100), utf8Confidence(bytes("\uFEFFplain")));
        // Twenty valid two-byte sequences after a byte order mark still score 80 with two stray
        // continuation bytes, below the 100 of clean marked text.
        assertEquals(Integer.valueOf(80), utf8Confidence(bytes("\uFEFF" + "é".repeat(20), 0x80, 0x80)));
        assertEquals(Integer.valueOf(80), utf8Confidence(bytes("café")));
        // Pure ASCII, and ASCII that ends in a cut-off three-byte sequence, both score 15.
        assertEquals(Integer.valueOf(15), utf8Confidence(bytes("plain ascii")));
        assertEquals(Integer.valueOf(15), utf8Confidence(bytes("cut off", 0xE2, 0x82)));
        // Eleven valid sequences with one bad byte score 25, but five valid ones with one bad
        // sequence give no UTF-8 match at all.
        assertEquals(Integer.valueOf(25), utf8Confidence(bytes("é".repeat(11), 0xFF)));
        assertNull(utf8Confidence(bytes("é".repeat(5), 0xC3, 0x41)));
    }
}
