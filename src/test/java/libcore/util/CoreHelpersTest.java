/*
 * Checks that CountingOutputStream forwards bytes to its target and counts only those it writes
 * itself, with failed or rejected writes adding nothing. It also checks that SneakyThrow rethrows
 * the very throwable it is given, checked exception or error.
 */
package libcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** CountingOutputStream counts what it passes on; SneakyThrow throws checked exceptions unchecked. */
@RunWith(HostRunner.class)
public class CoreHelpersTest {
    @Test
    public void countingOutputStreamCountsBytes() throws IOException {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        // This byte is written before wrapping, so it lands in the target but is not counted.
        target.write(9);
        CountingOutputStream out = new CountingOutputStream(target);
        assertEquals(0, out.getCount());
        // A single-byte write keeps the low eight bits: 0x141 reaches the target as 0x41, that is
        // 65, and counts 1.
        out.write(0x141);
        // Offset 2 and length 3 forward 3, 4, 5. The count reaches 1 + 3 + 2 = 6, and the empty
        // write adds nothing.
        out.write(new byte[] {1, 2, 3, 4, 5, 6}, 2, 3);
        out.write(new byte[] {7, 8});
        out.write(new byte[0]);
        assertEquals(6, out.getCount());
        assertEquals("[9, 65, 3, 4, 5, 7, 8]", java.util.Arrays.toString(target.toByteArray()));

        CountingOutputStream failing = new CountingOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("full");
            }
        });
        try {
            failing.write(new byte[] {1, 2}, 0, 2);
            fail();
        } catch (IOException expected) {
        }
        // A write that fails in the target leaves the count at 0.
        assertEquals(0, failing.getCount());
        try {
            // Offset 1 plus length 2 runs past a two-byte array, so the write throws and the count
            // stays 6.
            out.write(new byte[2], 1, 2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        assertEquals(6, out.getCount());
    }

    @Test
    public void sneakyThrowRethrowsCheckedExceptionsUnwrapped() {
        IOException checked = new IOException("checked");
        try {
            // The exact instance comes back out, neither wrapped nor replaced.
            SneakyThrow.sneakyThrow(checked);
            fail();
        } catch (Throwable thrown) {
            assertSame(checked, thrown);
        }
        Error error = new StackOverflowError();
        try {
            SneakyThrow.sneakyThrow(error);
            fail();
        } catch (Throwable thrown) {
            assertSame(error, thrown);
        }
    }
}
