/*
 * Checks that a RemoteConnection passes each state change to every registered callback on the
 * handler registered with that callback, and that an unregistered callback receives nothing. Each
 * test handler runs posted messages at once and records its own name in a shared field while it
 * runs them. Recorders stamp every change with that name. The expected lists then show the order
 * of the changes and the handler each one ran on.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** RemoteConnection's changes reach each registered callback on that callback's handler. */
@RunWith(HostRunner.class)
public class RemoteConnectionCallbacksTest {
    /** The handler whose message is being run, if any. */
    private String running;

    /** Runs what is posted to it at once. */
    private final class NamedHandler extends Handler {
        private final String name;

        NamedHandler(String name) {
            super(looper());
            this.name = name;
        }

        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // The message is dispatched synchronously, between setting and clearing the name, so
            // the callback sees its own handler's name.
            running = name;
            dispatchMessage(message);
            running = null;
            return true;
        }
    }

    /**
     * Prepares this thread's looper on first use; preparing twice would throw.
     */
    private static Looper looper() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return Looper.myLooper();
    }

    /** Notes each change it hears with the handler it heard it on. */
    private final class Recorder extends RemoteConnection.Callback {
        /**
         * Each change as "<change> on <handler name>", in the order heard.
         */
        final List<String> heard = new ArrayList<>();

        private void note(String change) {
            heard.add(change + " on " + running);
        }

        @Override
        public void onStateChanged(RemoteConnection connection, int state) {
            note("state " + state);
        }

        @Override
        public void onDisconnected(RemoteConnection connection, DisconnectCause cause) {
            note("disconnected " + cause.getCode());
        }

        @Override
        public void onRingbackRequested(RemoteConnection connection, boolean ringback) {
            note("ringback " + ringback);
        }

        @Override
        public void onVoipAudioChanged(RemoteConnection connection, boolean isVoip) {
            note("voip " + isVoip);
        }

        @Override
        public void onAddressChanged(RemoteConnection connection, Uri address, int presentation) {
            note("address " + address + " " + presentation);
        }

        @Override
        public void onExtrasChanged(RemoteConnection connection, Bundle extras) {
            // Reads only key "k", which the test sets to "v".
            note("extras " + extras.getString("k"));
        }
    }

    @Test
    public void eachChangeReachesEachCallbackOnItsHandler() {
        // The cast chooses the constructor taking a ConnectionRequest; the connection has no
        // service behind it.
        RemoteConnection connection = new RemoteConnection("call-1", null, (ConnectionRequest) null);
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        connection.registerCallback(a, new NamedHandler("A"));
        connection.registerCallback(b, new NamedHandler("B"));

        // Each setter notifies every registered callback before returning, because the handlers
        // dispatch at once.
        connection.setState(Connection.STATE_ACTIVE);
        connection.setRingbackRequested(true);
        connection.setIsVoipAudioMode(true);
        connection.setAddress(Uri.parse("tel:5550100"), TelecomManager.PRESENTATION_ALLOWED);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        connection.setExtras(extras);
        connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));

        // A list equal in content and order shows that each change reached this callback only
        // through handler A.
        assertEquals(changesOn("A"), a.heard);
        assertEquals(changesOn("B"), b.heard);
    }

    /**
     * The six changes in the order the test makes them, each tagged with the given handler name.
     */
    private static List<String> changesOn(String handler) {
        return List.of("state " + Connection.STATE_ACTIVE + " on " + handler,
                "ringback true on " + handler,
                "voip true on " + handler,
                "address tel:5550100 " + TelecomManager.PRESENTATION_ALLOWED + " on " + handler,
                "extras v on " + handler,
                "disconnected " + DisconnectCause.REMOTE + " on " + handler);
    }

    @Test
    public void anUnregisteredCallbackHearsNoMore() {
        RemoteConnection connection = new RemoteConnection("call-2", null, (ConnectionRequest) null);
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        connection.registerCallback(a, new NamedHandler("A"));
        connection.registerCallback(b, new NamedHandler("B"));
        connection.unregisterCallback(a);
        // Unregistering null raises no error and leaves callback b registered.
        connection.unregisterCallback(null);

        connection.setState(Connection.STATE_HOLDING);
        assertEquals(List.of(), a.heard);
        // Only b, on handler B, hears the later state change.
        assertEquals(List.of("state " + Connection.STATE_HOLDING + " on B"), b.heard);
    }
}
