package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.Update;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransactionOperations {

	/**
	 * @param transaction A valid transaction
	 * @param canonicRowId A valid canonic rowId
	 * @param addIfAbsent Add the a mapping for this row to list of updates and return the list.
	 * @return A best effort list of updates for the row specified.<br><br>
	 * If none exist:<br>
	 *     (a) If addIfAbsent, then an empty list that is registered in the updates of transaction.<br>
	 *     (b) Otherwise, a shared empty list.
	 */
	public static List<Update> getUpdates(Transaction transaction, String canonicRowId, boolean addIfAbsent) {
		assert(transaction != null && Validator.validCanonicRowId(canonicRowId));
		
		Map<String, List<Update>> updates = transaction.getUpdates();
		if(updates == null) {
			if(!addIfAbsent) {
				// A shared immutable empty list. Adding to it throws, so a caller that appends
				// must pass addIfAbsent.
				return Collections.emptyList();
			}
			// Stored on the transaction so later lookups and appends see this same map.
			transaction.setUpdates(updates = new HashMap<>());
		}
		
		List<Update> rowUpdates = updates.get(canonicRowId);
		if(rowUpdates == null) {
			if(!addIfAbsent) {
				return Collections.emptyList();
			}
			// Registered before returning, so the caller's appends land in the transaction.
			updates.put(canonicRowId, rowUpdates = new LinkedList<>());
		}
		
		return rowUpdates;
	}
}
