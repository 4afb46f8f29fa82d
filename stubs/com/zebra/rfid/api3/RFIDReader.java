// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simulated reader. Config and the actions need a connection (else OperationFailureException).
 * Operations (inventory, locate, access sequence) run until stopped, until the stop trigger's
 * handheld release or after the stop trigger's tag-observation count; starting one stops the one
 * running. They report synchronously: perform() buffers the results for the tags in the field,
 * then calls eventReadNotify once per result (the first getReadTags call takes them all).
 */
public class RFIDReader {
	static final int NONE = 0, INVENTORY = 1, LOCATE = 2, SEQUENCE = 3;

	final String name;
	volatile boolean present;
	volatile boolean connected;
	volatile int op = NONE;
	private String locateMask;
	private int observed;
	private final List<TagData> readTags = new ArrayList<>();
	private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();

	public final ReaderConfig Config = new ReaderConfig();
	public final ReaderActions Actions = new ReaderActions();
	public final ReaderEvents Events = new ReaderEvents();
	public final Capabilities ReaderCapabilities = new Capabilities();

	RFIDReader(String name) { this.name = name; }
	public boolean isConnected() { return connected; }
	public String getHostName() { return name; }

	public void connect() throws InvalidUsageException, OperationFailureException {
		if (!present)
			throw new OperationFailureException("reader " + name + " not available");
		connected = true;
	}

	public void reconnect() throws InvalidUsageException, OperationFailureException { connect(); }

	public void disconnect() throws InvalidUsageException, OperationFailureException {
		if (!connected)
			throw new InvalidUsageException("reader not connected");
		op = NONE;
		connected = false;
	}

	void checkConnected() throws OperationFailureException {
		if (!connected)
			throw new OperationFailureException("reader not connected");
	}

	void linkLost() {
		op = NONE;
		connected = false;
		if (Events.disconnectEvents)
			for (RfidEventsListener listener : listeners)
				listener.eventStatusNotify(new RfidStatusEvents(STATUS_EVENT_TYPE.DISCONNECTION_EVENT, null));
	}

	void sendStatus(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheld) {
		if (Events.handheldEvents)
			for (RfidEventsListener listener : listeners)
				listener.eventStatusNotify(new RfidStatusEvents(type, handheld));
	}

	void start(int kind, String mask) throws OperationFailureException {
		checkConnected();
		op = kind;
		locateMask = mask;
		observed = 0;
		sense(SimulatedRfidReader.field);
	}

	/** The running operation works on these tags (those the prefilters let through). */
	void sense(List<SimulatedRfidReader.Tag> tags) {
		List<TagData> results = new ArrayList<>();
		for (SimulatedRfidReader.Tag tag : tags) {
			if (op == NONE)
				break;
			if (!Actions.PreFilters.matches(tag))
				continue;
			if (op == LOCATE) {
				if (!tag.epc().toUpperCase().startsWith(locateMask.toUpperCase()))
					continue;
				TagData data = new TagData(tag.epc());
				data.hasLocation = true;
				// Relative distance 0..100 from the RSSI: -100 dBm or less is 0, 0 dBm is 100.
				data.LocationInfo.relativeDistance = (short) Math.max(0, Math.min(100, tag.rssi + 100));
				results.add(data);
			} else if (op == SEQUENCE) {
				for (TagAccess.Sequence.Operation operation : Actions.TagAccess.OperationSequence.operations)
					if (operation.code == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ)
						results.add(TagAccess.read(tag, operation.ReadAccessParams));
			} else {
				TagData data = new TagData(tag.epc());
				data.peakRssi = (short) tag.rssi;
				results.add(data);
			}
			observed++;
			TriggerInfo.Stop stop = Config.stop;
			if (stop.type == STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT
					&& stop.TagObservation.n > 0 && observed >= stop.TagObservation.n)
				op = NONE;
		}
		synchronized (readTags) {
			readTags.addAll(results);
		}
		if (Events.readEvents)
			for (TagData data : results)
				for (RfidEventsListener listener : listeners)
					listener.eventReadNotify(new RfidReadEvents(data));
	}

	public class ReaderConfig {
		public final Antennas Antennas = new Antennas(RFIDReader.this);
		BEEPER_VOLUME beeper = BEEPER_VOLUME.HIGH_BEEP;
		DYNAMIC_POWER_OPTIMIZATION dpo = DYNAMIC_POWER_OPTIMIZATION.ENABLE;
		TagStorageSettings storage = new TagStorageSettings(4096, 64, 64);
		TriggerInfo.Start start = new TriggerInfo().StartTrigger;
		TriggerInfo.Stop stop = new TriggerInfo().StopTrigger;

		public BEEPER_VOLUME getBeeperVolume() throws InvalidUsageException, OperationFailureException { checkConnected(); return beeper; }
		public void setBeeperVolume(BEEPER_VOLUME volume) throws InvalidUsageException, OperationFailureException { checkConnected(); beeper = volume; }
		public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) throws InvalidUsageException, OperationFailureException { checkConnected(); dpo = state; }
		public TagStorageSettings getTagStorageSettings() throws InvalidUsageException, OperationFailureException { checkConnected(); return storage; }
		public void setTagStorageSettings(TagStorageSettings settings) throws InvalidUsageException, OperationFailureException { checkConnected(); storage = settings; }
		public void setStartTrigger(TriggerInfo.Start trigger) throws InvalidUsageException, OperationFailureException { checkConnected(); start = trigger; }
		public void setStopTrigger(TriggerInfo.Stop trigger) throws InvalidUsageException, OperationFailureException { checkConnected(); stop = trigger; }
	}

	public class ReaderActions {
		public final TagAccess TagAccess = new TagAccess(RFIDReader.this);
		public final PreFilters PreFilters = new PreFilters();
		public final InventoryAction Inventory = new InventoryAction();
		public final LocateAction TagLocationing = new LocateAction();

		/** Takes up to count of the buffered results, or null when there are none. */
		public TagData[] getReadTags(int count) {
			synchronized (readTags) {
				int n = Math.min(count, readTags.size());
				if (n <= 0)
					return null;
				List<TagData> taken = new ArrayList<>(readTags.subList(0, n));
				readTags.subList(0, n).clear();
				return taken.toArray(new TagData[0]);
			}
		}

		public void purgeTags() {
			synchronized (readTags) { readTags.clear(); }
		}
	}

	public class InventoryAction {
		/** The three arguments (filters, triggers, antennas) are not simulated; pass null. */
		public void perform(Object filter, Object trigger, Object antennas) throws InvalidUsageException, OperationFailureException { start(INVENTORY, null); }
		public void stop() throws InvalidUsageException, OperationFailureException { checkConnected(); op = NONE; }
	}

	public class LocateAction {
		/** Locates the tags whose EPC starts with the mask (hex); the other arguments are not simulated. */
		public void Perform(String mask, Object arg2, Object arg3) throws InvalidUsageException, OperationFailureException {
			if (mask == null || mask.length() == 0)
				throw new InvalidUsageException("no tag to locate");
			start(LOCATE, mask);
		}

		public void Stop() throws InvalidUsageException, OperationFailureException { checkConnected(); op = NONE; }
	}

	public class ReaderEvents {
		boolean readEvents, handheldEvents, disconnectEvents;

		public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException { listeners.remove(listener); }
		public void setTagReadEvent(boolean on) { readEvents = on; }
		public void setHandheldEvent(boolean on) { handheldEvents = on; }
		public void setReaderDisconnectEvent(boolean on) { disconnectEvents = on; }

		// The simulated reader sends no inventory start/stop, battery or batch-mode events.
		public void setInventoryStartEvent(boolean on) { }
		public void setInventoryStopEvent(boolean on) { }
		public void setBatteryEvent(boolean on) { }
		public void setBatchModeEvent(boolean on) { }
	}

	public class Capabilities {
		/** Transmit power levels in tenths of dBm; the antenna config's power index points into it. */
		public int[] getTransmitPowerLevelValues() { return SimulatedRfidReader.powerTable.clone(); }
	}
}
