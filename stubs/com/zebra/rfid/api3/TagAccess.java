// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Memory access on the tags in the field. Offsets and counts are in 16-bit words, data is hex; in
 * the EPC bank word 2 is the start of the EPC. Only a reader's own TagAccess (Actions.TagAccess)
 * can access tags; a new TagAccess() only makes parameter objects. Access passwords, retries and
 * the trailing boolean options are kept or ignored, not simulated.
 */
public class TagAccess {
	private final RFIDReader reader;
	public final OpSequence OperationSequence = new OpSequence();

	public TagAccess() { this(null); }

	TagAccess(RFIDReader reader) { this.reader = reader; }

	/** Reads from the tag with this EPC; fails if it is not in the field (or not let through by the prefilters) or the range is past the bank's end. */
	public TagData readWait(String tagId, ReadAccessParams params, Object antennas, boolean option) throws InvalidUsageException, OperationFailureException {
		TagData data = read(target(tagId), params);
		if (data.opStatus != ACCESS_OPERATION_STATUS.ACCESS_SUCCESS)
			throw new OperationFailureException("memory overrun");
		return data;
	}

	public void writeWait(String tagId, WriteAccessParams params, Object antennas, Object tagData) throws InvalidUsageException, OperationFailureException { writeWait(tagId, params, antennas, tagData, false, false); }

	/** Writes the first length words of the data at the offset; fails as readWait does, or if the user bank would overflow. */
	public void writeWait(String tagId, WriteAccessParams params, Object antennas, Object tagData, boolean option1, boolean option2) throws InvalidUsageException, OperationFailureException {
		if (params.data == null || params.length <= 0 || params.data.length() < params.length * 4)
			throw new InvalidUsageException("write data shorter than its length");
		if (!target(tagId).write(params.bank, params.offset, params.data.substring(0, params.length * 4)))
			throw new OperationFailureException("memory overrun");
	}

	private SimulatedRfidReader.Tag target(String tagId) throws InvalidUsageException, OperationFailureException {
		if (reader == null)
			throw new InvalidUsageException("not a reader's TagAccess");
		reader.checkConnected();
		for (SimulatedRfidReader.Tag tag : SimulatedRfidReader.field)
			if (tag.epc().equalsIgnoreCase(tagId) && reader.Actions.PreFilters.matches(tag))
				return tag;
		throw new OperationFailureException("no tag " + tagId);
	}

	static TagData read(SimulatedRfidReader.Tag tag, ReadAccessParams params) {
		TagData data = new TagData(tag.epc());
		data.opCode = ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ;
		data.peakRssi = (short) tag.rssi;
		data.bank = params.bank;
		String hex = tag.read(params.bank, params.offset, params.count);
		data.opStatus = hex == null ? ACCESS_OPERATION_STATUS.ACCESS_FAILED : ACCESS_OPERATION_STATUS.ACCESS_SUCCESS;
		data.bankData = hex == null ? "" : hex;
		return data;
	}

	public class ReadAccessParams {
		MEMORY_BANK bank = MEMORY_BANK.MEMORY_BANK_EPC;
		int offset, count;
		long password;

		public void setMemoryBank(MEMORY_BANK bank) { this.bank = bank; }
		public void setOffset(int offset) { this.offset = offset; }

		/** Words to read; 0 reads to the end of the bank. */
		public void setCount(int count) { this.count = count; }
		public void setAccessPassword(long password) { this.password = password; }
	}

	public class WriteAccessParams {
		MEMORY_BANK bank = MEMORY_BANK.MEMORY_BANK_EPC;
		int offset, length, retries;
		String data;
		long password;

		public void setMemoryBank(MEMORY_BANK bank) { this.bank = bank; }
		public void setOffset(int offset) { this.offset = offset; }
		public void setWriteDataLength(int words) { length = words; }
		public void setWriteData(String hex) { data = hex; }
		public void setWriteRetries(int retries) { this.retries = retries; }
		public void setAccessPassword(long password) { this.password = password; }
	}

	public class Sequence {
		public Sequence(TagAccess tagAccess) { }

		public class Operation {
			ACCESS_OPERATION_CODE code;
			public final ReadAccessParams ReadAccessParams = new ReadAccessParams();

			public void setAccessOperationCode(ACCESS_OPERATION_CODE code) { this.code = code; }
		}
	}

	/**
	 * The reader's access sequence: performSequence runs it (like an inventory) on each tag in the
	 * field, reporting one TagData per read operation. Operations stay until deleteAll.
	 */
	public class OpSequence {
		final List<Sequence.Operation> operations = new CopyOnWriteArrayList<>();

		public void add(Sequence.Operation operation) throws InvalidUsageException, OperationFailureException {
			if (operation.code != ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ)
				throw new InvalidUsageException("only read operations are supported");
			operations.add(operation);
		}

		public void deleteAll() throws InvalidUsageException, OperationFailureException { operations.clear(); }

		public void performSequence() throws InvalidUsageException, OperationFailureException {
			if (reader == null)
				throw new InvalidUsageException("not a reader's TagAccess");
			if (operations.isEmpty())
				throw new InvalidUsageException("empty access sequence");
			reader.start(RFIDReader.SEQUENCE, null);
		}

		public void stopSequence() throws InvalidUsageException, OperationFailureException {
			if (reader == null)
				throw new InvalidUsageException("not a reader's TagAccess");
			reader.checkConnected();
			reader.op = RFIDReader.NONE;
		}
	}
}
