// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

/** Reports the signal strength of the tag matching the select data to signal-strength responders. */
public class FindTagCommand extends TransponderCommandBase {
    public static FindTagCommand synchronousCommand() {
        FindTagCommand c = new FindTagCommand();
        c.synchronous = true;
        return c;
    }
}
