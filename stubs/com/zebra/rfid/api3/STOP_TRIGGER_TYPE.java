// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE { STOP_TRIGGER_TYPE_IMMEDIATE, STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT, STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT }
