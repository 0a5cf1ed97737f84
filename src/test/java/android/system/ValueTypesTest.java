/*
 * Checks that PacketSocketAddress, StructUtsname and StructAddrinfo store exactly the values
 * passed to their constructors or assigned to their fields. For StructUtsname it also checks the
 * text of toString.
 */
package android.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The android.system value types keep the fields they are given. */
@RunWith(HostRunner.class)
public class ValueTypesTest {
    @Test
    public void valueTypesKeepTheirFields() throws Exception {
        byte[] mac = {1, 2, 3, 4, 5, 6};
        // The five-argument form sets protocol, interface index, hardware type, packet type and
        // address, in that order.
        PacketSocketAddress full = new PacketSocketAddress((short) 0x0806, 3, (short) 1, (byte) 4, mac);
        assertEquals(0x0806, full.sll_protocol);
        assertEquals(3, full.sll_ifindex);
        assertEquals(1, full.sll_hatype);
        assertEquals(4, full.sll_pkttype);
        assertArrayEquals(mac, full.sll_addr);
        // The protocol-and-index form leaves the address null.
        PacketSocketAddress bound = new PacketSocketAddress((short) 0x0800, 2);
        assertEquals(0x0800, bound.sll_protocol);
        assertEquals(2, bound.sll_ifindex);
        assertNull(bound.sll_addr);
        // The index-and-address form leaves the protocol at 0.
        PacketSocketAddress target = new PacketSocketAddress(5, mac);
        assertEquals(0, target.sll_protocol);
        assertEquals(5, target.sll_ifindex);
        assertArrayEquals(mac, target.sll_addr);

        StructUtsname uname = new StructUtsname("Linux", "host", "4.4", "#1", "aarch64");
        assertEquals("Linux", uname.sysname);
        assertEquals("host", uname.nodename);
        assertEquals("4.4", uname.release);
        assertEquals("#1", uname.version);
        assertEquals("aarch64", uname.machine);
        // toString lists all five fields by name in constructor order, each value quoted.
        assertEquals("StructUtsname[sysname=\"Linux\",nodename=\"host\",release=\"4.4\",version=\"#1\",machine=\"aarch64\"]",
                uname.toString());

        // A new hints object starts with numeric fields at 0 and references null; only the fields
        // assigned below change.
        StructAddrinfo hints = new StructAddrinfo();
        hints.ai_flags = 4;
        hints.ai_family = 10;
        hints.ai_addr = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        assertEquals(0, hints.ai_socktype);
        assertNull(hints.ai_next);
        assertEquals(10, hints.ai_family);
        assertEquals(4, hints.ai_flags);
    }
}
