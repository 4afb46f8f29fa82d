// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

/** Never sent by the simulated scanner; it only completes the delegate interface. */
public class FirmwareUpdateEvent {
}
