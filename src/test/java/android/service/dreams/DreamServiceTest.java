/*
 * Checks that asking a dream to wake up over its binder wrapper only posts a runnable to the
 * dream's handler, and that running that runnable is what sets the waking flag.
 */
package android.service.dreams;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.IServiceManager;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A dream asked to wake up posts the project's runnable, which wakes the dream. */
@RunWith(HostRunner.class)
public class DreamServiceTest {
    @Test
    public void wakeUpPostsTheProjectsRunnable() {
        // Every call on the service manager answers null, so nothing the dream asks of it reaches
        // a real service.
        ServiceManager.sServiceManager = (IServiceManager) Proxy.newProxyInstance(
                IServiceManager.class.getClassLoader(), new Class<?>[] {IServiceManager.class},
                (proxy, method, args) -> null);
        // A thread may prepare its looper only once, so it is prepared only when none exists yet.
        if (Looper.myLooper() == null) Looper.prepare();
        DreamService dream = new DreamService();
        List<Runnable> posted = new ArrayList<>();
        // Handler.post ends in sendMessageAtTime; the override records the message's runnable
        // instead of queuing it, and the dream then runs only when the test calls it.
        dream.mHandler = new Handler(Looper.myLooper()) {
            @Override public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posted.add(message.getCallback());
                return true;
            }
        };

        dream.new DreamServiceWrapper().wakeUp();

        assertTrue(posted.get(0) instanceof DreamService$DreamServiceWrapper$3);
        // Still false after wakeUp returns, which shows that the wrapper only posts the work.
        assertFalse(dream.mWaking);
        posted.get(0).run();
        assertTrue(dream.mWaking);
    }
}
