// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The prefilters kept by a reader. While any are kept, inventories, locates, access sequences and
 * tag accesses work only on tags that match every one (the state-aware settings are kept but not
 * simulated: a filter simply selects the matching tags).
 */
public class PreFilters {
	private final List<PreFilter> filters = new CopyOnWriteArrayList<>();

	public void add(PreFilter filter) throws InvalidUsageException, OperationFailureException {
		if (filter.pattern.length() == 0)
			throw new InvalidUsageException("prefilter without a tag pattern");
		if (!filters.contains(filter))
			filters.add(filter);
	}

	/** Deleting a filter that is not kept does nothing. */
	public void delete(PreFilter filter) throws InvalidUsageException, OperationFailureException { filters.remove(filter); }
	public void deleteAll() throws InvalidUsageException, OperationFailureException { filters.clear(); }
	public int length() { return filters.size(); }

	boolean matches(SimulatedRfidReader.Tag tag) {
		for (PreFilter filter : filters)
			if (!filter.matches(tag))
				return false;
		return true;
	}

	public class PreFilter {
		String pattern = "";
		int bitOffset, bitCount;
		MEMORY_BANK bank = MEMORY_BANK.MEMORY_BANK_EPC;
		FILTER_ACTION action;
		public final StateAware StateAwareAction = new StateAware();

		public void setTagPattern(String hex) { pattern = hex; }
		public void setBitOffset(int offset) { bitOffset = offset; }
		public void setTagPatternBitCount(int count) { bitCount = count; }
		public void setMemoryBank(MEMORY_BANK bank) { this.bank = bank; }
		public void setFilterAction(FILTER_ACTION action) { this.action = action; }

		/** The bank's hex from bitOffset (in 4-bit steps) must equal the pattern's first bitCount bits. */
		boolean matches(SimulatedRfidReader.Tag tag) {
			String mem = tag.bank(bank);
			String want = bitCount > 0 && bitCount / 4 < pattern.length() ? pattern.substring(0, bitCount / 4) : pattern;
			int start = bitOffset / 4;
			return start + want.length() <= mem.length() && mem.substring(start, start + want.length()).equalsIgnoreCase(want);
		}
	}

	public static class StateAware {
		TARGET target;
		STATE_AWARE_ACTION action;

		public void setTarget(TARGET target) { this.target = target; }
		public void setStateAwareAction(STATE_AWARE_ACTION action) { this.action = action; }
	}
}
