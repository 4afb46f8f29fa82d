// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

/** Reads a bank of the selected tags now, or (take-no-action) stores the trigger's READ parameters. */
public class ReadTransponderCommand extends TransponderCommandBase {
    public static ReadTransponderCommand synchronousCommand() {
        ReadTransponderCommand c = new ReadTransponderCommand();
        c.synchronous = true;
        return c;
    }
}
