package ca.galdanex.speardb.storage;

import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.utils.ColumnFilterOperations;
import ca.galdanex.speardb.utils.UpdateOperations;
import ca.galdanex.speardb.utils.Validator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each row is a list of deltas in the order they were applied; a row's state is the fold of a
 * prefix of that list.
 */
public class MemoryStorage implements StorageInterface {

	private final Map<String, List<RowDelta>> storage =
			new ConcurrentHashMap<>();

	@Override
	public Map<String, String> read(String canonicRowId, ColumnFilter cf,
	        Map<String, Long> vtsUpTo)
			throws InvalidParameter {
		assert Validator.validCanonicRowId(canonicRowId);
		assert Validator.validColumnFilter(cf) && vtsUpTo != null;
		Map<String, String> result = null;
		List<RowDelta> row = getRow(canonicRowId, false);
		// The walk holds the row's lock, so a commit appending to the row waits for it.
		synchronized (row) {
			for (RowDelta rowDelta : row) {
				// The walk stops at the first delta not covered by vtsUpTo, so later covered
				// deltas are skipped too. A site missing from vtsUpTo counts as 0.
				if (vtsUpTo.getOrDefault(rowDelta.versionSite, 0L)
						< rowDelta.versionSeqno) {
					break;
				}
				result = UpdateOperations.applyUpdate(result, rowDelta.update, cf);
			}
		}
		// Null when the row is absent or no delta is visible.
		return result;
	}

	@Override
	public boolean unmodified(Set<String> writeset, Map<String, Long> sinceVTS) {
		assert writeset != null && !writeset.isEmpty()
				&& !writeset.contains(null) && sinceVTS != null;
		return writeset.stream().allMatch((canonicRowId) -> {
			List<RowDelta> rowDeltas = getRow(canonicRowId, false);
			if (rowDeltas.isEmpty()) {
				return true;
			}
			// Only the newest delta is checked: sinceVTS must cover its seqno for its site; rows
			// never written count as unmodified.
			RowDelta lastDelta = rowDeltas.get(rowDeltas.size() - 1);
			return sinceVTS.getOrDefault(lastDelta.versionSite, 0L)
					>= lastDelta.versionSeqno;
		});
	}

	@Override
	public void update(Map<String, List<Update>> updates, String site,
	        long seqno) {
		assert Validator.validTransactionUpdates(updates) && site != null
				&& seqno > 0L;
		// Every update of one transaction carries the same site and seqno.
		updates.forEach((canonicRowId, rowUpdates) -> {
			List<RowDelta> rowDeltas = getRow(canonicRowId, true);
			rowUpdates.forEach((rowUpdate) -> {
				rowDeltas.add(new RowDelta(rowUpdate, site, seqno));
			});
		});
	}

	@Override
	public void compact(String canonicRowId, Map<String, Long> vtsUpTo) {
		assert Validator.validCanonicRowId(canonicRowId) && vtsUpTo != null;
		List<RowDelta> row = getRow(canonicRowId, false);
		Map<String, String> baseState = null;
		String versionSite = null;
		long versionSeqno = -1L;
		// Example: deltas (A,1), (B,1), (A,2) with vtsUpTo {A:1, B:1} fold the first two into one
		// base delta tagged (B,1), followed by (A,2).
		// Holds the row's lock like read, so a commit appending to the row waits for it.
		synchronized (row) {
			Iterator<RowDelta> rowDeltaItr = row.iterator();
			while (rowDeltaItr.hasNext()) {
				RowDelta rowDelta = rowDeltaItr.next();
				if (vtsUpTo.getOrDefault(rowDelta.versionSite, 0L)
						< rowDelta.versionSeqno) {
					break;
				}
				baseState = UpdateOperations.applyUpdate(baseState, rowDelta.update,
						ColumnFilterOperations.CF_ALL);
				versionSite = rowDelta.versionSite;
				versionSeqno = rowDelta.versionSeqno;
				rowDeltaItr.remove();
			}
			// Stays null for absent rows, whose shared empty list cannot take an add.
			if (baseState != null) {
				row.add(0, new RowDelta(new Update(false).setPuts(baseState),
						versionSite, versionSeqno));
			}
		}
	}

	private List<RowDelta> getRow(String canonicRowId, boolean addIfAbsent) {
		assert Validator.validCanonicRowId(canonicRowId);
		List<RowDelta> result = storage.get(canonicRowId);
		if (result == null) {
			if (!addIfAbsent) {
				return Collections.emptyList();
			}
			List<RowDelta> add
					= Collections.synchronizedList(new LinkedList<>());
			// If another thread inserted first, its list is used instead.
			result = storage.putIfAbsent(canonicRowId, add);
			if (result == null) {
				result = add;
			}
		}
		return result;
	}

}
