// Stand-in for the MicroSensys RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package de.microsensys.functions;

import android.content.Context;

import de.microsensys.TELID.TELIDSensorInfo;
import de.microsensys.exceptions.MssException;
import de.microsensys.exceptions.ReadException;
import de.microsensys.exceptions.WriteException;

/** Talks to the simulated reader of SimulatedMicroSensysReader; memory is addressed by byte (page = byte address). */
public class RFIDFunctions
{
	volatile int protocolType, interfaceType;
	private volatile String portName;
	private volatile boolean connected, connecting;

	public RFIDFunctions(Context context, int commType)
	{
		SimulatedMicroSensysReader.last = this;
	}

	public void setProtocolType(int type) { protocolType = type; }
	public void setInterfaceType(int type) { interfaceType = type; }
	public void setPortName(String name) { portName = name; }

	/** Connects to the reader on the port set; fails when it cannot be reached there. */
	public void initialize() throws MssException
	{
		connecting = true;
		try
		{
			if (!SimulatedMicroSensysReader.available || !SimulatedMicroSensysReader.portName.equals(portName)) throw new MssException("Reader not reachable");
			connected = true;
		}
		finally
		{
			connecting = false;
		}
	}

	public boolean isConnected() { return connected && SimulatedMicroSensysReader.available; }
	public boolean isConnecting() { return connecting; }
	public String getPortName() { return portName; }
	public void terminate() { connected = false; }

	private void air() throws ReadException
	{
		if (!isConnected()) throw new ReadException("Not connected");
		try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** UID of a transponder in the field, null when none. */
	public byte[] identify() throws ReadException
	{
		air();
		SimulatedMicroSensysReader.Transponder t = SimulatedMicroSensysReader.first();
		return t == null ? null : t.uid.clone();
	}

	/** UID and sensor values of a transponder in the field, null when none. */
	public TELIDSensorInfo getSensorData(int sensorType) throws ReadException
	{
		air();
		SimulatedMicroSensysReader.Transponder t = SimulatedMicroSensysReader.first();
		return t == null ? null : new TELIDSensorInfo(t.uid, t.sensorValues);
	}

	public byte[] readBytes(byte[] uid, int page, int count) throws ReadException
	{
		if (!isConnected()) throw new ReadException("Not connected");
		SimulatedMicroSensysReader.Transponder t = SimulatedMicroSensysReader.find(uid);
		if (t == null) throw new ReadException("Transponder not found");
		synchronized (t)
		{
			if (page < 0 || count < 0 || page + count > t.memory.length) throw new ReadException("Address out of range");
			byte[] out = new byte[count];
			System.arraycopy(t.memory, page, out, 0, count);
			return out;
		}
	}

	public boolean writeBytes(byte[] uid, int page, byte[] data, boolean flag) throws WriteException
	{
		if (!isConnected()) throw new WriteException("Not connected");
		SimulatedMicroSensysReader.Transponder t = SimulatedMicroSensysReader.find(uid);
		if (t == null) throw new WriteException("Transponder not found");
		synchronized (t)
		{
			if (page < 0 || page + data.length > t.memory.length) throw new WriteException("Address out of range");
			System.arraycopy(data, 0, t.memory, page, data.length);
			return true;
		}
	}
}
