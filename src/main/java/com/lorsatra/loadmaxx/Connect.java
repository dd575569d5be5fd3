/*
 * Lists Bluetooth devices found by a scan and sends a connect command for the row the user taps.
 * While resumed it listens on a local broadcast for device lists, and each non-empty list received
 * outside demo mode replaces the rows. Until then the list shows one status line, such as a
 * Bluetooth error or a searching note. In demo mode it shows one demonstration entry instead,
 * which opens the Weights screen without any device.
 */
package com.lorsatra.loadmaxx;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.DiscoveredDevice;

public class Connect extends LoadMaxxAppCompatActivity {


    public static Connect instance;


    public ProgressDialog progress;
    public String emptyResultString;

    public BroadcastReceiver connectionsReceiver;

    public ListView listView;

    public boolean enableQR = true;


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so device lists are only handled while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionsReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();


        loadMaxCommand("changeActiveCommunicationProtocol", "two");


        // The status text is chosen again on every resume, so it reflects whether Bluetooth exists
        // and is enabled at that moment.
        if (demoMode) {
            emptyResultString = "Demo Mode";
            showDemoDevice();
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                emptyResultString = ("Bluetooth not supported on this device");
            } else if (!mBluetoothAdapter.isEnabled()) {
                emptyResultString = "Please Enable Bluetooth";
            } else {
                emptyResultString = "Searching...";
            }

        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
                connectionsReceiver,

                new IntentFilter("com.lorsatra.loadmaxx.bleDeviceList")
        );

        // In demo mode the demo row shown above stays; otherwise the list is reset to the status
        // message until the next device list arrives.
        if (!demoMode) {
            showEmptyListWithMessage(emptyResultString);

        }


    }



    @Override
    public void demoModeValChanged() {
        super.demoModeValChanged();

        // Switching into demo mode replaces the list with a single text row whose click opens
        // Weights. Switching out leaves the list as it is until the next resume or broadcast.
        if (demoMode){
            emptyResultString = "Demo Mode";
            showEmptyListWithMessage("Demo Mode Example");
        }
    }

    /**
     * Tapping a status row does nothing unless demo mode is on when the click happens, because the
     * flag is read inside the listener.
     */
    public void showEmptyListWithMessage(String message){

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, new String[] { message });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                if (demoMode) {
                                                    nav(Weights.class);
                                                }
                                            }
                                        }
        );
    }

    public void showDemoDevice(){
            ArrayList<BtDevice> displayList = new ArrayList<>();
            int defaultPowerconnection = -50;
            displayList.add(new BtDevice("Demonstration Trailer", defaultPowerconnection, null));

            BtListAdapter customAdapter = new BtListAdapter(this, R.layout.custom_listview_row_btdevice, displayList);
            listView.setAdapter(customAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    navToDemoData();

                }
            }
            );

        }

    private void navToDemoData() {
        nav(Weights.class);
    }

    public void displayDevicesInRange(ArrayList<DiscoveredDevice> devices) {

        // Set first, so an empty scan result shows "No Devices in range." rather than the earlier
        // searching text.
        emptyResultString = "No Devices in range.";

        if (progress != null) {
            progress.dismiss();
        }

        ArrayList<BtDevice> displayList = new ArrayList<>();

        // Rows are built in the same order as the received list, so a row's position is also the
        // device's index in that list.
        for (int i = 0; i < devices.size(); i++) {
            String deviceMacString = devices.get(i).getBluetoothDevice().getAddress();
            displayList.add(new BtDevice(deviceMacString, devices.get(i).getRssi(), devices.get(i)));


        }

        if (!displayList.isEmpty()) {
            BtListAdapter customAdapter = new BtListAdapter(this, R.layout.custom_listview_row_btdevice, displayList);

            listView.setAdapter(customAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    enableQR = false;

                                                    // The command carries the row position as text, so
                                                    // it names the device only as an index into the list
                                                    // that was broadcast.
                                                    loadMaxCommand("connectToBleDevice", String.valueOf(position));


                                                    nav(Weights.class);


                                                }
                                            }
            );

        } else {
            showEmptyListWithMessage(emptyResultString);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends a distinct protocol argument and goes to Weights; the default back behavior is
        // never invoked.
        loadMaxCommand("changeActiveCommunicationProtocol", "twoBackArrow");
        nav(Weights.class);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupLayout(R.layout.activity_connect);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.connectionList);



        // Broadcasts are ignored in demo mode, and a broadcast without extras passes an empty
        // list, which shows the no-devices message.
        this.connectionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!demoMode) {
                    ArrayList<DiscoveredDevice> myList = new ArrayList<>();

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        myList = (ArrayList<DiscoveredDevice>) extras.getSerializable("deviceList");
                    }
                    displayDevicesInRange(myList);
                }
            }
        };


        emptyResultString = " ";

    }

}
