// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

/** Finds the simulated readers that are present; attached handlers hear of readers appearing and disappearing (synchronously). */
public class Readers {
	public interface RFIDReaderEventHandler {
		void RFIDReaderAppeared(ReaderDevice device);

		void RFIDReaderDisappeared(ReaderDevice device);
	}

	private boolean disposed;

	public Readers(Context context, ENUM_TRANSPORT transport) {
	}

	/** The readers present now; an empty list after Dispose. */
	public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() { return disposed ? new ArrayList<ReaderDevice>() : new ArrayList<>(SimulatedRfidReader.presentDevices()); }
	public void Dispose() { disposed = true; }

	public static void attach(RFIDReaderEventHandler handler) {
		if (!SimulatedRfidReader.handlers.contains(handler))
			SimulatedRfidReader.handlers.add(handler);
	}

	public static void deattach(RFIDReaderEventHandler handler) { SimulatedRfidReader.handlers.remove(handler); }
}
