/*
 * Runs as a started, sticky service that keeps one ScaleData and the saved settings, carries out
 * the commands screens send through onStartCommand, and rebroadcasts the whole state after each
 * command, each incoming Bluetooth frame and each tick. The tick runnable, posted on the main
 * looper every TICK_MS, also polls the scale for its next reading while connected outside demo
 * mode. RigaBlueWrapper calls the Bluetooth methods at the end, which parse frames into ScaleData,
 * drive the alarm tone and update isConnected. Command replies go out as separate broadcasts whose
 * actions extend BROADCAST.
 */
package com.lorsatra.loadmaxx;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.DiscoveredDevice;

/**
 * The app's service: owns the ScaleData, the settings and the Bluetooth link, answers the screens'
 * commands and broadcasts the state they follow.
 *
 * Frames, both ways, one a Bluetooth write or notification, each char one byte (0 to 255):
 *   byte 0 names the frame. For the axle numbered n by ScaleData.reverseLookupAxle (the axles of
 *   masterAxleArray 0 to 10, GVW 13, NET 14):
 *     READING + 2n        a reading: value, AD, dual AD, then one byte each for the flags
 *                         warning 1, overweight 1, warning 2, overweight 2 (0 or 1)
 *     CALIBRATION + 2n    calibration: empty, heavy (lbs), empty AD, heavy AD, serial
 *     ALARM_LIMITS + 2n   alarm limits: warning 1, overweight 1, warning 2, overweight 2
 *     SYSTEM_INFO         the unit: model, serial, version
 *     MUTE                (to the unit, nothing follows) silence the active alarm
 *   then the numbers, 3 bytes each, most significant first.
 *   A request is a frame's first byte alone; the scale answers only for the axles it has.
 *   A KV2 trailer unit (protocol two) answers every request with one number: its weight in lbs.
 */
public class LoadMaxxCore extends Service {
    public static final String BROADCAST = "com.lorsatra.loadmaxx.LoadMaxxCore";
    public static final char READING = '\u0014';
    public static final char CALIBRATION = 'F';
    public static final char ALARM_LIMITS = 'n';
    public static final char SYSTEM_INFO = 'A';
    public static final char MUTE = 'M';
    public static final int TICK_MS = 500;
    /**
     * A protocol's number is its index in this list; changeActiveCommunicationProtocol maps a name
     * to its index, and protocol 2 is the KV2 trailer.
     */
    public static final List<String> PROTOCOLS = Arrays.asList("zero", "one", "two", "three");

    public ScaleData scaleData;
    public RigaBlueWrapper rigaBlueWrapper;
    /**
     * Filled by showListOfAvailableKV2devices; connectToBleDevice picks from it by the index a
     * screen sends back.
     */
    public ArrayList<DiscoveredDevice> devicesInRange = new ArrayList<>();
    public int scanMode;
    public int activeCommunicationProtocol;
    public boolean demoMode;
    public boolean usingMetric;
    public boolean showNet;
    public boolean alarmSwitchOn;
    public boolean alarmMuted;
    public boolean isConnected;
    public int pin;
    public boolean pinWasEnteredCorrectly;
    public String model = "";
    public String serial = "";
    public String version = "";

    public SharedPreferences prefs;
    public ToneGenerator tone;
    public Handler handler;
    /**
     * Reposts itself at the end of each run, so once onCreate starts it, it runs every TICK_MS
     * until onDestroy removes it; the state broadcast goes out even while disconnected.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (isConnected && !demoMode) {
                transmit(scaleData.getNextDynamicRequest());
            }
            broadcastState();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("LoaxMaxPrefs", MODE_PRIVATE);
        demoMode = prefs.getBoolean("demoMode", false);
        usingMetric = prefs.getBoolean("usingMetric", false);
        showNet = prefs.getBoolean("showNet", true);
        alarmSwitchOn = prefs.getBoolean("alarmSwitchOn", true);
        // 0 means no PIN is set yet; pinEntered then stores the first valid entry.
        pin = prefs.getInt("pin", 0);
        newScaleData();
        rigaBlueWrapper = new RigaBlueWrapper(this, prefs.getString("lastDevice", "not set yet"));
        tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        tone.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which only
        // rebroadcasts the state.
        if (intent != null && intent.getStringExtra("command") != null) {
            command(intent.getStringExtra("command"), intent.getStringExtra("argument"), intent);
        }
        broadcastState();
        return START_STICKY;
    }

    public void command(String command, String argument, Intent intent) {
        AxleData axle;
        switch (command) {
            case "demoMode":
                boolean on = "true".equals(argument);
                // Only a real change replaces the ScaleData, because newScaleData discards every
                // reading, calibration and limit held so far.
                if (on != demoMode) {
                    demoMode = on;
                    prefs.edit().putBoolean("demoMode", on).apply();
                    newScaleData();
                }
                break;
            case "lbsOrKilos":
                usingMetric = "kilos".equals(argument);
                prefs.edit().putBoolean("usingMetric", usingMetric).apply();
                break;
            case "showNetChanged":
                showNet = "true".equals(argument);
                prefs.edit().putBoolean("showNet", showNet).apply();
                break;
            case "getSystemInfo":
                send(new Intent(BROADCAST + ".sysinfo")
                        .putExtra("model", demoMode ? "Demo" : model)
                        .putExtra("serial", demoMode ? "000000" : serial)
                        .putExtra("version", demoMode ? "1.0" : version));
                break;
            case "sendCurrentScaleData":
                send(new Intent(BROADCAST + ".sendcurrentdata").putExtra("currentDataAsJson", currentDataAsJson()));
                break;
            case "saveLogEntry":
                ArrayList<String> log = weightLog(prefs);
                log.add(currentDataAsJson());
                prefs.edit().putString("weightLog", new Gson().toJson(log)).apply();
                break;
            case "clearNet":
                // Only the stored value is zeroed; a later NET reading frame overwrites it.
                scaleData.netData.value = 0;
                break;
            case "alarmMute":
                // Stays set until soundAlarm finds no axle in alarm, so a mute covers only the
                // current alarm.
                alarmMuted = true;
                if (isConnected) {
                    transmit(MUTE);
                }
                break;
            case "alarmSwitchChangedByUserTo":
                alarmSwitchOn = "true".equals(argument);
                prefs.edit().putBoolean("alarmSwitchOn", alarmSwitchOn).apply();
                // and report it, as getMasterAlarmSwitchStatus does
            case "getMasterAlarmSwitchStatus":
                send(new Intent(BROADCAST + ".alarmSwitch").putExtra("alarmSwitchOn", String.valueOf(alarmSwitchOn)));
                break;
            case "getAxleAlarms":
                axle = scaleData.getAxleObjectByName(argument);
                send(new Intent(BROADCAST + ".getAxleAlarms")
                        .putExtra("warn1", axle.warning1)
                        .putExtra("warn2", axle.warning2)
                        .putExtra("over1", axle.over1weight)
                        .putExtra("over2", axle.over2weight)
                        .putExtra("displayingMetric", usingMetric)
                        .putExtra("translatedAxleDisplayName", axle.showDisplayName(this)));
                break;
            case "setAlarms":
                // The limits arrive in the order warning 1, warning 2, overweight 1, overweight 2,
                // with the axle last. The frame carries them as warning 1, overweight 1, warning
                // 2, overweight 2. A limit that is not a number keeps the axle's old one.
                axle = scaleData.getAxleObjectByName(intent.getStringExtra("argument5"));
                axle.warning1 = alarmLimit(argument, axle.warning1);
                axle.warning2 = alarmLimit(intent.getStringExtra("argument2"), axle.warning2);
                axle.over1weight = alarmLimit(intent.getStringExtra("argument3"), axle.over1weight);
                axle.over2weight = alarmLimit(intent.getStringExtra("argument4"), axle.over2weight);
                if (isConnected) {
                    transmit(frame(ALARM_LIMITS + 2 * scaleData.reverseLookupAxle(axle),
                            axle.warning1, axle.over1weight, axle.warning2, axle.over2weight));
                }
                break;
            case "setCalibration":
                // argument: Empty or Heavy; argument2: the axle; argument3: its known weight
                axle = scaleData.getAxleObjectByName(intent.getStringExtra("argument2"));
                int pounds = toPounds(intent.getStringExtra("argument3"));
                if ("empty".equalsIgnoreCase(argument)) {
                    axle.empty = pounds;
                    // The typed weight is paired with the axle's bytes2and3 at the moment this
                    // command runs, so that reading is what gets stored as the calibration point.
                    axle.emptyAD = axle.bytes2and3;
                } else {
                    axle.heavy = pounds;
                    axle.heavyAD = axle.bytes2and3;
                }
                if (isConnected) {
                    transmit(frame(CALIBRATION + 2 * scaleData.reverseLookupAxle(axle),
                            axle.empty, axle.heavy, axle.emptyAD, axle.heavyAD, axle.serial));
                }
                break;
            case "pinEntered":
                // The first PIN entered becomes the PIN.
                if (pin == 0 && argument.matches("[0-9]{1,9}")) {
                    pin = Integer.parseInt(argument);
                    prefs.edit().putInt("pin", pin).apply();
                }
                // The answer goes out on its own action, which the Pin screen listens for, and is
                // also carried in every later state broadcast.
                pinWasEnteredCorrectly = String.valueOf(pin).equals(argument);
                send(new Intent(BROADCAST + ".pin").putExtra("pinWasEnteredCorrectly", pinWasEnteredCorrectly));
                break;
            case "changeActiveCommunicationProtocol":
                boolean backArrow = "twoBackArrow".equals(argument);
                // twoBackArrow selects protocol 2 without starting a new scan; an unknown name
                // makes indexOf return -1, which is clamped to 0.
                activeCommunicationProtocol = backArrow ? 2 : Math.max(PROTOCOLS.indexOf(argument), 0);
                if (activeCommunicationProtocol > 0 && !backArrow && !demoMode) {
                    // Protocol 2 (KV2) scans with scanMode 1; protocols 1 and 3 scan with 0.
                    scanMode = activeCommunicationProtocol == 2 ? 1 : 0;
                    rigaBlueWrapper.discoverStartBTLEdevice(RigaBlueWrapper.BTLE_SEARCH_TIMEOUT_MS);
                }
                break;
            case "connectToBleDevice":
                // The argument is an index into devicesInRange as last listed; a non-number throws
                // NumberFormatException.
                rigaBlueWrapper.connect(devicesInRange.get(Integer.parseInt(argument)));
                break;
            default:
                break;
        }
    }

    /** The main broadcast: what the screens show and what the base screen follows. */
    public void broadcastState() {
        // Booleans are sent as strings, which the screens compare with "true". pin and
        // pinWasEnteredCorrectly go as int and boolean. The axles go as a serializable list that
        // screens cast back to ArrayList<AxleData>.
        Intent state = new Intent(BROADCAST)
                .putExtra("connected", String.valueOf(isConnected))
                .putExtra("weightUnits", usingMetric ? "kilos" : "pounds")
                .putExtra("showNet", String.valueOf(showNet))
                .putExtra("demoMode", String.valueOf(demoMode))
                .putExtra("activeCommunicationProtocol", activeCommunicationProtocol)
                .putExtra("pin", pin)
                .putExtra("pinWasEnteredCorrectly", pinWasEnteredCorrectly)
                .putExtra("activeAxles", scaleData.getActiveAxlesArrayList(showNet));
        send(state);
    }

    public void send(Intent intent) {
        // Setting the package limits delivery to this app's receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    public void newScaleData() {
        scaleData = new ScaleData();
        // Holds one reading-request byte per axle, in masterAxleArray order: READING + 2n for the
        // axle's number n, the same id the scale puts on its readings for that axle.
        scaleData.axlesArrayRequests = new char[scaleData.masterAxleArray.size()];
        for (int i = 0; i < scaleData.axlesArrayRequests.length; i++) {
            scaleData.axlesArrayRequests[i] = (char) (READING + 2 * scaleData.reverseLookupAxle(scaleData.masterAxleArray.get(i)));
        }
        if (demoMode) {
            scaleData.setToDemoValues();
        }
    }

    /** The ScaleData as JSON, dated now and placed where the phone last knew itself to be. */
    public String currentDataAsJson() {
        // Locale.US keeps the digits and separators fixed whatever the phone's language; LogIndex
        // shows this string as the entry's label.
        scaleData.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The first enabled provider with a last known fix wins; with no fix or no permission,
            // the previous latitude and longitude stay in the ScaleData.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    scaleData.latitude = location.getLatitude();
                    scaleData.longitude = location.getLongitude();
                    break;
                }
            }
        }
        return new Gson().toJson(scaleData);
    }

    /** The saved log entries, oldest first, each a ScaleData as JSON. */
    public static ArrayList<String> weightLog(SharedPreferences prefs) {
        // Stored as a JSON array of strings, each itself ScaleData JSON; with nothing saved, the
        // "[]" default yields an empty list.
        return new Gson().fromJson(prefs.getString("weightLog", "[]"), new TypeToken<ArrayList<String>>() { }.getType());
    }

    /** A weight typed in display units, in pounds. */
    public int toPounds(String typed) {
        double value = Double.parseDouble(typed.trim());
        // Rounds to the nearest pound: 100 kg is 100 / 0.4536 = 220.46, so 220.
        return (int) Math.round(usingMetric ? value / 0.4536 : value);
    }

    /** A limit typed in display units, in scale units (lbs / 4); what is not a number keeps the old limit. */
    public int alarmLimit(String typed, int old) {
        try {
            // For example, 1000 typed in pounds is 1000 / 4 = 250 scale units; 100 kg becomes 220
            // lbs and then 55.
            return Math.round(toPounds(typed) / 4f);
        } catch (NumberFormatException e) {
            return old;
        }
    }

    // Bluetooth: RigaBlueWrapper's side

    public void transmit(char... frame) {
        rigaBlueWrapper.transmit(frame);
    }

    public static char[] frame(int id, int... numbers) {
        char[] frame = new char[1 + 3 * numbers.length];
        frame[0] = (char) id;
        for (int i = 0; i < numbers.length; i++) {
            // Each number keeps only its low 24 bits, most significant first: 70000 (0x011170)
            // becomes 0x01, 0x11, 0x70, and any higher bits are dropped.
            frame[1 + 3 * i] = (char) ((numbers[i] >> 16) & 0xFF);
            frame[2 + 3 * i] = (char) ((numbers[i] >> 8) & 0xFF);
            frame[3 + 3 * i] = (char) (numbers[i] & 0xFF);
        }
        return frame;
    }

    private static int number(char[] frame, int index) {
        int at = 1 + 3 * index;
        // Reverses frame for the 3-byte number in slot index; masking keeps each char to one byte,
        // so the result lies in 0 to 16,777,215.
        return ((frame[at] & 0xFF) << 16) | ((frame[at + 1] & 0xFF) << 8) | (frame[at + 2] & 0xFF);
    }

    private AxleData axleNumbered(int number) {
        for (AxleData a : scaleData.masterAxleArray) {
            if (scaleData.reverseLookupAxle(a) == number) {
                return a;
            }
        }
        // Returns null when no axle in masterAxleArray has that number, and
        // receiveBluetoothTransmission then ignores the frame unless it is a KV2 or SYSTEM_INFO
        // frame.
        return null;
    }

    public void receiveBluetoothTransmission(char[] frame) {
        int id = frame[0] & 0xFF;
        // The ranges are split at the next range's first byte, so READING + 2n must stay below
        // CALIBRATION, and CALIBRATION + 2n below ALARM_LIMITS. An odd offset from the range's
        // start means no axle. For example, CALIBRATION + 6 is the calibration frame for axle 3.
        int kind = id < CALIBRATION ? READING : id < ALARM_LIMITS ? CALIBRATION : ALARM_LIMITS;
        AxleData axle = (id - kind) % 2 == 0 ? axleNumbered((id - kind) / 2) : null;
        // Under the KV2 protocol every frame, whatever its first byte, is taken as one weight.
        if (activeCommunicationProtocol == 2) {
            scaleData.processIncomingDynamicDataKV2(number(frame, 0));
        } else if (id == SYSTEM_INFO) {
            // The three numbers are kept as decimal strings, which getSystemInfo reports outside
            // demo mode.
            model = String.valueOf(number(frame, 0));
            serial = String.valueOf(number(frame, 1));
            version = String.valueOf(number(frame, 2));
        } else if (axle != null) {
            axle.present = true;
            // A reading frame needs 14 bytes: the id, three 3-byte numbers, then the four flag
            // bytes at 10 to 13.
            if (kind == READING) {
                // GVW and NET, which processIncomingDynamicData does not set itself
                axle.value = number(frame, 0);
                scaleData.processIncomingDynamicData((char) id, number(frame, 0), number(frame, 1), number(frame, 2),
                        frame[10] != 0, frame[11] != 0, frame[12] != 0, frame[13] != 0);
            } else if (kind == CALIBRATION) {
                scaleData.processIncomingCalibrationDataType((char) id, number(frame, 0), number(frame, 1),
                        number(frame, 2), number(frame, 3), number(frame, 4));
            } else {
                scaleData.processIncomingWarningOverWeightVals((char) id, number(frame, 0), number(frame, 1),
                        number(frame, 2), number(frame, 3));
            }
        }
        // Runs for every frame, KV2 weights included, so an active, unmuted alarm beeps once per
        // frame received.
        soundAlarm();
        broadcastState();
    }

    /** Beeps while an axle is in alarm, the master alarm switch is on and the alarm is not silenced. */
    public void soundAlarm() {
        if (!scaleData.checkOverallAlarmStatus()) {
            alarmMuted = false;
        } else if (alarmSwitchOn && !alarmMuted) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }

    public void showConnecting() {
        Toast.makeText(this, R.string.coreConnecting, Toast.LENGTH_SHORT).show();
    }

    public void successfulConnection(String address) {
        // Remembered so the next onCreate hands it to RigaBlueWrapper.
        prefs.edit().putString("lastDevice", address).apply();
        isConnected = true;
        Toast.makeText(this, R.string.coreConnected, Toast.LENGTH_SHORT).show();
        if (activeCommunicationProtocol != 2) {
            // what the unit is, then each axle's calibration and alarm limits
            char[] requests = new char[23];
            // 23 = SYSTEM_INFO plus calibration and alarm-limit requests for axle numbers 0 to 10,
            // all in one write; the scale answers only for the axles it has.
            requests[0] = SYSTEM_INFO;
            for (int n = 0; n < 11; n++) {
                requests[1 + n] = (char) (CALIBRATION + 2 * n);
                requests[12 + n] = (char) (ALARM_LIMITS + 2 * n);
            }
            transmit(requests);
        }
        broadcastState();
    }

    public void didNotConnect() {
        isConnected = false;
        Toast.makeText(this, R.string.coreNotFound, Toast.LENGTH_LONG).show();
        broadcastState();
    }

    public void disconnect() {
        isConnected = false;
        Toast.makeText(this, R.string.coreDisconnected, Toast.LENGTH_LONG).show();
        broadcastState();
    }

    public void showListOfAvailableKV2devices(List<DiscoveredDevice> devices) {
        devicesInRange = new ArrayList<>(devices);
        // Sent through LocalBroadcastManager, unlike send, so only receivers registered with
        // LocalBroadcastManager in this process get the list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorsatra.loadmaxx.bleDeviceList").putExtra("deviceList", devicesInRange));
    }
}
