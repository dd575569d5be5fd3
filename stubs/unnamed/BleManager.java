/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * connects and disconnects units over GATT on android.bluetooth, gives up on a connection after
 * its time-out, and hands the GATT callbacks to the listeners, on the main thread.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

public class BleManager {
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleConnectionListener listener;

    /** The one manager. */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /** Sets the listener that hears of connections. */
    public void setConnectionListener(BleConnectionListener listener) {
        this.listener = listener;
    }

    /** Connects the unit; didConnectDevice, or a failure or time-out, follows. */
    public void connect(final DiscoveredDevice device, int periodMs) {
        final BleDevice bleDevice = new BleDevice(device);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                bleDevice.gatt.close();
                listener.deviceConnectionDidTimeout(device);
            }
        };
        // connectGatt takes no part of the context; the library is handed none.
        bleDevice.gatt = device.getBluetoothDevice().connectGatt(null, false, new BluetoothGattCallback() {
            boolean connected;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(timeout);
                        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                            connected = true;
                            listener.didConnectDevice(bleDevice);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            gatt.close();
                            if (connected) {
                                connected = false;
                                listener.didDisconnectDevice(device.getBluetoothDevice());
                            } else {
                                listener.deviceConnectionDidFail(device);
                            }
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bleDevice.listener.discoveryDidComplete(bleDevice);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bleDevice.listener.didWriteValue(bleDevice, characteristic);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final BluetoothGattCharacteristic received = copyOf(characteristic);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bleDevice.listener.didUpdateValue(bleDevice, received);
                    }
                });
            }
        });
        handler.postDelayed(timeout, periodMs);
    }

    /** Disconnects the unit; didDisconnectDevice follows. */
    public void disconnect(BleDevice device) {
        device.gatt.disconnect();
    }

    /** The value arriving now, kept apart from the next notification's. */
    private static BluetoothGattCharacteristic copyOf(BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        copy.setValue(characteristic.getValue());
        return copy;
    }
}
