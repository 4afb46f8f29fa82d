// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/** Errors a simulated tag access can report. */
public enum TransponderErrorCode {
    MEMORY_OVERRUN("The memory location does not exist or is too small"),
    MEMORY_LOCKED("The memory location is locked");

    private final String description;

    TransponderErrorCode(String description) { this.description = description; }

    public String getDescription() { return description; }
}
