// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;

/** Beeps / vibrates the reader; nothing visible in the simulation. */
public class AlertCommand extends AsciiCommandBase {
    private AlertDuration duration;

    public void setDuration(AlertDuration v) { duration = v; }
}
