/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * the listener BleManager reports connections to.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public interface BleConnectionListener {
    void deviceConnectionDidFail(DiscoveredDevice device);

    void deviceConnectionDidTimeout(DiscoveredDevice device);

    void didConnectDevice(BleDevice device);

    void didDisconnectDevice(BluetoothDevice device);
}
