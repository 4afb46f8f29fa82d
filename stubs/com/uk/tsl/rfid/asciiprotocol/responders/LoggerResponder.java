// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

/** Logs each line the commander sends or receives. */
public class LoggerResponder implements IAsciiCommandResponder {
    public void log(String line) {
        Log.d("TSL", line);
    }
}
