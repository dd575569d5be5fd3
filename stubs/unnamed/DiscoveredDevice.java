/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * a unit found by a scan, with the signal strength it was found at.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public class DiscoveredDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public DiscoveredDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /** The Bluetooth device. */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** The signal strength, in dBm. */
    public int getRssi() {
        return rssi;
    }
}
