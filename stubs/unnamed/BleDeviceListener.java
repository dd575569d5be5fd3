/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * the listener a connected BleDevice reports its GATT events to.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BleDeviceListener {
    void discoveryDidComplete(BleDevice device);

    void didWriteValue(BleDevice device, BluetoothGattCharacteristic characteristic);

    void didUpdateNotifyState(BleDevice device, BluetoothGattCharacteristic characteristic);

    void didUpdateValue(BleDevice device, BluetoothGattCharacteristic characteristic);
}
