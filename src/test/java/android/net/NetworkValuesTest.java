/*
 * Checks network value classes. Credentials keeps its three ids. Several values come back equal
 * after a parcel round trip through their CREATORs. Uri's creator reads a null entry and rejects
 * an unknown kind. WebAddress reports a bad port through ParseException.response. Two CREATOR
 * fields hold their outer class's anonymous $1 class.
 */
package android.net;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.net.InetAddress;
import java.util.Arrays;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Network values: credentials, parcel round trips through the creators, ParseException. */
@RunWith(HostRunner.class)
public class NetworkValuesTest {
    @Test
    public void credentialsKeepTheIdsAsGiven() {
        // The ids are returned exactly as given; the negative uid comes back as -1.
        Credentials credentials = new Credentials(1234, -1, 1000);
        assertEquals(1234, credentials.getPid());
        assertEquals(-1, credentials.getUid());
        assertEquals(1000, credentials.getGid());
    }

    @Test
    public void valuesComeBackThroughTheirCreators() throws Exception {
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        assertEquals(request, roundTrip(request, NetworkRequest.CREATOR));

        // InetAddress.getByName on an address literal parses it without a name lookup, so none of
        // these values needs the network.
        LinkAddress address = new LinkAddress(InetAddress.getByName("2001:db8::1"), 64);
        assertEquals(address, roundTrip(address, LinkAddress.CREATOR));

        IpPrefix prefix = new IpPrefix(InetAddress.getByName("192.0.2.0"), 24);
        assertEquals(prefix, roundTrip(prefix, IpPrefix.CREATOR));

        RouteInfo route = new RouteInfo(prefix, InetAddress.getByName("192.0.2.1"), "wlan0");
        assertEquals(route, roundTrip(route, RouteInfo.CREATOR));

        // One ProxyInfo uses host, port and an exclusion list, and the other uses a PAC URL, so
        // both forms go through the creator.
        ProxyInfo direct = ProxyInfo.buildDirectProxy("proxy.example.com", 8080,
                Arrays.asList("example.org", "example.net"));
        assertEquals(direct, roundTrip(direct, ProxyInfo.CREATOR));
        ProxyInfo pac = ProxyInfo.buildPacProxy(Uri.parse("https://example.com/proxy.pac"));
        assertEquals(pac, roundTrip(pac, ProxyInfo.CREATOR));

        // This URI has a user, port, path, query and fragment, so each hierarchical part must
        // survive. The mailto URI built with fromParts covers the opaque form.
        Uri hierarchical = Uri.parse("https://user@example.com:8443/a/b?q=1#top");
        assertEquals(hierarchical, roundTrip(hierarchical, Uri.CREATOR));
        Uri opaque = Uri.fromParts("mailto", "someone@example.com", null);
        assertEquals(opaque, roundTrip(opaque, Uri.CREATOR));
    }

    @Test
    public void aNullUriComesBackNullAndAnUnknownKindIsRefused() {
        Parcel parcel = Parcel.obtain();
        // A null Uri is written first, followed by the int 4. The first createFromParcel must
        // return null, and the second reads 4 as the URI kind and throws.
        Uri.writeToParcel(parcel, null);
        parcel.writeInt(4);
        parcel.setDataPosition(0);
        assertNull(Uri.CREATOR.createFromParcel(parcel));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> Uri.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // The message names the rejected kind, 4.
        assertEquals("Unknown URI type: 4", error.getMessage());
    }

    @Test
    public void parseExceptionCarriesTheReasonInItsResponse() {
        ParseException error = assertThrows(ParseException.class,
                () -> new WebAddress("example.com:99999999999"));
        assertEquals("Bad port", error.response);
    }

    @Test
    public void renamedCreatorsAreThePlatformsCreators() {
        // Each CREATOR must be the anonymous class $1 of its outer class.
        assertTrue(NetworkRequest.CREATOR instanceof NetworkRequest$1);
        assertTrue(NetworkQuotaInfo.CREATOR instanceof NetworkQuotaInfo$1);
    }
}
