/*
 * Checks that a FingerprintManager, built with a context whose main looper is the current thread's
 * looper, holds a FingerprintManager$2 in mServiceReceiver.
 */
package android.hardware.fingerprint;

import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.os.Looper;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The receiver FingerprintManager makes for its service is the project's FingerprintManager$2. */
@RunWith(HostRunner.class)
public class FingerprintReceiverTest {
    @Test
    public void theManagersReceiverIsTheRenamedClass() {
        // The current thread gets a looper only if it lacks one, since preparing a thread twice
        // throws.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // The base context is null, and only getMainLooper is overridden, to return the looper
        // prepared above.
        ContextWrapper context = new ContextWrapper(null) {
            @Override
            public Looper getMainLooper() {
                return Looper.myLooper();
            }
        };
        // A null service is passed, and construction still succeeds.
        FingerprintManager manager = new FingerprintManager(context, null);
        assertTrue(manager.mServiceReceiver instanceof FingerprintManager$2);
    }
}
