// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;

/**
 * Parameters every command carries. A command with take-no-action YES only stores its parameters in
 * the reader; a command added as a responder with capture-non-library-responses gets trigger results.
 */
public abstract class AsciiCommandBase implements IAsciiCommandResponder, Cloneable {
    boolean synchronous;
    private boolean successful;
    private boolean captureNonLibraryResponses;
    private TriState resetParameters = TriState.NOT_SPECIFIED;
    private TriState takeNoAction = TriState.NOT_SPECIFIED;
    private ICommandResponseLifecycleDelegate lifecycleDelegate;

    public boolean isSynchronous() { return synchronous; }

    public boolean isSuccessful() { return successful; }

    /** Set by the AsciiCommander when it has run the command. */
    public void setSuccessful(boolean successful) { this.successful = successful; }

    public void setResetParameters(TriState value) { resetParameters = value; }

    public TriState getResetParameters() { return resetParameters; }

    public void setTakeNoAction(TriState value) { takeNoAction = value; }

    public TriState getTakeNoAction() { return takeNoAction; }

    public void setCaptureNonLibraryResponses(boolean value) { captureNonLibraryResponses = value; }

    public boolean getCaptureNonLibraryResponses() { return captureNonLibraryResponses; }

    public void setResponseLifecycleDelegate(ICommandResponseLifecycleDelegate d) { lifecycleDelegate = d; }

    public ICommandResponseLifecycleDelegate getResponseLifecycleDelegate() { return lifecycleDelegate; }

    /** A copy of the parameters, as the reader stores them. */
    public AsciiCommandBase copy() {
        try {
            return (AsciiCommandBase) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
