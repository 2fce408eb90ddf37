package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.thrift.types.RangeFilter;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

public class RangeFilterOperations {
	/**
	 * Concatenates both lists, drops unmatchable filters, and drops any filter covered by another.
	 * For example, [prefix "a"] and [prefix "ab"] give [prefix "a"]. Of two identical filters, the
	 * first is kept.
	 */
	public static List<RangeFilter> mergeAndCompact(List<RangeFilter> rf1, List<RangeFilter> rf2) {
		if(rf1 == null && rf2 == null) {
			return null;
		}
		List<RangeFilter> result = new LinkedList<>();
		Stream
		.concat((rf1==null ? Stream.empty() : rf1.stream()), (rf2==null ? Stream.empty() : rf2.stream()))
		.forEach(rf -> {
			assert(Validator.validRangeFilter(rf));
			//Is rf satisfiable? If not, skip it...
			if(unmatchable(rf)) return;
			
			//If is contained in an element of result? Do nothing...
			if(result.stream().anyMatch(resultRf -> RangeFilterOperations.contains(resultRf,rf))) {
				return;
			}
			//Else, remove elements in result that are contained by rf...
			result.removeIf(resultRf -> RangeFilterOperations.contains(rf,resultRf));
			//Finally, add rf to result...
			result.add(rf);
		});
		
		// Returns null, not an empty list, when both inputs are null or no filter remains.
		return (result.isEmpty() ? null : result);
	}

	/**
	 * @param rf A valid range filter
	 * @return True, if there are no keys that match the range filter
	 */
	public static boolean unmatchable(RangeFilter rf) {
		// True when set bounds conflict. For example, min "d" with max "c" matches nothing.
		assert(Validator.validRangeFilter(rf));
		return
				(rf.isSetPrefix() && rf.isSetMin() && rf.getPrefix().compareTo(rf.getMin()) < 0
						&& !rf.getMin().startsWith(rf.getPrefix()))   ||
				(rf.isSetPrefix() && rf.isSetMax() && rf.getPrefix().compareTo(rf.getMax()) > 0)   ||
				(rf.isSetMin() && rf.isSetMax() && rf.getMin().compareTo(rf.getMax()) > 0);
	}
	
	/**
     * @param container A Valid range filter
     * @param contained A Valid range filter
     * @return True, if 'container' contains all the possible values satisfied by 'contained'. If container and contained are identical, this returns true
     */
	public static boolean contains(RangeFilter container, RangeFilter contained) {
		assert(
				Validator.validRangeFilter(container) && Validator.validRangeFilter(contained)
				);
		// Each bound the container sets must be set in contained at least as tightly. A container
		// with no bounds contains every filter. For example, prefix "a" contains prefix "ab", and
		// min "b" contains min "c".
		boolean containsPrefix = !container.isSetPrefix() || (
				contained.isSetPrefix() && contained.getPrefix().startsWith(container.getPrefix())
				);
		boolean containsMin = !container.isSetMin() || (
				contained.isSetMin() && contained.getMin().compareTo(container.getMin()) >= 0
				);
		boolean containsMax = !container.isSetMax() || (
				contained.isSetMax() && contained.getMax().compareTo(container.getMax()) <= 0
				);
			
		return (containsPrefix && containsMin && containsMax);
	}
}
