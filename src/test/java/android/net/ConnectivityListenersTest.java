/*
 * Builds a ConnectivityManager over dynamic proxies that record each call's arguments and return
 * null. It then drives two listener objects the manager creates: the network-activity listener it
 * registers with the network management service, and the network callback inside a LegacyRequest.
 */
package android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.os.INetworkActivityListener;
import android.os.INetworkManagementService;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The listeners ConnectivityManager makes, renamed to the classes the platform creates. */
@RunWith(HostRunner.class)
public class ConnectivityListenersTest {
    /**
     * Returns a proxy of the interface whose every method appends its argument array to calls and
     * returns null. The array is null for methods without arguments, and a method returning a
     * primitive would fail on the null result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, List<Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    calls.add(args);
                    return null;
                });
    }

    @Test
    public void defaultNetworkActiveListenerReachesTheCallersListener() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        ConnectivityManager manager = new ConnectivityManager(new ContextWrapper(null),
                service(IConnectivityManager.class, calls));
        // The field is set directly so that adding a listener reaches the recording proxy instead
        // of a real service.
        manager.mNMService = service(INetworkManagementService.class, calls);
        int[] active = {0};
        manager.addDefaultNetworkActiveListener(() -> active[0]++);

        // The first recorded call's first argument is taken as the listener the manager
        // registered, so no other proxy call may be recorded before it.
        INetworkActivityListener registered = (INetworkActivityListener) calls.get(0)[0];
        assertTrue(registered instanceof ConnectivityManager$1);
        registered.onNetworkActive();
        registered.onNetworkActive();
        // Each of the two onNetworkActive calls must reach the caller's lambda once, giving 2.
        assertEquals(2, active[0]);
    }

    @Test
    public void legacyRequestCallbackTracksItsNetwork() {
        ConnectivityManager.LegacyRequest request = new ConnectivityManager.LegacyRequest();
        assertTrue(request.networkCallback instanceof ConnectivityManager$LegacyRequest$1);
        Network network = new Network(100);

        request.networkCallback.onAvailable(network);
        assertSame(network, request.currentNetwork);
        // Losing network 101 leaves currentNetwork at 100. Losing a new Network(100) instance
        // clears it, so the match is by equality, not identity.
        request.networkCallback.onLost(new Network(101));
        assertSame(network, request.currentNetwork);
        request.networkCallback.onLost(new Network(100));
        assertNull(request.currentNetwork);
    }
}
