package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateOperations {
	
	/////////////////////////////// OPTIMIZATION /////////////////////////////
	
	/**
	 * @param updates A valid and possibly empty list of updates
	 * @param delete A valid and non-null delete
	 * 
	 * Add the delete to updates and optimize the last update if possible
	 */
	public static void addDelete(List<Update> updates, ColumnFilter delete) {
		assert(updates != null && Validator.validColumnFilter(delete));
		//Nothing to delete?
		if(delete.getType()==ColumnFilterType.NONE) {
			// A NONE delete removes nothing, so no update is added.
			return;
		}
		// CUSTOM may merge into a trailing delete. ALL or ROW instead clears every earlier update,
		// then appends.
		if(delete.getType()==ColumnFilterType.CUSTOM) {
			//Check if` prev will render useless?
			if(!updates.isEmpty()) {
				Update prev = updates.get(updates.size()-1);
				assert(Validator.validUpdate(prev));
				// A trailing CUSTOM delete absorbs this one in place. For example, {"a"} plus
				// {"b"} gives {"a","b"}. Any trailing delete not of type NONE ends here without
				// appending.
				if(prev.isIsDelete()) {
					if(prev.getDeletes().getType()==ColumnFilterType.CUSTOM) {
						//Merge the deletes for simplification...
						ColumnFilterOperations.mergeCustomColumnFiltersForDelete(prev.getDeletes(), delete);
					}
					//Is prev useless? Then give up since it shall be merged in previous step to do something useful... 
					if(prev.getDeletes().getType() != ColumnFilterType.NONE) {
						return;
					}
				}
			}
		} else { //delete.getType()==ColumnFilterType.ALL|ROW
			//Previous not render useless!?
			updates.clear();
		}
		//Add a new delete
		updates.add(new Update(true).setDeletes(delete));
	}
	
	/**
	 * @param updates A valid and possibly empty list of updates
	 * @param put A valid and non-null put
	 * 
	 * Add the put to updates and optimize the last update if possible
	 */
	public static void addPut(List<Update> updates, Map<String, String> put) {
		assert(updates != null && Validator.validCells(put));
		// The put's cells merge into the last update when it is a put; after any delete the put
		// is appended.
		if(!updates.isEmpty()) {
			// A trailing ROW delete becomes ALL and the put is appended. For example, [ROW] plus
			// put {a:1} gives [ALL, put {a:1}].
			Update prev = updates.get(updates.size()-1);
			assert(Validator.validUpdate(prev));
			//Prev a put?
			if(!prev.isIsDelete()) {
				//Merge puts with prev
				prev.getPuts().putAll(put);
				return;
			}
			//Otherwise, prev is a delete; a full delete can implicitly contain this put!
			if(prev.getDeletes().getType()==ColumnFilterType.ROW) {
				prev.getDeletes().setType(ColumnFilterType.ALL);
			}
		}
		//Add the put, also after any delete...
		updates.add(new Update(false).setPuts(put));
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Apply the updates to the base state and return the modified state. 
	 * If base state is null, then a new state is created and returned.
	 * 
	 * NOTE: Base state MAY BE mutated/modified
	 * @param baseState A valid base state (may be null)
	 * @param update A valid update
	 * @param cf A valid column filter
	 * @return The modified state (may be null)
	 */
	public static Map<String,String> applyUpdate(Map<String,String> baseState, Update update, ColumnFilter cf) {
		assert(Validator.validUpdate(update)&& Validator.validColumnFilter(cf));
		//Case 1: Is it a delete?
		if(update.isIsDelete()) {
			// Deleting from an absent state leaves it absent.
			if(baseState == null) {
				return null;
			}
			// Removes in place. A ROW delete yields null here, because removeColumns returns null
			// for ROW.
			return ColumnFilterOperations.removeColumns(baseState, update.getDeletes());
		}
		//Case 2: It is a put...
		//2.a) Filter down to useful put... For another visible state
		Map<String,String> putsToAdd = ColumnFilterOperations.keepColumns(update.getPuts(), cf);
		//2.b) Add to any previous modifications...
		if(baseState == null) {
			// Copied so the state never aliases the update's puts map.
			return new HashMap<>(putsToAdd);
		} else {
			baseState.putAll(putsToAdd);
			return baseState;
		}
	}
}
