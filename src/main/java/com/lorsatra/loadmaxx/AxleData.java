/*
 * Holds one axle's readings, calibration points, alarm thresholds and alarm flags, and derives
 * display text from them. It is Serializable so a list of these objects can travel in a Bundle
 * extra, as the alarm list screen reads it, and clone gives a field-by-field copy. The alarm flags
 * feed the status checks, while displayName drives both the error check and the mapping to a
 * localized name.
 */
package com.lorsatra.loadmaxx;

import android.content.Context;

import java.io.Serializable;
import java.util.Objects;

public class AxleData implements Cloneable, Serializable
{
    public static final String logTag = "AxleData";
    public String displayName;
    public int serial;
    public int value;
    public int empty;
    public int heavy;
    public int emptyAD;
    public int heavyAD;
    public int warning1;
    public int over1weight;
    public int warning2;
    public int over2weight;
    public boolean present;
    public int bytes2and3;
    public int bytes4and5;
    public Boolean warning1Active;
    public Boolean overweight1Active;
    public Boolean warning2Active;
    public Boolean overweight2Active;

    /**
     * The Boolean flags start false, so the unboxing in the status methods does not meet null on a
     * new object.
     */
    public AxleData() { displayName = "unknown";
                        warning1Active=false;
                        overweight1Active=false;
                        warning2Active=false;
                        overweight2Active=false;
    }
    /**
     * This is a shallow copy through Object.clone; the only reference fields hold immutable String
     * and Boolean values.
     */
    @Override public Object clone() throws CloneNotSupportedException { return super.clone(); }

    public boolean getAlarmStatus(){
        return (overweight1Active || overweight2Active || warning1Active || warning2Active);
    }

    public String getAlarmStatusVerbose(){
        boolean warning = false;
        boolean alarm = false;
        String alarmStatus;

        // Warnings and overweights are grouped separately. For example, warning2 with overweight1
        // gives "(Warning and Alarm)", and no active flag gives a single space.
        if (warning1Active || warning2Active)
            warning = true;
        if (overweight1Active || overweight2Active)
            alarm = true;

        if (warning && alarm)
            alarmStatus = "(Warning and Alarm)";
        else if (warning)
            alarmStatus = "(Warning)";
        else if (alarm)
            alarmStatus = "(Alarm)";
        else
            alarmStatus = " ";

        return alarmStatus;
    }

    public String getErrorStr() {
        // Entries named NET and GVW skip all checks and get the empty string.
        if ( !Objects.equals(displayName, "NET") && !Objects.equals(displayName, "GVW") ) {
            // The bounds are strict: values 0xff01 through 0xfffd report a bad sensor, and 0xff00
            // and 0xfffe fall through. This is checked before calibration, so it takes precedence
            // over it.
            if(value>0xff00 && value < 0xfffe)
                return "BAD SENSOR";
            else if ( empty == 0 || heavy == 0 ) {
                if(empty == 0 && heavy == 0)
                    return "Needs\nCalibration";
                else if(empty == 0)
                    return "Needs Empty\nCalibration";
                else if(heavy == 0)
                    return "Needs Heavy\nCalibration";
            }
        }
        return "";
    }

    public String showDisplayName(Context context) {
        int displayNameInt;
        // displayName must not be null, since a switch on a null String throws
        // NullPointerException. Unmatched names, including the constructor's "unknown", fall to
        // the default.
        switch (displayName) {

            case ("Steer") :
                displayNameInt = R.string.axledataDisplayNameSteer;
                break;
            case ("Lift") :
                displayNameInt = R.string.axledataDisplayNameLift;
                break;
            case ("Pusher") :
                displayNameInt = R.string.axledataDisplayNamePusher;
                break;
            case ("Drive") :
                displayNameInt = R.string.axledataDisplayNameDrive;
                break;
            case ("Tag") :
                displayNameInt = R.string.axledataDisplayNameTag;
                break;
            case ("Trailer") :
                displayNameInt = R.string.axledataDisplayNameTrailer;
                break;
            case ("Trailer A") :
                displayNameInt = R.string.axledataDisplayNameTrailerA;
                break;
            case ("Trailer B") :
                displayNameInt = R.string.axledataDisplayNameTrailerB;
                break;
            case ("Trailer C") :
                displayNameInt = R.string.axledataDisplayNameTrailerC;
                break;
            case ("Trailer D") :
                displayNameInt = R.string.axledataDisplayNameTrailerD;
                break;
            case ("Trailer E") :
                displayNameInt = R.string.axledataDisplayNameTrailerE;
                break;
            case ("Trailer F") :
                displayNameInt = R.string.axledataDisplayNameTrailerF;
                break;
            case ("Trailer G" ) :
                displayNameInt = R.string.axledataDisplayNameTrailerG;
                break;
            case ("GVW") :
                displayNameInt = R.string.axledataDisplayNameGVW;
                break;
            case ("NET") :
                displayNameInt = R.string.axledataDisplayNameNET;
                break;
            default:
                displayNameInt = 0;
        }
        // 0 marks no match because Android never assigns 0 as a resource id, so such names show as
        // an empty string.
        if (displayNameInt != 0) {
            return context.getString(displayNameInt);
        }
        else
            return "";
    }
}
