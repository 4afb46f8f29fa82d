// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

public class SwitchResponder implements IAsciiCommandResponder {
    private ISwitchStateReceivedDelegate delegate;

    public void setSwitchStateReceivedDelegate(ISwitchStateReceivedDelegate delegate) { this.delegate = delegate; }

    public ISwitchStateReceivedDelegate getSwitchStateReceivedDelegate() { return delegate; }
}
