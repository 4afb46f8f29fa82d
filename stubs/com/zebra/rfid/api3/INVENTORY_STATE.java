// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public enum INVENTORY_STATE { INVENTORY_STATE_A, INVENTORY_STATE_B, INVENTORY_STATE_AB_FLIP }
