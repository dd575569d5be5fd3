/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * the listener a ScanRequest reports to, about the adapter and about the scan.
 */
package unnamed;

public interface BluetoothStateListener {
    void bluetoothPowerStateChanged(boolean isPowered);

    void bluetoothDoesNotSupported();

    void didDiscoverDevice(DiscoveredDevice device);

    void discoveryDidTimeout();
}
