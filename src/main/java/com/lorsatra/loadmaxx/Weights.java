/*
 * Shows live axle weights. A receiver on the LoadMaxxCore broadcast switches between a searching
 * message and the weight list, and rebuilds the list from the activeAxles extra while connected or
 * in demo mode. Tapping an axle records its name and opens a popup menu to mute the alarm, open
 * that axle's alarm settings or open calibration, subject to PIN and protocol checks. Other
 * buttons save a log entry, email the current weight or clear the net value through
 * loadMaxCommand, and the back button does nothing.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

public class Weights extends LoadMaxxAppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public BroadcastReceiver receiver;
    public ListView listView;
    public String axleBeingEditedDisplayName;
    public Button zeronet_button;
    public final static String logTag = "Weights";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_weights);
        listView = findViewById(R.id.weightsListView);
        zeronet_button = findViewById(R.id.zeronet_button);

        // When demo mode is stored, the demoMode command is sent again each time this screen is
        // created.
        if(super.getDemoMode()){
            loadMaxCommand("demoMode", "true");
            Log.d(logTag, "reseting demo mode");

        }

        // Do this stuff if the scale detects weight data.
        receiver = new BroadcastReceiver() {

            @Override public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    TextView tv = findViewById(R.id.searching);
                    // Only the exact string "true" in connected counts as connected; in demo mode
                    // the list is shown either way.
                    boolean isc = Objects.equals(bundle.getString("connected"), "true");

                    if(demoMode || isc){
                        tv.setVisibility(View.INVISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        refreshDisplay((ArrayList<AxleData>) bundle.getSerializable("activeAxles"));
                    }
                    else{
                        tv.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.INVISIBLE);
                        // The zero-net button stays hidden while no data is shown; refreshDisplay
                        // decides its visibility again on the next data broadcast.
                        zeronet_button.setVisibility(View.INVISIBLE);


                    }
                }
            }
        };

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerAppReceiver(receiver, new IntentFilter(  "com.lorsatra.loadmaxx.LoadMaxxCore"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void refreshDisplay( ArrayList<AxleData> axleList){
        // A broadcast without activeAxles leaves the current list untouched.
        if(axleList == null){
            return;
        }
        // An empty list in demo mode resends the demo command and skips this refresh.
        if(demoMode && axleList.size() == 0){

            loadMaxCommand("demoMode", "true");
            return;
        }

        // The shallow copy gives the adapter and the click listener their own list, so later
        // broadcasts do not change the list they index; the AxleData items themselves are shared.
        final ArrayList<AxleData> axleDatalist = (ArrayList<AxleData>) axleList.clone();
        // The list state is saved before setAdapter and restored after it, so the scroll position
        // survives the adapter being replaced on every broadcast.
        Parcelable state = listView.onSaveInstanceState();
        AxleValueListAdapter adapter = new AxleValueListAdapter(this, R.layout.custom_listview_row_axlenameandweight, axleDatalist, usingMetric, activeCommunicationProtocol);
        listView.setAdapter(adapter);
        listView.onRestoreInstanceState(state);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is stored before the popup appears because onMenuItemClick receives
                // only the menu item.
                axleBeingEditedDisplayName = axleDatalist.get(position).displayName;
                showPopup(view, position);
            }
        });
        // The zero-net button shows only when showNetBool is on, the list has more than one entry
        // and at least one axle is present. For example, two entries with one present gives
        // visible, and a single present entry gives hidden. An empty list leaves the initial true.
        Boolean showZeroNetVal = true;
       if(!showNetBool){
           showZeroNetVal = false;
       }else{
            for(AxleData axledata:axleList){
               if(axleList.size() > 1 && axledata.present ){
                   showZeroNetVal = true;
                   break;
               }else {
                   showZeroNetVal = false;
               }
           }
       }
       if(showZeroNetVal){
           zeronet_button.setVisibility(View.VISIBLE);
       }else {
           zeronet_button.setVisibility(View.INVISIBLE);
       }

    }

    public void saveLog(View view) {
        // Sends saveLogEntry and then opens the log index without waiting for any result.
        loadMaxCommand("saveLogEntry", " ");
        nav(LogIndex.class);
    }

    public void mailCurrentWeight(View view) {
        nav(Email.class, "fromWeights");
    }

    public void clearNet(View view) {
        loadMaxCommand("clearNet", " ");
    }

    public void showPopup(View v, int axlePosition){
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.weights_popup_menu, popup.getMenu());
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        popup.show();

    }

//Handles the axle popup menu; returns false for items it does not handle
    @Override
    public boolean onMenuItemClick(MenuItem item) {

// Under protocol 2, every menu item, Cancel included, only shows a coming-soon toast and returns
// false.
if(activeCommunicationProtocol == 2){
    Toast.makeText(this, "Functionality Coming Soon.",
            Toast.LENGTH_SHORT).show();
    return false;
}
        switch (item.getItemId()) {
            case R.id.menuSilence:
                loadMaxCommand("alarmMute", " ");
                return true;
            case R.id.menuAlarmWeight:
                // The alarm and calibration screens open only when no PIN is set (pin 0), the PIN
                // was entered correctly, or demo mode is on; otherwise an alert asks for the PIN.
                if(pin == 0 || pinWasEnteredCorrectly || demoMode){
                    // Axles named Tag, Lift or Pusher have no alarm screen and get a not-available
                    // toast instead.
                    if(activeCommunicationProtocol != 2 && (Objects.equals(axleBeingEditedDisplayName, "Tag") == false && Objects.equals(axleBeingEditedDisplayName, "Lift") == false && Objects.equals(axleBeingEditedDisplayName, "Pusher") == false)){
                        nav(AlarmDetail.class, axleBeingEditedDisplayName);
                    }else {
                        Toast.makeText(this, getString(R.string.funtionalityNotAvailable),
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    alert(getString(R.string.settingsPleaseEnterPinFirst));
                }
               return true;

            case R.id.menuCalibrate:
                if(pin == 0 || pinWasEnteredCorrectly || demoMode) {
                    if (activeCommunicationProtocol == 2) {
                        Toast.makeText(this, getString(R.string.funtionalityNotAvailable),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        nav(Calibrate.class);
                    }
                }else {
                    alert(getString(R.string.settingsPleaseEnterPinFirst));
                }
                return true;
            case R.id.menuCancel:
                // Cancel needs no action but still reports the click as handled.
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Do not allow user to navigate back to system connection menu.
    }

}
