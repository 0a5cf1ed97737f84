/*
 * Checks that DuckTypingDispatcher maps a call on a Source method to the Sink method with the same
 * name and parameter types, and passes it to its target with the same arguments. Also checks that
 * NullDispatcher answers every call with null. Source and Sink are unrelated interfaces that both
 * declare onDone(String), so the call can reach Sink only through that matching by name and
 * parameters.
 */
package android.hardware.camera2.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** DuckTypingDispatcher forwards a call by its method's name; NullDispatcher ignores it. */
@RunWith(HostRunner.class)
public class DispatcherTest {
    interface Source {
        void onDone(String what);
    }

    interface Sink {
        void onDone(String what);

        void onFailed(int code);
    }

    @Test
    public void aCallIsForwardedByNameAndANullDispatcherIgnoresIt() throws Throwable {
        List<Object> received = new ArrayList<>();
        // Records the method and argument array of each call it receives and returns null, so
        // received grows by two entries per forwarded call.
        Dispatchable<Sink> recorder = (method, args) -> {
            received.add(method);
            received.add(args);
            return null;
        };
        Method onDone = Source.class.getMethod("onDone", String.class);
        Object[] args = {"frame"};

        // The dispatcher returns the target's null result. The recorded method is Sink's onDone,
        // not the Source method that was dispatched.
        assertNull(new DuckTypingDispatcher<Source, Sink>(recorder, Sink.class).dispatch(onDone, args));
        assertEquals(Sink.class.getMethod("onDone", String.class), received.get(0));
        assertArrayEquals(args, (Object[]) received.get(1));

        // With a NullDispatcher as the target, nothing reaches recorder, so received still holds
        // only the two entries from the first call.
        assertNull(new DuckTypingDispatcher<Source, Sink>(new NullDispatcher<Sink>(), Sink.class)
                .dispatch(onDone, args));
        assertNull(new NullDispatcher<Source>().dispatch(onDone, args));
        assertEquals(2, received.size());
    }

    @Test
    public void aMissingTargetOrClassIsRefusedClassFirst() {
        // With both arguments null, the message names targetClass, showing the class is checked
        // before the target.
        assertEquals("targetClass must not be null", assertThrows(NullPointerException.class,
                () -> new DuckTypingDispatcher<Source, Sink>(null, null)).getMessage());
        // With the class given, the null target is the one reported.
        assertEquals("target must not be null", assertThrows(NullPointerException.class,
                () -> new DuckTypingDispatcher<Source, Sink>(null, Sink.class)).getMessage());
    }
}
