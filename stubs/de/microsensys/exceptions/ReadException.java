// Stand-in for the MicroSensys RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package de.microsensys.exceptions;

public class ReadException extends MssException
{
	public ReadException(String message) { super(message); }
}
