// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/**
 * Start and stop triggers for Config.setStartTrigger / setStopTrigger. The simulated reader starts
 * at once; it stops on stop(), on handheld release unless the stop type is IMMEDIATE, or after
 * TagObservation N tags with TAG_OBSERVATION_WITH_TIMEOUT. Timeouts are kept but not simulated.
 */
public class TriggerInfo {
	public final Start StartTrigger = new Start();
	public final Stop StopTrigger = new Stop();

	public static class Start {
		START_TRIGGER_TYPE type = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;

		public void setTriggerType(START_TRIGGER_TYPE type) { this.type = type; }
	}

	public static class Stop {
		STOP_TRIGGER_TYPE type = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE;
		public final HandheldStop Handheld = new HandheldStop();
		public final TagObservationStop TagObservation = new TagObservationStop();

		public void setTriggerType(STOP_TRIGGER_TYPE type) { this.type = type; }
	}

	public static class HandheldStop {
		HANDHELD_TRIGGER_EVENT_TYPE event;
		int timeout;

		public void setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE event) { this.event = event; }
		public void setHandheldTriggerTimeout(int timeout) { this.timeout = timeout; }
	}

	public static class TagObservationStop {
		short n;

		public void setN(short n) { this.n = n; }
	}
}
