/*
 * Shows the scale settings screen, with a weight-unit switch and a show-net switch that send
 * change commands through loadMaxCommand. A receiver reads the LoadMaxxCore broadcast and keeps
 * both switches in step with the state the core reports. The receiver is registered in onResume
 * and removed in onPause, so the switches follow broadcasts only while the screen is in front. The
 * listeners and the receiver share flags such as userSwitchingInProgress and
 * userSwitchingInProgressShowNet, so a user's toggle is not overwritten before the core reports
 * the new value.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

public class Settings extends LoadMaxxAppCompatActivity{
    public Switch kiloLbsSwitch;
    public Switch demoSwitch;
    public Switch showNetSwitch;
    public boolean usingKilos;
    public boolean showNet;
    /**
     * Reset to true on each resume, so the receiver moves the unit switch once, on the first unit
     * change it sees after resuming.
     */
    public boolean first = true;
    public boolean newSetting;
    public boolean newShowNetSetting;

    public boolean demoUserSwitchingInProgress = false;
    /**
     * Set when the user flips the show-net switch. It is cleared once a broadcast reports the
     * requested value; while it is set, broadcasts do not move the switch.
     */
    public boolean userSwitchingInProgressShowNet;
    /**
     * Set when a unit change is sent, and cleared at the end of every broadcast the receiver gets.
     */
    public boolean userSwitchingInProgress = false;

    public BroadcastReceiver settingsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_settings);

// Enable back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        kiloLbsSwitch = findViewById(R.id.lbsKiloSwitch);
        kiloLbsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String weightsUnits;
                if(isChecked){
                    weightsUnits = "kilos";
                }
                else{
                    weightsUnits = "pounds";
                }
                // Java binds && tighter than ||. A switch to kilos is sent whenever the core last
                // reported pounds. A switch back to pounds is sent only if the core reports kilos
                // and no unit change is pending. When updateSwitch sets the switch to the reported
                // value, this listener also fires, but neither branch matches, so nothing is sent
                // back.
                if(isChecked && usingKilos == false || !isChecked && usingKilos == true && userSwitchingInProgress == false ) {

                    userSwitchingInProgress = true;
                    newSetting = isChecked;
                    loadMaxCommand("lbsOrKilos", weightsUnits);
                }
            }
        });


        showNetSwitch = findViewById(R.id.showNetSwitch);
        showNetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both states pass this test, so every change, including one made by
                // updateShowNetSwitch, marks a change as pending and sends the new value as "true"
                // or "false".
                if(isChecked && isChecked || !isChecked && !isChecked){
                    userSwitchingInProgressShowNet = true;
                    newShowNetSetting = isChecked;
                    loadMaxCommand("showNetChanged", String.valueOf(isChecked));
                }
            }
        });



        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // A missing or unknown weightUnits leaves usingKilos as it was. The switch
                    // moves only when the reported unit differs from the previous one and this is
                    // the first such change since resume.
                    boolean pastUsingKilos = usingKilos;
                    if(Objects.equals(bundle.getString("weightUnits"), "pounds")){
                        usingKilos = false;
                    }
                    if(Objects.equals(bundle.getString("weightUnits"), "kilos")){
                        usingKilos = true;
                    }
                    if(pastUsingKilos != usingKilos && first){
                        updateSwitch();
                        first = false;
                    }

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Any showNet value other than the exact string "true", including a missing
                    // one, counts as false.
                    boolean pastshowNet = showNet;
                    if(Objects.equals(bundle.getString("showNet"), "true")){
                        showNet = true;
                    }else {
                        showNet = false;
                    }
                    // A broadcast moves the show-net switch only while no user change is pending.
                    // Once a broadcast reports the value the user asked for, the pending flag
                    // clears and later broadcasts may move the switch again.
                    if(pastshowNet != showNet && userSwitchingInProgressShowNet == false) {
                        updateShowNetSwitch();
                    }
                    if(newShowNetSetting==showNet){
                        userSwitchingInProgressShowNet=false;
                    }
                }
                // This runs even when the intent has no extras, so any broadcast on this action
                // ends a pending unit change.
                userSwitchingInProgress = false;
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(settingsReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the one-time unit switch update, so the switch catches up with a unit change
        // made while the screen was paused.
        first = true;
        registerAppReceiver(settingsReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore"));
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so only broadcasts sent
     * from within the app reach it. Older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void buttonSettings(View view) {
     Toast.makeText(this, "Functionality Coming Soon",
            Toast.LENGTH_SHORT).show();

    }

    public void sysInfoButton(View view){
        nav(Systeminfo.class);
    }

    public void updateShowNetSwitch(){

        if(showNet){
            showNetSwitch.setChecked(true);
        }
        else{
            showNetSwitch.setChecked(false);
        }
    }

    @Override
    public void updateActiveCommunicationProtocol() {
        LinearLayout lbsKilosGrp = findViewById(R.id.lbsKiloSwitchGroup);
        LinearLayout shownetGrp = findViewById(R.id.showNetGroup);
        TextView shownet = findViewById(R.id.shownetlablesettings);
        int setting = View.VISIBLE;
        super.updateActiveCommunicationProtocol();

        // Protocol 2 hides the unit and show-net controls and their label. INVISIBLE keeps their
        // space in the layout; any other protocol shows them.
        if(activeCommunicationProtocol==2){
           setting = View.INVISIBLE;
        }else{
            setting = View.VISIBLE;
        }
        lbsKilosGrp.setVisibility(setting);
        shownetGrp.setVisibility(setting);
        shownet.setVisibility(setting);


    }

    public void updateSwitch(){

        if(usingKilos){
            kiloLbsSwitch.setChecked(true);
        }
        else{
            kiloLbsSwitch.setChecked(false);
        }
    }

    public void switchWeighUnits(View view) {
    }

    public void changeDemoMode(View view) {
    }

    public void pinButton(View view) {
        // The PIN screen opens only with a connected scale; otherwise a long toast explains why.
        if(isConnected) {
            nav(Pin.class);
        }else{
            Toast.makeText(this,
                    R.string.settingsNotConectedAlert, Toast.LENGTH_LONG).show();
        }
    }

    public void emailSetupButton(View view) {
        nav(Emailsetup.class);
    }
}
