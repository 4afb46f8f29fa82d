// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

/** Writes data into a bank of the selected tags. */
public class WriteTransponderCommand extends TransponderCommandBase {
    public static WriteTransponderCommand synchronousCommand() {
        WriteTransponderCommand c = new WriteTransponderCommand();
        c.synchronous = true;
        return c;
    }
}
