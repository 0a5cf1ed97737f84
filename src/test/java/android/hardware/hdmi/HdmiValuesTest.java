/*
 * Checks that listeners added to HdmiControlManager and to its TV client are registered with the
 * service as IHdmiHotplugEventListener and IHdmiInputChangeListener objects. Those objects must
 * pass values, after a Parcel round trip, on to the user's listeners. A proxy IHdmiControlService
 * stands in for the service: it reports a TV device type and keeps the first argument of every
 * other call, keyed by method name. This lets the test call the registered listener objects
 * itself.
 */
package android.hardware.hdmi;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** HDMI values through their creators, handed on by the listeners HdmiControlManager makes. */
@RunWith(HostRunner.class)
public class HdmiValuesTest {
    @Test
    public void valuesReachTheListenersThroughTheirCreators() throws Exception {
        Map<String, Object> registered = new HashMap<>();
        IHdmiControlService service = (IHdmiControlService) Proxy.newProxyInstance(
                IHdmiControlService.class.getClassLoader(), new Class<?>[] {IHdmiControlService.class},
                (proxy, method, args) -> {
                    // The supported types list holds only DEVICE_TV, matching the TV client used
                    // below.
                    if (method.getName().equals("getSupportedTypes")) {
                        return new int[] {HdmiDeviceInfo.DEVICE_TV};
                    }
                    // Any other call stores its first argument under the method's name; a later
                    // call with the same name replaces it.
                    registered.put(method.getName(), args[0]);
                    return null;
                });
        HdmiControlManager manager = new HdmiControlManager(service);
        List<Object> heard = new ArrayList<>();
        // heard::add serves as both listeners, so both deliveries land in one list, in call order.
        manager.addHotplugEventListener(heard::add);
        manager.getTvClient().setInputChangeListener(heard::add);

        // An event for port 2, connected, is read back through its creator before delivery.
        HdmiHotplugEvent event = roundTrip(new HdmiHotplugEvent(2, true), HdmiHotplugEvent.CREATOR);
        ((IHdmiHotplugEventListener) registered.get("addHotplugEventListener")).onReceived(event);
        // The device is read back through its creator. The equality check below compares it
        // against a freshly built device with the same six values.
        HdmiDeviceInfo device = roundTrip(new HdmiDeviceInfo(4, 0x1000, 1, HdmiDeviceInfo.DEVICE_PLAYBACK,
                0x00E091, "Player"), HdmiDeviceInfo.CREATOR);
        ((IHdmiInputChangeListener) registered.get("setInputChangeListener")).onChanged(device);

        // One entry per delivery: the hotplug event first, then the device.
        assertEquals(2, heard.size());
        HdmiHotplugEvent heardEvent = (HdmiHotplugEvent) heard.get(0);
        assertEquals(2, heardEvent.getPort());
        assertEquals(true, heardEvent.isConnected());
        assertEquals(new HdmiDeviceInfo(4, 0x1000, 1, HdmiDeviceInfo.DEVICE_PLAYBACK, 0x00E091, "Player"),
                heard.get(1));
    }
}
