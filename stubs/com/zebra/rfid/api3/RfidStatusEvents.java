// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public class RfidStatusEvents {
	public final StatusData StatusEventData;

	RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheld) { StatusEventData = new StatusData(type, handheld); }

	public static class StatusData {
		private final STATUS_EVENT_TYPE type;
		public final HandheldData HandheldTriggerEventData;

		StatusData(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheld) {
			this.type = type;
			HandheldTriggerEventData = new HandheldData(handheld);
		}

		public STATUS_EVENT_TYPE getStatusEventType() { return type; }
		public String toString() { return String.valueOf(type); }
	}

	public static class HandheldData {
		private final HANDHELD_TRIGGER_EVENT_TYPE event;

		HandheldData(HANDHELD_TRIGGER_EVENT_TYPE event) { this.event = event; }
		public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() { return event; }
	}
}
