package ca.galdanex.speardb.storage;

import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.InvalidParameter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A version is a site plus a sequence number; a VTS map gives, per site, the highest sequence
 * number to include. In MemoryStorage a site missing from the map counts as 0, deltas are applied
 * in arrival order, and compaction keeps the version of the last folded delta, so unmodified still
 * holds after compacting.
 */
public interface StorageInterface {

	/**
	 * Retrieves the specified row state for the given columns at a given VTS
	 *
	 * @param canonicRowId canonic row id corresponding to the row
	 * @param cf the column filter corresponding to the columns requested
	 * @param vtsUpTo the versions to include in building the row state
	 *
	 * @return a map of column id to column values
	 *
	 * @throws InvalidParameter thrown if the requested row state cannot be computed
	 */
	Map<String, String> read(String canonicRowId, ColumnFilter cf,
	        Map<String, Long> vtsUpTo) throws InvalidParameter;

	/**
	 * Checks whether a write set is unmodified based on the given snapshot
	 *
	 * @param writeset the write set of canonic row ids, should be nonempty and
	 * not contain null
	 * @param sinceVTS the version to check if the write set has been modified since
	 *
	 * @return true if all row in the write set have not been modified else false
	 */
	boolean unmodified(Set<String> writeset, Map<String, Long> sinceVTS);

	/**
	 * Apply a set of updates to the given rows, versioned by site and sequence number
	 *
	 * @param updates a map of updates to perform, mapping from canonic row ids
	 * to list of column updates
	 * @param site originating site of the update
	 * @param seqno sequence number for the transaction
	 */
	void update(Map<String, List<Update>> updates, String site, long seqno);

	/**
	 * Compact all versions of the row up to the given version set
	 *
	 * @param canonicRowId canonic row id corresponding to the row
	 * @param vtsUpTo the version to compact
	 */
	void compact(String canonicRowId, Map<String, Long> vtsUpTo);
}
