/*
 * Connects the app to LoadMaxx hardware over Bluetooth LE by driving a BLE library's scanner and
 * manager singletons and reacting to their callbacks. A scan started by discoverStartBTLEdevice
 * fills potentialDevices through didDiscoverDevice. When discoveryDidTimeout fires, the wrapper
 * either picks a device itself or hands the list to LoadMaxxCore for the user to choose. After
 * connect, didConnectDevice starts service discovery, and discoveryDidComplete picks the
 * characteristic used for writes and turns on notifications for incoming data. transmit then
 * writes outgoing text in 20-byte pieces, didUpdateValue passes each received value back to
 * LoadMaxxCore, and mIsConnectionInProgress makes scan callbacks do nothing while a connection
 * attempt is pending.
 */
package com.lorsatra.loadmaxx;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import unnamed.BleConnectionListener;
import unnamed.BleDeviceListener;
import unnamed.BleDevice;
import unnamed.BleManager;
import unnamed.BleScanner;
import unnamed.BluetoothStateListener;
import unnamed.DiscoveredDevice;
import unnamed.ScanRequest;

public class RigaBlueWrapper implements BleDeviceListener, BleConnectionListener,
BluetoothStateListener
{
    public final String TAG = "loadmaxxcore";

    public static final int BTLE_SEARCH_TIMEOUT_MS = 4000;
    public static final int BTLE_CONNECT_TIMEOUT_MS = 10000;
    /**
     * connect only starts an attempt when the device's RSSI is strictly above this, so -70 passes
     * while a reading of exactly -128 is skipped.
     */
    public static final int RSSI_UPDATE_THRESHOLD = -128;

    // btle scan filter
    public static final String BTLE_SERVICE_UUID = "";
    public static final String RESET_SERVICE_UUID_STRING = "";
    public static final String RESET_CHARACTERISTIC_UUID_STRING = "";
    public static final String TX_CHARACTERISTIC_UUID_STRING = "";
    public static final String RX_CHARACTERISTIC_UUID_STRING = "";
    public BleDevice mRigLeBaseDevice;
    /**
     * Set by connect and cleared by the failure, timeout, connect and disconnect callbacks; while
     * true, didDiscoverDevice and discoveryDidTimeout return at once.
     */
    public boolean mIsConnectionInProgress = false;

    //entry points to the LoadMaxx
    public LoadMaxxCore lmc;

    /**
     * Null until discoveryDidComplete finds the matching characteristic; transmit writes every
     * chunk to it.
     */
    public BluetoothGattCharacteristic lmcGattCharacteristic = null;

    //list of nearby LoadMaxx devices to connect to
    public List<DiscoveredDevice> potentialDevices = new ArrayList<>();

    //used on initial scan to try to determine if last connected device is nearby
    public String previousDevice = "not set yet";


    public RigaBlueWrapper(LoadMaxxCore lmc, String previousDevice)
    {
        // Registering here means connection outcome callbacks reach this object from construction
        // on, before any scan is started.
        BleManager.getInstance().setConnectionListener(this);
        this.lmc = lmc;
        this.previousDevice = previousDevice;
    }

    /**
     * Scanner
     */
    public void discoverStartBTLEdevice(final int scanPeriod_ms)
    {
        // Stopping first and then clearing means potentialDevices only holds results from the scan
        // about to start.
        discoverStopBTLEdevice(); //first, stop any scanning in progress
        potentialDevices.clear();

        final ScanRequest request = new ScanRequest(new String[] { "", "" }, scanPeriod_ms);
        // With this object as listener, discovered devices arrive in didDiscoverDevice.
        request.setListener(this);
        BleScanner.getInstance().startScan(request);


    }

    public void discoverStopBTLEdevice()
    {
        BleScanner.getInstance().stopScan();
    }

    public void connectBTLEdevice(final DiscoveredDevice device, final int periodMs)
    {
        BleManager.getInstance().connect(device, periodMs);
    }

    public void disconnectBTLEdevice(final BleDevice device)
    {
        BleManager.getInstance().disconnect(device);
    }

    public void forceDisconnect(){
        // Does nothing when no device is connected; didDisconnectDevice clears mRigLeBaseDevice,
        // so calls after a disconnect are no-ops.
        if (mRigLeBaseDevice != null) {
            disconnectBTLEdevice(mRigLeBaseDevice);
        }
    }

    @Override
    public void bluetoothPowerStateChanged(boolean isPowered) {

    }

    @Override
    public void bluetoothDoesNotSupported() {

    }

    @Override
    public void discoveryDidComplete(@NonNull final BleDevice device)
    {
        // Reset first so a failed search on a new connection cannot leave the previous
        // connection's characteristic in use.
        lmcGattCharacteristic = null;

        // Walks mRigLeBaseDevice, which didConnectDevice set before starting discovery, rather
        // than the device passed in.
        for (BluetoothGattService service : mRigLeBaseDevice.getServices())
        {
            for (BluetoothGattCharacteristic charac : service.getCharacteristics())
            {
                if(Objects.equals(charac.getUuid(), UUID.fromString(RX_CHARACTERISTIC_UUID_STRING))){
                    // If several services carry this UUID, the last one visited wins.
                    lmcGattCharacteristic = charac;
                }
                if(Objects.equals(charac.getUuid(), UUID.fromString(TX_CHARACTERISTIC_UUID_STRING))) {
                    // Enabling notifications on this characteristic is what lets incoming values
                    // reach didUpdateValue.
                    mRigLeBaseDevice.setNotify(charac, true);
                }
            }
        }
        // Success is reported only when a writable characteristic was found; otherwise no outcome
        // is passed on to LoadMaxxCore here.
        if (lmcGattCharacteristic != null) {
            lmc.successfulConnection(device.getBluetoothDevice().getAddress());
        }
    }

    @Override
    public void discoveryDidTimeout()
    {
        // An attempt already started keeps a late scan end from starting another connection.
        if(mIsConnectionInProgress){return;}

        discoverStopBTLEdevice();

        // Mode 0 connects automatically; any other mode lets the user choose.
        if(lmc.scanMode == 0) {
            boolean couldConnect = false;

            if (!potentialDevices.isEmpty()) {
                for (DiscoveredDevice d : potentialDevices) {
                    // String.matches treats previousDevice as a regular expression that must match
                    // the whole address.
                    if (d.getBluetoothDevice().getAddress().matches(previousDevice)) {
                        couldConnect = true;
                        connect(d);
                    }
                } if(!couldConnect){
                    // When the previous device was not seen, this falls back to the earliest
                    // device discovered; connect still applies its RSSI check.
                    connect(potentialDevices.get(0));
                }
            } else {
                // An empty scan is reported as a failed connection.
                lmc.didNotConnect();
            }
        }
    else{ //user selects a connection here
            // The list is shown as is, including when it is empty.
            lmc.showListOfAvailableKV2devices(potentialDevices);
        }
    }

    // Scanner listener
    @Override
    public void didDiscoverDevice(@NonNull final DiscoveredDevice device)
    {
        if(mIsConnectionInProgress){return;}

        // A device with no advertised name becomes the empty string, so the startsWith checks
        // never see null.
        String BluetoothDeviceName = Objects.toString(device.getBluetoothDevice().getName(), "");
        // Protocol 2 keeps devices whose name starts with either prefix; every other protocol
        // keeps only devices whose name starts with neither.
        if (lmc.activeCommunicationProtocol == 2) {
            if (BluetoothDeviceName.startsWith("") || BluetoothDeviceName.startsWith("")){
                potentialDevices.add(device);
            }
        } else {
            if (!BluetoothDeviceName.startsWith("") && !BluetoothDeviceName.startsWith("")){
                potentialDevices.add(device);
            }
        }
    }

    //Connection listener

    @Override
    public void deviceConnectionDidFail(DiscoveredDevice device) {
        // Clearing the flag lets a following scan collect devices again.
        mIsConnectionInProgress = false;
        lmc.didNotConnect();
    }

    @Override
    public void deviceConnectionDidTimeout(DiscoveredDevice device) {
        mIsConnectionInProgress = false;
        lmc.didNotConnect();
    }

    @Override
    public void didConnectDevice(@NonNull final BleDevice device)
    {
        // Cleared here because the attempt is over; the service discovery that follows is not
        // guarded by the flag.
        mIsConnectionInProgress = false;
        // Hooray connected
        mRigLeBaseDevice = device;
        // Registers for this device's callbacks before discovery so discoveryDidComplete and
        // didUpdateValue come back here.
        mRigLeBaseDevice.setListener(this);
        mRigLeBaseDevice.discoverServices();
    }

    public void connect (DiscoveredDevice device){
        // Weak devices are skipped silently: no flag is set, nothing is shown as connecting and no
        // failure is reported.
        if (device.getRssi() > RSSI_UPDATE_THRESHOLD) {
            mIsConnectionInProgress = true;
            lmc.showConnecting();
            connectBTLEdevice(device, BTLE_CONNECT_TIMEOUT_MS);
        }
    }

    @Override
    public void didDisconnectDevice(@NonNull final BluetoothDevice device)
    {
        mIsConnectionInProgress = false;
        // Dropping the reference makes forceDisconnect a no-op until the next connection.
        mRigLeBaseDevice = null;
        lmc.disconnect();
    }

    // Transceiver

    public void transmit(char[] BLEoutputArray)
    {
        // Chars are queued and consumed from the front, so each pass of the loop below sends the
        // next piece in order.
        List<CharHolder> lmcResponseArrayList = new ArrayList<>();

        for(char c : BLEoutputArray){
            CharHolder temp = new CharHolder();
            temp.value = c;
            lmcResponseArrayList.add(temp);
        }

        int sizeRemaining;
        while (lmcResponseArrayList.size() > 0) {
            sizeRemaining = lmcResponseArrayList.size();
            // Each write carries at most 20 bytes; for example, 45 chars go out as writes of 20,
            // 20 and 5, and an empty array sends nothing.
            int chunkSize = 20;
            int transmissionSize;
            if (sizeRemaining > chunkSize) {
                transmissionSize = chunkSize;
            } else {
                transmissionSize = sizeRemaining;
            }
            byte[] btInputArray = new byte[transmissionSize];
            for (int i = 0; i < transmissionSize; i++) {
                // The cast keeps only the low 8 bits of each char, so chars above 255 lose their
                // high byte.
                btInputArray[i] = (byte) lmcResponseArrayList.get(0).value;
                lmcResponseArrayList.remove(0);
            }
            // Needs a completed connection, because mRigLeBaseDevice and lmcGattCharacteristic are
            // set only after didConnectDevice and discoveryDidComplete.
            mRigLeBaseDevice.writeValue(lmcGattCharacteristic, btInputArray);
        }
    }

    /**
     * Mutable wrapper for one char in transmit's queue.
     */
    public class CharHolder {
        public char value;
    }

    @Override
    public void didWriteValue(@NonNull BleDevice device, @NonNull BluetoothGattCharacteristic characteristic)
    {
    }

    @Override
    public void didUpdateNotifyState(@NonNull BleDevice device, @NonNull BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void didUpdateValue(@NonNull BleDevice device, @NonNull BluetoothGattCharacteristic characteristic)
    {
        // packet received
        byte[] rx = characteristic.getValue();
        char[] RXloadCellBTPresponseFullCharArray = new char[rx.length];
        for(int i = 0; i < rx.length; i++){
            // The byte is sign-extended, so values 0x80-0xFF become chars 0xFF80-0xFFFF rather
            // than 128-255.
            RXloadCellBTPresponseFullCharArray[i] = (char)rx[i];
        }
        lmc.receiveBluetoothTransmission(RXloadCellBTPresponseFullCharArray);
    }
}
