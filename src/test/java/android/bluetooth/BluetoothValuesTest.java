/*
 * Round-trips Bluetooth value classes through a Parcel, using Parcels.roundTrip and each class's
 * CREATOR, then checks that each comes back equal or with the same fields. BluetoothClass,
 * BluetoothAudioConfig and BluetoothHealthAppConfiguration are compared with equals.
 * BluetoothActivityEnergyInfo is checked field by field through its getters.
 */
package android.bluetooth;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Bluetooth values through their creators. */
@RunWith(HostRunner.class)
public class BluetoothValuesTest {
    @Test
    public void valuesComeBackThroughTheirCreators() {
        BluetoothClass phone = new BluetoothClass(BluetoothClass.Device.PHONE_SMART);
        assertEquals(phone, roundTrip(phone, BluetoothClass.CREATOR));

        // The expected value is a freshly built config with the same three ints, so equals must
        // hold between objects that were constructed separately.
        BluetoothAudioConfig audio = roundTrip(new BluetoothAudioConfig(44100, 12, 2),
                BluetoothAudioConfig.CREATOR);
        assertEquals(new BluetoothAudioConfig(44100, 12, 2), audio);

        BluetoothActivityEnergyInfo energy = roundTrip(
                new BluetoothActivityEnergyInfo(1000L, BluetoothActivityEnergyInfo.BT_STACK_STATE_STATE_ACTIVE,
                        10L, 20L, 30L, 40L),
                BluetoothActivityEnergyInfo.CREATOR);
        // Each of the six constructor arguments is read back through its getter, in the order
        // passed: timestamp, stack state, then tx, rx, idle and energy.
        assertEquals(1000L, energy.getTimeStamp());
        assertEquals(BluetoothActivityEnergyInfo.BT_STACK_STATE_STATE_ACTIVE, energy.getBluetoothStackState());
        assertEquals(10L, energy.getControllerTxTimeMillis());
        assertEquals(20L, energy.getControllerRxTimeMillis());
        assertEquals(30L, energy.getControllerIdleTimeMillis());
        assertEquals(40L, energy.getControllerEnergyUsed());

        // The arguments are a name, a data type, a role and a channel type; the role and channel
        // type constants come from BluetoothHealth.
        BluetoothHealthAppConfiguration health = new BluetoothHealthAppConfiguration("scale",
                0x100F, BluetoothHealth.SINK_ROLE, BluetoothHealth.CHANNEL_TYPE_RELIABLE);
        assertEquals(health, roundTrip(health, BluetoothHealthAppConfiguration.CREATOR));
    }
}
