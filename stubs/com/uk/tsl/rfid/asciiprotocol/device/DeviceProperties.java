// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

/** What a connected reader reports about itself. */
public class DeviceProperties {
    private final int minimumCarrierPower, maximumCarrierPower;

    public DeviceProperties(int minimumCarrierPower, int maximumCarrierPower) {
        this.minimumCarrierPower = minimumCarrierPower;
        this.maximumCarrierPower = maximumCarrierPower;
    }

    public int getMinimumCarrierPower() { return minimumCarrierPower; }

    public int getMaximumCarrierPower() { return maximumCarrierPower; }
}
