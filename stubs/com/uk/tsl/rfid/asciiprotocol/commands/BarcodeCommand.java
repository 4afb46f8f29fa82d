// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

/** Scans a barcode now; as a capturing responder it gets the trigger's barcodes. */
public class BarcodeCommand extends AsciiCommandBase {
    private TriState useEscapeCharacter = TriState.NOT_SPECIFIED;
    private IBarcodeReceivedDelegate barcodeDelegate;

    public void setUseEscapeCharacter(TriState v) { useEscapeCharacter = v; }
    public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate d) { barcodeDelegate = d; }
    public IBarcodeReceivedDelegate getBarcodeReceivedDelegate() { return barcodeDelegate; }
}
