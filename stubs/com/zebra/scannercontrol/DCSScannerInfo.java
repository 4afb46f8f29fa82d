// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int id;
    private final String name;
    private final boolean active;

    public DCSScannerInfo(int id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    public int getScannerID() {
        return id;
    }

    public String getScannerName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
