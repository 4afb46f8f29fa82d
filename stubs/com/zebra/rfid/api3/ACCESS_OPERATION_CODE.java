// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public enum ACCESS_OPERATION_CODE { ACCESS_OPERATION_NONE, ACCESS_OPERATION_READ }
