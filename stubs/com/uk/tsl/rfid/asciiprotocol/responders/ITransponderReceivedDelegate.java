// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ITransponderReceivedDelegate {
    void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
