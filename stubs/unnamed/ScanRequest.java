/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * what a BleScanner looks for (service UUIDs) and for how long.
 */
package unnamed;

public class ScanRequest {
    final String[] serviceUuids;
    final int timeoutMs;
    BluetoothStateListener listener;

    public ScanRequest(String[] serviceUuids, int timeoutMs) {
        this.serviceUuids = serviceUuids;
        this.timeoutMs = timeoutMs;
    }

    /** Sets the listener that hears of the units found and of the scan's end. */
    public void setListener(BluetoothStateListener listener) {
        this.listener = listener;
    }
}
