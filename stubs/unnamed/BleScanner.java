/*
 * Stand-in for the Bluetooth LE library that RigaBlueWrapper drives, which no registry serves:
 * runs one Bluetooth LE scan at a time on android.bluetooth, reports each unit once and ends the
 * scan at the request's time-out.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BleScanner {
    private static BleScanner instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> reported = new HashSet<>();
    private BluetoothLeScanner scanner;
    private ScanRequest request;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (request != null && reported.add(result.getDevice().getAddress())) {
                request.listener.didDiscoverDevice(new DiscoveredDevice(result.getDevice(), result.getRssi()));
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            ScanRequest ended = request;
            stopScan();
            ended.listener.discoveryDidTimeout();
        }
    };

    /** The one scanner. */
    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    /** Starts a scan for the request; it ends after the request's time-out. */
    public void startScan(ScanRequest scanRequest) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            scanRequest.listener.bluetoothDoesNotSupported();
            return;
        }
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            scanRequest.listener.bluetoothPowerStateChanged(false);
            return;
        }
        // A blank UUID filters nothing; with no filter at all the scan takes every unit.
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : scanRequest.serviceUuids) {
            if (!uuid.isEmpty()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
            }
        }
        request = scanRequest;
        reported.clear();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), callback);
        handler.postDelayed(timeout, scanRequest.timeoutMs);
    }

    /** Stops the scan in progress, if any, without reporting a time-out. */
    public void stopScan() {
        handler.removeCallbacks(timeout);
        if (request != null) {
            scanner.stopScan(callback);
            request = null;
        }
    }
}
