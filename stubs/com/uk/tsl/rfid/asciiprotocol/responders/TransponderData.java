// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TransponderErrorCode;

/** One tag as reported by an inventory, read or write. */
public class TransponderData {
    private final String epc;
    private final byte[] readData;
    private final Integer rssi, pc, crc;
    private final TransponderErrorCode accessError, backscatterError;

    public TransponderData(String epc, byte[] readData, Integer rssi, Integer pc, Integer crc,
            TransponderErrorCode accessError, TransponderErrorCode backscatterError) {
        this.epc = epc;
        this.readData = readData;
        this.rssi = rssi;
        this.pc = pc;
        this.crc = crc;
        this.accessError = accessError;
        this.backscatterError = backscatterError;
    }

    public String getEpc() { return epc; }

    public byte[] getReadData() { return readData; }

    /** No TID is read by the simulated reader. */
    public byte[] getTidData() { return null; }

    public Integer getRssi() { return rssi; }

    public Integer getPc() { return pc; }

    public Integer getCrc() { return crc; }

    public TransponderErrorCode getAccessErrorCode() { return accessError; }

    public TransponderErrorCode getBackscatterErrorCode() { return backscatterError; }
}
