// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

/** Clears the trigger actions and all stored parameters of the reader. */
public class FactoryDefaultsCommand extends AsciiCommandBase {
}
