// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

/** Memory banks of a tag. */
public enum Bank { EPC, USER }
