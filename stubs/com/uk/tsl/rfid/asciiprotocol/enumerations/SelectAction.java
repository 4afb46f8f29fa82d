// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum SelectAction { NOT_SPECIFIED, ASSERT_SET_A_DEASSERT_SET_B, DEASSERT_SET_B_NOT_ASSERT_SET_A }
