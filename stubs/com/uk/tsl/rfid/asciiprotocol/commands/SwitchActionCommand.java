// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/** Sets what the trigger does on a single and a double press. */
public class SwitchActionCommand extends AsciiCommandBase {
    public static SwitchActionCommand synchronousCommand() {
        SwitchActionCommand c = new SwitchActionCommand();
        c.synchronous = true;
        return c;
    }

    private TriState asynchronousReporting = TriState.NOT_SPECIFIED;
    private SwitchAction singlePressAction, doublePressAction;

    public void setAsynchronousReportingEnabled(TriState v) { asynchronousReporting = v; }
    public void setSinglePressAction(SwitchAction v) { singlePressAction = v; }
    public SwitchAction getSinglePressAction() { return singlePressAction; }
    public void setDoublePressAction(SwitchAction v) { doublePressAction = v; }
    public SwitchAction getDoublePressAction() { return doublePressAction; }
}
