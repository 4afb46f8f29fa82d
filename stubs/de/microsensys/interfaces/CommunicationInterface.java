// Stand-in for the MicroSensys RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package de.microsensys.interfaces;

import de.microsensys.exceptions.ReadException;
import de.microsensys.exceptions.WriteException;

/** A byte channel to a reader. */
public interface CommunicationInterface
{
	void clearDTR();
	void clearInBuffer();
	void clearRTS();
	void connect(String sPort);
	void disconnect();
	int getTimeout();
	boolean isConnected();
	boolean isConnecting();
	boolean isDTR();
	boolean isRTS();
	byte[] read(byte bValue) throws ReadException;
	void setDTR();
	void setRTS();
	void setTimeout(int nTimeout);
	byte write(byte[] data, int nLength) throws WriteException;
}
