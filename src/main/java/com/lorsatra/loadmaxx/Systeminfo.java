/*
 * Shows the connected scale's model, serial and software version, and lets the user turn demo mode
 * on or off. One receiver fills the version fields from the sysinfo broadcast, and another keeps
 * the latest axle list from the main core broadcast. Both receivers are registered in onResume and
 * removed in onPause. The email button combines these fields, the axle readings and the app
 * version into a report and opens SystemInfoForm with it, showing weights in pounds, or in rounded
 * kilograms when usingMetric is set.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class Systeminfo extends LoadMaxxAppCompatActivity {

    public ArrayList<AxleData>  axles = new ArrayList<>();
    public BroadcastReceiver sysInfoReceiver;
    public BroadcastReceiver scaleReceiver;
    public String model;
    public String serial;
    public String scaleVersion;
    public Switch demoSwitch;
    public Boolean productionOn = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_systeminfo);
        // Enable back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When productionOn is true, the demo switch and its labels are hidden and the switch is
        // unchecked.
        if(productionOn){
            findViewById(R.id.demoModeSwitch).setVisibility(View.GONE);
            ((Switch) findViewById(R.id.demoModeSwitch)).setChecked(false);
            findViewById(R.id.yz12).setVisibility(View.GONE);
            findViewById(R.id.off).setVisibility(View.GONE);
            findViewById(R.id.on).setVisibility(View.GONE);
        }


        sysInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    TextView txtModel = findViewById(R.id.sysinfomodelnumber);
                    // A missing key gives null. The text view then shows nothing, while the stored
                    // field prints as "null" in the email report.
                    model = bundle.getString("model");
                    txtModel.setText(model);
                    TextView txtSerial = findViewById(R.id.sysinfoserialnumber);
                    serial = bundle.getString("serial");
                    txtSerial.setText(serial);
                    TextView txtVersion = findViewById(R.id.sysinfoversionnumber);
                    scaleVersion = bundle.getString("version");

                    txtVersion.setText(scaleVersion);


                }
            }
        };

        scaleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // axles is empty until the first LoadMaxxCore broadcast after resume carries
                    // activeAxles.
                    axles = (ArrayList<AxleData>) bundle.getSerializable("activeAxles");

                }
            }
        };

        // Sends the getSystemInfo command once per creation of the screen, not on each resume.
        loadMaxCommand("getSystemInfo", " ");

        demoSwitch = findViewById(R.id.demoModeSwitch);
        // The switch is set from the stored demo mode before its listener is attached, so this
        // initial state sends no command.
        if(super.getDemoMode()){
            demoSwitch.setChecked(true);
        }
        else{
            demoSwitch.setChecked(false);
        }
        // Add listener to turn demo mode on/off
        demoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // Each toggle sends the new state as "true" or "false".
                loadMaxCommand("demoMode", String.valueOf(b));
            }
        });

    }

    /**
     * Lists axles from the latest scale broadcast, none before the first. Only axles marked present
     * are listed, each followed by blank lines.
     */
    public void emailLorsaTra(View view) {
        String verinfo = "";
        String vName = "";
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        // If the package lookup fails, vName stays empty and the report ends with a bare "v".
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            vName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (demoMode) {
            verinfo = verinfo + "DEMO MODE" + "\n\n";
        }
        verinfo = verinfo + "PLEASE DO NOT MODIFY" +
                "\n\nSerial: \t" + serial +
                "\nSoftware version: \t" + scaleVersion +
                "\nModel Number: \t" + model + "\n";
        for (AxleData a : axles) {
            if (a.present) {
                verinfo = verinfo +
                        "Axle: \t\t" + a.displayName +
                        "\nEmpty: \t\t" + weightWithProperLabel(a.empty) +
                        "\nHeavy: \t\t" + weightWithProperLabel(a.heavy) +
                        "\nEmptyAD: \t\t" + String.valueOf(a.emptyAD) +
                        "\nHeavyAD: \t\t" + String.valueOf(a.heavyAD) +
                        "\nAD: \t\t" + String.valueOf(a.bytes2and3) + "\n";
                    // A value of 0xFFFF (65535) is written as "(null)" instead of a number.
                    if(a.bytes4and5 == 0xFFFF) {
                        verinfo = verinfo +
                        "Dual AD: \t\t(null)\n";
                    }
                    else{
                        verinfo = verinfo +
                        "Dual AD: \t\t" + a.bytes4and5 + "\n";
                    }
                    verinfo = verinfo + "\n\n";
            }
        }
        verinfo = verinfo + "\nSent from ScaleCo App for Android v" + vName + "\n";
        nav(SystemInfoForm.class, verinfo);

    }


    /**
     * Converts pounds to kilograms as pounds × 0.4536, rounded half up in integer math. For
     * example, 1000 lbs gives (4,536,000 + 5,000) / 10,000 = 454 kg. The product stays within int
     * range only up to about 473,000 pounds.
     */
    private String weightWithProperLabel(int pounds){
        String label;

        if (usingMetric == true) {
            label =" kg";
            pounds=(pounds*4536+5000)/10000;
        }
        else {
            label = " lbs";  //pounds is default so do nothing
        }
        return String.valueOf(pounds) + label;
    }





    @Override
    public void onPause() {
        super.onPause();
        // Both receivers must already be registered by onResume, since unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(sysInfoReceiver);
        unregisterReceiver(scaleReceiver);

    }


    @Override
    public void onResume() {
        super.onResume();
        registerAppReceiver(sysInfoReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore.sysinfo"));
        registerAppReceiver(scaleReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void demoModeValChanged() {
        // setChecked fires the switch listener when the state changes, which sends the demoMode
        // command with the new value.
        demoSwitch.setChecked(demoMode);
    }
}
