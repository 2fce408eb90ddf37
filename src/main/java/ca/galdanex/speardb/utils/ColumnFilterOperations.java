package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;
import ca.galdanex.speardb.thrift.types.RangeFilter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers for ColumnFilter values of type ALL, ROW, NONE or CUSTOM.
 */
public class ColumnFilterOperations {
	//Static helpful filters
	public static final ColumnFilter CF_ALL = new ColumnFilter(ColumnFilterType.ALL);
	public static final ColumnFilter CF_ROW = new ColumnFilter(ColumnFilterType.ROW);
	public static final ColumnFilter CF_NONE = new ColumnFilter(ColumnFilterType.NONE);
	
	//////////////////////////// UPDATE OPERATIONS /////////////////////////////
	
	/**
	 * Update the 'destination' filter to include custom column filters from the 'source'
	 * filter. 'source' and 'destination' filters MUST BE of CUSTOM type.<br><br>
	 * <b>This method is intended only for delete</b>, hence the word 'columnFilters' instead 
	 * of 'delete'.
	 * 
	 * @param destination The filter to be updated
	 * @param source The filter from which to copy columnFilters
	 */
	public static void mergeCustomColumnFiltersForDelete(ColumnFilter destination, ColumnFilter source) {
		assert(Validator.validColumnFilter(source) && Validator.validColumnFilter(destination));
		assert(source.getType()==ColumnFilterType.CUSTOM && destination.getType()==ColumnFilterType.CUSTOM);
		//Merge Individual Columns
		{
			// Union of both sides. Duplicate names collapse in the set.
			HashSet<String> columns = new HashSet<>();
			if(source.isSetIndividualColumns()) {
				columns.addAll(source.getIndividualColumns());
			}
			if(destination.isSetIndividualColumns()) {
				columns.addAll(destination.getIndividualColumns());
			}
			// Set only when either side had columns, so an unset field stays unset instead of
			// becoming an empty set.
			if(columns.size() > 0) {
				destination.setIndividualColumns(columns);
			}
		}
		//Merge Range Filters
		destination.setRangeFilters(RangeFilterOperations.mergeAndCompact(source.getRangeFilters(), destination.getRangeFilters()));
	}
	///////////////////////////////////////////////////////////////////////////
	
	///////////////////////////// PRED MATCHING ///////////////////////////////
	/**
	 * Check if the 'column' matches the custom colum filter
	 * @param column The column to check
	 * @param customCf A valid custom column filter
	 * @return True if column is contained by the custom column filter, false otherwise
	 */
	public static boolean matchesCustomColumnFilter(String column, ColumnFilter customCf) {
		assert(column!=null && Validator.validColumnFilter(customCf));
		assert(customCf.getType()==ColumnFilterType.CUSTOM);
		
		//Check if the key matches any of the individualColumns?
		//Saves the cost of a more expensive range search...
		if(customCf.getIndividualColumnsSize() > 0 && customCf.getIndividualColumns().contains(column)) {
			return true;
		}
		
		//Check if the key matches ANY of the rangeFilters
		Stream<RangeFilter> rangeFilter = customCf.getRangeFiltersSize() > 0 ? customCf.getRangeFilters().stream() : Stream.empty();
		return rangeFilter.anyMatch((rf) -> {
			assert(Validator.validRangeFilter(rf));
			// Every bound that is set must hold. Bounds are inclusive and compared
			// lexicographically. For example, min "b" and max "d" match "b", "c1" and "d", but not
			// "d1".
			return
				(!rf.isSetPrefix() || column.startsWith(rf.getPrefix())) &&
				(!rf.isSetMin() || column.compareTo(rf.getMin()) >= 0) &&
				(!rf.isSetMax() || column.compareTo(rf.getMax()) <= 0);
		});
	}
	
	//////////////////////////// CELL MODIFICATIONS ///////////////////////////
	
	/**
	 * Select and remove the columns that MATCH THE FILTER from the cells.<br><br>
	 * (i.e. remove the columns contained in the filter from the cells)<br>
	 * @param cells A non-null cells
	 * @param cf A filter for columns
	 * @return 'cells' after removing selected columns. Returns 'null' if unrecognized filter type or default filter type of CELL
	 */
	public static Map<String, String> removeColumns(Map<String, String> cells, ColumnFilter cf) {
		assert(Validator.validColumnFilter(cf) && Validator.validCells(cells));
		switch(cf.getType()) {
		case ALL:
			// Once cleared, the fall-through into CUSTOM only scans an empty map.
			cells.clear(); //Fall-through to custom...
		case CUSTOM:
			// Mutates cells in place, so the returned map is the caller's own map.
			cells.entrySet().removeIf(cell -> matchesCustomColumnFilter(cell.getKey(), cf));
			break;
		case NONE:
			//no-op
			break;
		default:
			// ROW and any unlisted type return null instead of the map.
			return null;
		}
		return cells;
	}
	
	/**
	 * Select and keep the columns that MATCH THE FILTER from the cells.<br><br>
	 * (i.e. remove all columns not contained in the filter from the cells)<br>
	 * @param cells A non-null cells
	 * @param cf A filter for columns
	 * @return A 'cells' that only retains the selected columns. Returns a new empty map if unrecognized filter type or default filter type of CELL
	 */
	public static Map<String, String> keepColumns(Map<String, String> cells, ColumnFilter cf) {
		assert(Validator.validColumnFilter(cf) && Validator.validCells(cells));
		switch(cf.getType()) {
		case ALL:
		case ROW:
			// The same map instance is returned, not a copy.
			return cells;
		case CUSTOM:
			// Builds a new map and leaves the input unchanged.
			return cells.entrySet().stream()
			.filter(cell -> matchesCustomColumnFilter(cell.getKey(), cf))
			.collect(Collectors.toMap(cell -> cell.getKey(), cell -> cell.getValue()));
		// The empty map is immutable, so callers must not add to it.
		default: return Collections.emptyMap();
		}
	}
}
