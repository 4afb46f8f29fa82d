// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public enum MEMORY_BANK { MEMORY_BANK_EPC, MEMORY_BANK_USER }
