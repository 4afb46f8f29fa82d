// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/** The reader's single antenna (number 1). Getters return copies; a setter stores what it is given. */
public class Antennas {
	private final RFIDReader reader;
	Config config = new Config();
	SingulationControl singulation = new SingulationControl();

	Antennas(RFIDReader reader) { this.reader = reader; }

	private void check(int antenna) throws InvalidUsageException, OperationFailureException {
		if (antenna != 1)
			throw new InvalidUsageException("no antenna " + antenna);
		reader.checkConnected();
	}

	public Config getAntennaConfig(int antenna) throws InvalidUsageException, OperationFailureException {
		check(antenna);
		Config copy = new Config();
		copy.transmitPowerIndex = config.transmitPowerIndex;
		return copy;
	}

	public void setAntennaConfig(int antenna, Config value) throws InvalidUsageException, OperationFailureException {
		check(antenna);
		if (value.transmitPowerIndex < 0 || value.transmitPowerIndex >= SimulatedRfidReader.powerTable.length)
			throw new InvalidUsageException("transmit power index out of range");
		config = new Config();
		config.transmitPowerIndex = value.transmitPowerIndex;
	}

	public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException { check(antenna); return singulation.copy(); }

	public void setSingulationControl(int antenna, SingulationControl value) throws InvalidUsageException, OperationFailureException { check(antenna); singulation = value.copy(); }

	public static class Config {
		short transmitPowerIndex;

		public void setTransmitPowerIndex(short index) { transmitPowerIndex = index; }
		public short getTransmitPowerIndex() { return transmitPowerIndex; }
	}

	public static class SingulationControl {
		SESSION session = SESSION.SESSION_S0;
		public final SingulationAction Action = new SingulationAction();

		public void setSession(SESSION session) { this.session = session; }
		public SESSION getSession() { return session; }

		SingulationControl copy() {
			SingulationControl copy = new SingulationControl();
			copy.session = session;
			copy.Action.inventoryState = Action.inventoryState;
			copy.Action.slFlag = Action.slFlag;
			copy.Action.stateAware = Action.stateAware;
			return copy;
		}
	}

	public static class SingulationAction {
		INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
		SL_FLAG slFlag = SL_FLAG.SL_ALL;
		boolean stateAware;

		public void setInventoryState(INVENTORY_STATE state) { inventoryState = state; }
		public void setSLFlag(SL_FLAG flag) { slFlag = flag; }
		public void setPerformStateAwareSingulationAction(boolean on) { stateAware = on; }
	}
}
