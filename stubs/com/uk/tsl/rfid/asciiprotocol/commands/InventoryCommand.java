// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/** Reports every selected tag in the field; the trigger's INVENTORY action uses the stored parameters. */
public class InventoryCommand extends TransponderCommandBase {
    public static InventoryCommand synchronousCommand() {
        InventoryCommand c = new InventoryCommand();
        c.synchronous = true;
        return c;
    }

    // Stored only: the simulated reader reports the same either way.
    private TriState includeChecksum, includePC, includeDateTime, filterStrongest, useAlert;

    public void setIncludeChecksum(TriState v) { includeChecksum = v; }
    public void setIncludePC(TriState v) { includePC = v; }
    public void setIncludeDateTime(TriState v) { includeDateTime = v; }
    public void setFilterStrongest(TriState v) { filterStrongest = v; }
    public void setUseAlert(TriState v) { useAlert = v; }
}
