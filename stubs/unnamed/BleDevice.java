/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * a connected unit, its GATT link on android.bluetooth, and the GATT events handed to its
 * BleDeviceListener.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleDevice {
    final DiscoveredDevice discovered;
    BluetoothGatt gatt;
    BleDeviceListener listener;

    BleDevice(DiscoveredDevice discovered) {
        this.discovered = discovered;
    }

    /** The Bluetooth device. */
    public BluetoothDevice getBluetoothDevice() {
        return discovered.getBluetoothDevice();
    }

    /** The services found by the last discovery. */
    public List<BluetoothGattService> getServices() {
        return gatt.getServices();
    }

    /** Starts discovering the unit's services; discoveryDidComplete follows. */
    public void discoverServices() {
        gatt.discoverServices();
    }

    /** Turns notifications of the characteristic on or off. */
    public void setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt.setCharacteristicNotification(characteristic, enable) && listener != null) {
            listener.didUpdateNotifyState(this, characteristic);
        }
    }

    /** Sets the listener that hears of this unit's GATT events. */
    public void setListener(BleDeviceListener listener) {
        this.listener = listener;
    }

    /** Writes the bytes to the characteristic; a unit whose characteristic is unknown gets nothing. */
    public void writeValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }
}
