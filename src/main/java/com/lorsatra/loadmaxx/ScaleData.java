/*
 * Keeps the latest scale readings for a vehicle: eleven axle slots plus GVW and NET entries, all
 * held in masterAxleArray in a fixed order whose indexes other methods rely on. The
 * processIncoming methods take decoded device messages, map an identifier char to one axle slot
 * and overwrite its weight, calibration or warning fields. After each dynamic message, naming and
 * GVW/NET visibility rules are applied again. Each entry's present flag decides whether it counts
 * as active, and the list, count, alarm and display methods all filter on it.
 * getNextDynamicRequest walks axlesArrayRequests in step with masterAxleArray so that only present
 * axles are polled.
 */
package com.lorsatra.loadmaxx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class ScaleData implements Cloneable {
    /**
     * Index of the last polled axle, used in both axlesArrayRequests and masterAxleArray, so both
     * arrays must list axles in the same order.
     */
    public int dynamicAxleRequestIndex;
    /**
     * Must hold at least one entry and no more than masterAxleArray's 13 before
     * getNextDynamicRequest runs; with the default empty array the read at index 0 throws.
     */
    public char[] axlesArrayRequests = {};

    //steer, liftpuller, drive, tag, trailer a-g, gvw, net
    public static final String logTag = "ScaleData";

    //latest value for each axle
    public AxleData steer = new AxleData();
    public AxleData liftPusher = new AxleData();
    public AxleData drive = new AxleData();
    public AxleData tag = new AxleData();
    public AxleData trailer1 = new AxleData();
    public AxleData trailer2 = new AxleData();
    public AxleData trailer3 = new AxleData();
    public AxleData trailer4 = new AxleData();
    public AxleData trailer5 = new AxleData();
    public AxleData trailer6 = new AxleData();
    public AxleData trailer7 = new AxleData();
    public AxleData gvwData;
    public AxleData netData;

    public int steerWeight;
    public int driveWeight;
    public int trailerWeight;

    //latest gvw
    public int gvw;

    //latest net
    public int net;

    public double longitude;
    public double latitude;
    public String date;

    /**
     * Order is steer, lift/pusher, drive, tag, trailers 1-7, GVW, NET at indexes 0-12;
     * reverseLookupAxle and the polling cycle return these indexes, so reordering changes their
     * meaning.
     */
    public ArrayList<AxleData> masterAxleArray;

    //default constructor
    public ScaleData(){

        gvwData = new AxleData();
        gvwData.displayName = "";

        netData = new AxleData();
        netData.displayName = "NET";

        masterAxleArray = new ArrayList<>();

        masterAxleArray.add(steer);
        masterAxleArray.add(liftPusher);
        masterAxleArray.add(drive);
        masterAxleArray.add(tag);
        masterAxleArray.add(trailer1);
        masterAxleArray.add(trailer2);
        masterAxleArray.add(trailer3);
        masterAxleArray.add(trailer4);
        masterAxleArray.add(trailer5);
        masterAxleArray.add(trailer6);
        masterAxleArray.add(trailer7);
        masterAxleArray.add(gvwData);
        masterAxleArray.add(netData);

        // Polling advances before reading, so the first getNextDynamicRequest starts looking at
        // index 1.
        dynamicAxleRequestIndex = 0;
    }

    /**
     * type selects a row. Values below the number of active axles return that axle's error text.
     * The next two values are the GVW and NET rows, which read "Not available without" and
     * "complete Calibration" when any axle has error text. For example, with steer, drive and
     * trailer active, types 0-2 give each axle's text, types 3 and 4 give the two halves, and 5 or
     * more give an empty result.
     */
    public String getCalibErrString(int type)
    {
        ArrayList<AxleData> activeList = getActiveAxlesArrayList();
        // Removing both entries makes type count only real axles even when GVW and NET are
        // present.
        activeList.removeAll(Arrays.asList(gvwData, netData));
        String retString = "";
        if (type < activeList.size()) {
            retString = activeList.get(type).getErrorStr();
        } else {
            String allErrString = "";
            for(AxleData a: activeList){ //combine strings of all axles for this section
                allErrString += a.getErrorStr();
            }
            if(type == activeList.size()){
                if(!Objects.equals(allErrString, ""))retString = "Not available without"; //for gvw
            } else if(type == activeList.size() + 1) {
                if(!Objects.equals(allErrString, ""))retString = "complete Calibration"; //for net
            }
        }
        return retString;
    }

    /**
     * Names change as messages arrive (for example, "Trailer" becomes "Trailer A" once trailer B
     * is present), so a lookup by an older name can return null.
     */
    public AxleData getAxleObjectByName(String str){ //takes the axle display name as a param, looks up and returns the axle object, or null if not found
        for(AxleData a : masterAxleArray){
            if(Objects.equals(a.displayName, str)){
                return a;
            }
        }
        return null;
    }

    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The demo GVW is the sum of the demo axles, 2965 + 8440 + 8400 = 19805. Steer is present and
     * GVW is not 16777215, so showGVWNET is true and getAxleDisplayLineCount gives 3 + 2 = 5.
     */
    public void setToDemoValues(){
        //GVW and NET values
        gvwData.value = 19805;
        gvwData.present = true;
        netData.value = 8100;
        netData.present = true;

        //Steer
        steer.value = 2965;
        steer.present = true;
        steer.displayName = "Steer";

        //Drive
        drive.value = 8440;
        drive.present = true;
        drive.displayName = "Drive";

        //Trailer
        trailer1.value = 8400;
        trailer1.present = true;
        trailer1.displayName = "Trailer";

        steer.bytes2and3 = 3158;
        steer.bytes4and5 = 65535;

        drive.bytes2and3 = 3000;
        drive.bytes4and5 = 65535;

        trailer1.bytes2and3 = 2096;
        trailer1.bytes4and5 = 65535;



        steer.empty = 10460;
        steer.heavy = 12060;
        steer.emptyAD = 930;
        steer.heavyAD = 3027;

        drive.empty = 6060;
        drive.heavy = 34060;
        drive.emptyAD = 930;
        drive.heavyAD = 3027;

        trailer1.empty = 5960;
        trailer1.heavy = 33960;
        trailer1.emptyAD = 1528;
        trailer1.heavyAD = 2170;
    }

    /**
     * Unlike the overload below, this can drop the NET entry; it matches by the name "NET", so the
     * GVW entry stays in when present.
     */
    public ArrayList<AxleData> getActiveAxlesArrayList(boolean includeNET){
        ArrayList<AxleData> newList = new ArrayList<>();
        for(AxleData a : masterAxleArray){
            if(!a.present){
                continue;
            }
            if(includeNET || !Objects.equals(a.displayName, "NET")) {
                newList.add(a);
            }
        }
        return newList;
    }

    /**
     * Returns every present entry, GVW and NET included; callers remove them when they need axles
     * only.
     */
    public ArrayList<AxleData> getActiveAxlesArrayList(){
        ArrayList<AxleData> newList = new ArrayList<>();
        for(AxleData a : masterAxleArray){
            if(a.present){
                newList.add(a);
            }
        }
        return newList;
    }

    /**
     * Two names get fixed codes before any position search: NET returns 14 and the name tested
     * first returns 13, instead of list indexes 12 and 11. Other entries return their index by
     * identity, and an object not in the list returns 0, the same as steer.
     */
    public int reverseLookupAxle(AxleData searchData)
    {

        if (Objects.equals(searchData.displayName, "")){
            return 13;
        }  else if(Objects.equals(searchData.displayName, "NET")){
            return 14;
        }
        for(int i = 0; i < masterAxleArray.size(); i++ ){
            if(searchData == masterAxleArray.get(i)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Identifiers run F, H, J through Z, every other letter in list order from steer to trailer 7;
     * any other char changes nothing. Only calibration points and the serial are written, never
     * present or the name.
     */
    public void processIncomingCalibrationDataType(char axleIdentifier, int emptyWeight, int heavyWeight, int emptyAD, int heavyAD, int sn){

        AxleData axleToChange = null;

        switch (axleIdentifier)
        {
            case 'F':
                axleToChange = steer;
                break;
            case 'H':
                axleToChange = liftPusher;
                break;
            case 'J':
                axleToChange = drive;
                break;
            case 'L':
                axleToChange = tag;
                break;
            case 'N':
                axleToChange = trailer1;
                break;
            case 'P':
                axleToChange = trailer2;
                break;
            case 'R':
                axleToChange = trailer3;
                break;
            case 'T':
                axleToChange = trailer4;
                break;
            case 'V':
                axleToChange = trailer5;
                break;
            case 'X':
                axleToChange = trailer6;
                break;
            case 'Z':
                axleToChange = trailer7;
                break;
        }
        if(axleToChange != null) {
            axleToChange.empty = emptyWeight;
            axleToChange.heavy = heavyWeight;
            axleToChange.emptyAD = emptyAD;
            axleToChange.heavyAD = heavyAD;
            axleToChange.serial = sn;
        }
    }

    public void processIncomingDynamicData(
            char axleIdentifier,
            int val,
            int axleCode,
            int snWeight,
            boolean w1IsActive,
            boolean ow1IsActive,
            boolean w2IsActive,
            boolean ow2IsActive
    ){
        AxleData axleToChange = null;

        String axleDisplayName = "";
        switch (axleIdentifier) {
            case '\u0014': //dynamic data from steer axle
                axleToChange = steer;
                axleDisplayName = "Steer";
                break;
            case '\u0016': //dynamic data from lift axle
                axleToChange = liftPusher;
                axleDisplayName = "Lift";
                break;
            case '\u0018': //dynamic data from drive axle
                axleToChange = drive;
                axleDisplayName = "Drive";
                break;
            case '\u001a': //dynamic data from tag axle
                axleToChange = tag;
                axleDisplayName = "Tag";
                break;
            case '\u001c': //dynamic data from trailer1 axle
                axleToChange = trailer1;
                axleDisplayName = "Trailer";
                break;
            case '\u001e': //dynamic data from trailer2 axle
                axleToChange = trailer2;
                axleDisplayName = "Trailer B";
                break;
            case ' ': //dynamic data from trailer3 axle
                axleToChange = trailer3;
                axleDisplayName = "Trailer C";
                break;
            case '"': //dynamic data from trailer4 axle
                axleToChange = trailer4;
                axleDisplayName = "Trailer D";
                break;
            case '$': //dynamic data from trailer5 axle
                axleToChange = trailer5;
                axleDisplayName = "Trailer E";
                break;
            case '&': //dynamic data from trailer6 axle
                axleToChange = trailer6;
                axleDisplayName = "Trailer F";
                break;
            case '(': //dynamic data from trailer7 axle
                axleToChange = trailer7;
                axleDisplayName = "Trailer G";
                break;
        }
        if(axleToChange != null) { //if this is a known axle (based on the first byte (eg param1)) then set all its dynamic props
            //a single trailer axle's value is scaled by 4
            if (Objects.equals(axleDisplayName, "Trailer") && trailer2.present == false) {
                val *= 4;
            }
            axleToChange.value = val;
            axleToChange.bytes2and3 = axleCode;
            axleToChange.bytes4and5 = snWeight;
            // Writing the base name every time undoes "Pusher" and "Trailer A", which is why the
            // relabel rules below run after this on every call.
            axleToChange.displayName = axleDisplayName;
            axleToChange.warning1Active = w1IsActive;
            axleToChange.overweight1Active = ow1IsActive;
            axleToChange.warning2Active = w2IsActive;
            axleToChange.overweight2Active = ow2IsActive;
        }

        //handle rules for lift / tag / pusher
        if(tag.present && liftPusher.present){
            liftPusher.displayName = "Pusher";
        }

        //rules for dual labels
        if(trailer1.present && (trailer2.present)){
            trailer1.displayName = "Trailer A";
        }

        //figure out whether we also need to display gvw/net; only when steer is present
        if((gvwData.value != 16777215) && (steer.present)){  //guard against gross values that read as FF FF FF
            gvwData.present = true;
            netData.present = true;
        } else{
            gvwData.present = false;
            netData.present = false;
        }
    }

    /**
     * The single value is stored in the lift/pusher slot under the name "Trailer", and this path
     * marks it present itself.
     */
    public void processIncomingDynamicDataKV2(int value)
    {
        liftPusher.present = true;
        liftPusher.displayName = "Trailer";
        liftPusher.value = value;
    }

    public void processIncomingWarningOverWeightVals(char axleIdentifier, int w1, int ow1, int w2, int ow2)
    {
        AxleData axleToChange = null;

        switch (axleIdentifier)
        {
            case 'n': //warning over-weight values for steer axle
                axleToChange = steer;
                break;
            case 'p': //warning over-weight values for lift axle
                axleToChange = liftPusher;
                break;
            case 'r': //warning over-weight values for drive axle
                axleToChange = drive;
                break;
            case 't': //warning over-weight values for tag axle
                axleToChange = tag;
                break;
            case 'v': //warning over-weight values for trailer axle
                axleToChange = trailer1;
                break;
            case 'x': //warning over-weight values for trailer B axle
                axleToChange = trailer2;
                break;
            case 'z': //warning over-weight values for trailer C axle
                axleToChange = trailer3;
                break;
            case '|': //warning over-weight values for trailer D axle
                axleToChange = trailer4;
                break;
            case '~': //warning over-weight values for trailer E axle
                axleToChange = trailer5;
                break;
            case '\u0080': //warning over-weight values for trailer F axle
                axleToChange = trailer6;
                break;
            case '\u0082': //warning over-weight values for trailer G axle
                axleToChange = trailer7;
                break;
        }

        if(axleToChange != null) {
                axleToChange.warning1 = w1;
                axleToChange.over1weight = ow1;
                axleToChange.warning2 = w2;
                axleToChange.over2weight = ow2;
        }

    }

    /**
     * Uses the same test as processIncomingDynamicData, but computes it from the current state
     * instead of reading gvwData.present.
     */
    public boolean showGVWNET(){
        if((gvwData.value == 16777215) || (steer.present == false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For example, steer, drive and trailer present with a valid GVW gives 3 + 2 = 5 lines.
     */
    public int getAxleDisplayLineCount()
    {
        int linesToDisplay = getNumberOfActiveAxles();

        if(showGVWNET()){
            linesToDisplay += 2;
        }

        return linesToDisplay;
    }

    /**
     * Take 13 request entries with steer, drive and trailer present (indexes 0, 2 and 4). From 0
     * it skips 1 and returns drive's request at 2; from 4 it skips 5-12, wraps and returns steer's
     * request at 0.
     */
    public char getNextDynamicRequest()
    {
        dynamicAxleRequestIndex = getNextPresentAxleIndexWithRecursionDepth(0);
        return axlesArrayRequests[dynamicAxleRequestIndex];
    }

    /**
     * Each call moves one step, wrapping at the end of axlesArrayRequests. Recursion stops at the
     * first present entry or after length + 1 steps; in the second case an absent index is
     * returned, for example 1 when starting from 0 with 13 entries and nothing present.
     */
    private int getNextPresentAxleIndexWithRecursionDepth(int recursionDepth)
    {
        dynamicAxleRequestIndex += 1;
        if (dynamicAxleRequestIndex >= axlesArrayRequests.length) {
            dynamicAxleRequestIndex = 0;
        }

        if (masterAxleArray.get(dynamicAxleRequestIndex).present == false && recursionDepth < axlesArrayRequests.length) {
            return getNextPresentAxleIndexWithRecursionDepth(recursionDepth + 1);
        } else {
            return dynamicAxleRequestIndex;
        }
    }

    /**
     * True if any present entry, GVW and NET included, reports an alarm; absent entries are not
     * asked.
     */
    public boolean checkOverallAlarmStatus()
    {
        Boolean overallAlarmStatus = false;
        for(AxleData a : masterAxleArray){
            if(a.present){
                if((a.getAlarmStatus() == true)){
                    overallAlarmStatus = true;
                }
            }
        }
        return overallAlarmStatus;
    }

    /**
     * GVW and NET are skipped by identity, not by name, so they stay excluded whatever they are
     * called.
     */
    public int getNumberOfActiveAxles(){
        int axleCt = 0;
        for(AxleData a: masterAxleArray){
            if(!a.present){
                continue;
            } else if (a == netData || a == gvwData){
                continue;
            }
            axleCt++;
        }
        return axleCt;
    }
}
