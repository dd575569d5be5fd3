/*
 * Lists the active axles for alarm editing and shows a master alarm switch that is kept in step
 * with LoadMaxxCore. One receiver rebuilds the list from an "activeAxles" broadcast, or moves to
 * Weights when that extra is missing; tapping an axle opens AlarmDetail unless its axle type is
 * unsupported. The switch listener and a second receiver share three fields, so only user taps
 * send a command, while changes reported by the core update the switch without being echoed back.
 * Both receivers live between onResume and onPause.
 */
package com.lorsatra.loadmaxx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class AlarmIndex extends LoadMaxxAppCompatActivity {

    public ListView listView;
    public Switch alarmSwitch;
    public BroadcastReceiver alarmIndexReceiver;
    public BroadcastReceiver alarmSwitchReceiver;
    public boolean alarmSwitchActive;
    public boolean userAlarmSwitchInProgress;
    public boolean newAlarmSwitchActive;


    /**
     * Called on every list broadcast. Each call installs a new adapter and a click listener bound
     * to this call's data, so list positions always index the list on screen. Names with no string
     * resource show as empty rows.
     */
    private void displayList(ArrayList<AxleData> data){

        listView = findViewById(R.id.alarmlist);
        listView.setBackgroundColor(Color.WHITE);

        String[] axleDisplayNames = new String[data.size()];
        for (int i = 0; i < data.size(); i++)
        {
            axleDisplayNames[i] = data.get(i).showDisplayName(this);
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.custom_listview_centered, android.R.id.text1, axleDisplayNames);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both the raw name and the localized name are passed on; preNavCheck tests only
                // the raw one.
                final String selectedItem = data.get(position).displayName;
                String translatedText = data.get(position).showDisplayName(view.getContext());
                preNavCheck(AlarmDetail.class, selectedItem, translatedText);

            }
        });
    }

    //this and it's variables assure that the alarmSwitch is treated like
    //a display only item by all instances other than where user explictily changes it.
    private void updateAlarmSwitch(Boolean active){
        alarmSwitch.setChecked(active);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.activity_alarm_index);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alarmIndexReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    Serializable ser = b.getSerializable("activeAxles");
                    if( ser != null ) {
                        // This is an unchecked cast: the extra is taken to be a serialized
                        // ArrayList of AxleData.
                        ArrayList<AxleData> data = (ArrayList<AxleData>) ser;
                        displayList(data);
                    }
                    else
                        nav(Weights.class);
                }
            }
        };

        alarmSwitch = findViewById(R.id.alarmSwitch);

        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton view, boolean onOrOff) {
            // Fires for user taps and for setChecked. A core-driven change sets alarmSwitchActive
            // before it calls setChecked, so onOrOff matches it and nothing is sent. Example: the
            // state is false and the user switches on, so the command goes out with "true", the
            // pending flag is set, and the state becomes true at once.
            if (onOrOff != alarmSwitchActive) {
                userAlarmSwitchInProgress = true;
                newAlarmSwitchActive = onOrOff;
                loadMaxCommand("alarmSwitchChangedByUserTo", String.valueOf(onOrOff));
                alarmSwitchActive = newAlarmSwitchActive;
            }
            }
        });

        alarmSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                if ( b != null) {
                    boolean prevAlarmSwitchActive = alarmSwitchActive;
                    // Any value other than the string "true", including a missing key, counts as
                    // off.
                    if (Objects.equals(b.getString("alarmSwitchOn"), "true"))
                        alarmSwitchActive = true;
                    else
                        alarmSwitchActive = false;

                    // if core sent us a new value and it's different from the old one, and the trigger
                    // event wasn't the user...
                    if (prevAlarmSwitchActive != alarmSwitchActive && !userAlarmSwitchInProgress)
                        updateAlarmSwitch(alarmSwitchActive);

                    // Clears the pending flag once the core reports the value the user chose. If
                    // the core first reports the opposite, say false after a user switch to on,
                    // the state becomes false but the switch stays checked, and the flag stays set
                    // until a later "true" arrives.
                    if (newAlarmSwitchActive == alarmSwitchActive)
                        userAlarmSwitchInProgress = false;
                }
            }
        };

        loadMaxCommand("getMasterAlarmSwitchStatus", " ");
    }


    public void preNavCheck(Class cls, String displayName, String translatedText){
        // Tag, Lift and Pusher axles are matched by their untranslated names and get a short toast
        // instead of navigation.
        if (Objects.equals(displayName, "Tag") || Objects.equals(displayName, "Lift") || Objects.equals(displayName, "Pusher"))
        {
            Toast.makeText(this, getString(R.string.funtionalityNotAvailable), Toast.LENGTH_SHORT).show();
        }
        else
            nav(cls,displayName,translatedText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers are removed here because onResume registers both, so these two calls must
        // stay in step with the two registrations.
        unregisterReceiver(alarmIndexReceiver);
        unregisterReceiver(alarmSwitchReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        registerAppReceiver(alarmIndexReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore"));
        registerAppReceiver(alarmSwitchReceiver, new IntentFilter("com.lorsatra.loadmaxx.LoadMaxxCore.alarmSwitch"));

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

}
