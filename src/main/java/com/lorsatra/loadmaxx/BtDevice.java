package com.lorsatra.loadmaxx;

import unnamed.re;

/**
 * Row model for the device list. device is null for the demo entry.
 */
public class BtDevice {
    public String displayName;
    public int powerLevel;
    public re device;

    public BtDevice(String displayNameIn, int powerLevelIn, re deviceIn) {
        this.displayName = displayNameIn;
        this.powerLevel = powerLevelIn;
        this.device = deviceIn;
    }

}
