// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

public class SignalStrengthResponder implements IAsciiCommandResponder {
    private ISignalStrengthReceivedDelegate percentageDelegate;
    private ISignalStrengthCountDelegate countDelegate;

    public void setPercentageSignalStrengthReceivedDelegate(ISignalStrengthReceivedDelegate d) { percentageDelegate = d; }

    public ISignalStrengthReceivedDelegate getPercentageSignalStrengthReceivedDelegate() { return percentageDelegate; }

    public void setSignalStrengthCountDelegate(ISignalStrengthCountDelegate d) { countDelegate = d; }

    public ISignalStrengthCountDelegate getSignalStrengthCountDelegate() { return countDelegate; }
}
