// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;

/**
 * Parameters of commands that work on tags. Select data is hex compared with the select bank from
 * select offset (bits; 32 is where the EPC starts in the EPC bank) for select length bits. Bank
 * offset and length are in 16-bit words.
 */
public abstract class TransponderCommandBase extends AsciiCommandBase {
    private String selectData;
    private int selectOffset = -1, selectLength = -1, outputPower = -1, offset, length;
    private Databank selectBank = Databank.ELECTRONIC_PRODUCT_CODE, bank;
    /**
     * Select action, select target and the query settings are only stored here: they have no
     * getters and do not affect which tags are selected. The real command sends them to the
     * reader.
     */
    private SelectAction selectAction = SelectAction.NOT_SPECIFIED;
    private SelectTarget selectTarget = SelectTarget.NOT_SPECIFIED;
    private QuerySelect querySelect = QuerySelect.NOT_SPECIFIED;
    private QuerySession querySession = QuerySession.NOT_SPECIFIED;
    private QueryTarget queryTarget = QueryTarget.NOT_SPECIFIED;
    private TriState inventoryOnly = TriState.NOT_SPECIFIED, includeTransponderRssi = TriState.NOT_SPECIFIED;
    private byte[] data;
    private ITransponderReceivedDelegate transponderDelegate;

    public void setSelectData(String v) { selectData = v; }
    public String getSelectData() { return selectData; }
    public void setSelectOffset(int v) { selectOffset = v; }
    public int getSelectOffset() { return selectOffset; }
    public void setSelectLength(int v) { selectLength = v; }
    public int getSelectLength() { return selectLength; }
    public void setSelectBank(Databank v) { selectBank = v; }
    public Databank getSelectBank() { return selectBank; }
    public void setSelectAction(SelectAction v) { selectAction = v; }
    public void setSelectTarget(SelectTarget v) { selectTarget = v; }
    public void setQuerySelect(QuerySelect v) { querySelect = v; }
    public void setQuerySession(QuerySession v) { querySession = v; }
    public void setQueryTarget(QueryTarget v) { queryTarget = v; }
    public void setOutputPower(int v) { outputPower = v; }
    public int getOutputPower() { return outputPower; }
    public void setBank(Databank v) { bank = v; }
    public Databank getBank() { return bank; }
    public void setOffset(int v) { offset = v; }
    public int getOffset() { return offset; }
    public void setLength(int v) { length = v; }
    public int getLength() { return length; }
    public void setData(byte[] v) { data = v; }
    public byte[] getData() { return data; }
    public void setInventoryOnly(TriState v) { inventoryOnly = v; }
    public TriState getInventoryOnly() { return inventoryOnly; }
    public void setIncludeTransponderRssi(TriState v) { includeTransponderRssi = v; }
    public TriState getIncludeTransponderRssi() { return includeTransponderRssi; }
    public void setTransponderReceivedDelegate(ITransponderReceivedDelegate d) { transponderDelegate = d; }
    public ITransponderReceivedDelegate getTransponderReceivedDelegate() { return transponderDelegate; }
}
