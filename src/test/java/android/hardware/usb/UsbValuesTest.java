/*
 * Builds a USB accessory and a configuration that holds one interface with two bulk endpoints, and
 * passes each through roundTrip with its CREATOR. The copy of the configuration must still reach
 * its interface and that interface's endpoints through the getters.
 */
package android.hardware.usb;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;

import android.os.Parcelable;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** USB values through their creators, endpoints within interfaces within configurations. */
@RunWith(HostRunner.class)
public class UsbValuesTest {
    @Test
    public void valuesComeBackThroughTheirCreators() {
        UsbAccessory accessory = new UsbAccessory("Maker", "Model", "A dock", "1.0",
                "https://example.com/dock", "SN-1");
        assertEquals(accessory, roundTrip(accessory, UsbAccessory.CREATOR));

        // In the USB endpoint address, bit 7 of 0x81 marks an IN endpoint and the low bits give
        // number 1; 0x02 is OUT endpoint number 2, which the last checks read back.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        // Endpoints and interfaces are attached after construction, through setters that take
        // Parcelable arrays.
        storage.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {storage});

        UsbConfiguration copy = roundTrip(configuration, UsbConfiguration.CREATOR);
        assertEquals(1, copy.getId());
        assertEquals("default", copy.getName());
        // The fourth constructor argument comes back doubled: 250 goes in and getMaxPower gives
        // 500.
        assertEquals(250 * 2, copy.getMaxPower());
        UsbInterface storageCopy = copy.getInterface(0);
        assertEquals("storage", storageCopy.getName());
        assertEquals(UsbConstants.USB_CLASS_MASS_STORAGE, storageCopy.getInterfaceClass());
        assertEquals(80, storageCopy.getInterfaceProtocol());
        assertEquals(2, storageCopy.getEndpointCount());
        assertEquals(UsbConstants.USB_DIR_IN, storageCopy.getEndpoint(0).getDirection());
        assertEquals(2, storageCopy.getEndpoint(1).getEndpointNumber());
        assertEquals(512, storageCopy.getEndpoint(1).getMaxPacketSize());
    }
}
