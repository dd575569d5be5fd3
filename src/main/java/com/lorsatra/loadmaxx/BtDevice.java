/*
 * Holds one entry of the device list: a label, a signal level, and the discovered device, which is
 * null for the demo entry.
 */
package com.lorsatra.loadmaxx;

import unnamed.DiscoveredDevice;

public class BtDevice {
    public String displayName;
    public int powerLevel;
    public DiscoveredDevice device;

    public BtDevice(String displayNameIn, int powerLevelIn, DiscoveredDevice deviceIn) {
        this.displayName = displayNameIn;
        this.powerLevel = powerLevelIn;
        this.device = deviceIn;
    }

}
