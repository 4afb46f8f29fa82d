// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

/** The link a reader is connected over. */
public interface IAsciiTransport {
    TransportType type();

    Status connectionStatus();

    /** The transport's connection state. */
    final class Status {
        private final ConnectionState value;

        public Status(ConnectionState value) { this.value = value; }

        public ConnectionState value() { return value; }
    }
}
