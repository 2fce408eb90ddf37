/*
 * Tests the static helpers of ColumnFilterOperations and RangeFilterOperations on plain maps and
 * filters, with no server. Filters come from the columns and ranges builders of
 * CoreTransactionsTest. ROW is never passed to removeColumns itself; each call gets a fresh copy,
 * so ROW stays the same for every later assert.
 */
package ca.galdanex.speardb.utils;

import static ca.galdanex.speardb.CoreTransactionsTest.columns;
import static ca.galdanex.speardb.CoreTransactionsTest.ranges;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.RangeFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * ColumnFilterOperations and RangeFilterOperations.
 */
public class FilterOperationsTest {
  private static final Map<String, String> ROW =
      new HashMap<>(Map.of("a", "1", "b", "2", "c1", "3", "d", "4", "d1", "5"));

  @Test
  public void customFiltersMatchColumnsAndInclusiveRanges() {
    // The range b..d includes both ends: b, c1 and d match, while d1 sorts after d and a before b.
    ColumnFilter cf = ranges(new RangeFilter().setMin("b").setMax("d"));
    for (String column : new String[] {"b", "c1", "d"}) {
      assertTrue(column, ColumnFilterOperations.matchesCustomColumnFilter(column, cf));
    }
    assertFalse(ColumnFilterOperations.matchesCustomColumnFilter("d1", cf));
    assertFalse(ColumnFilterOperations.matchesCustomColumnFilter("a", cf));
    assertTrue(ColumnFilterOperations.matchesCustomColumnFilter("a", columns("a")));
    // Prefix and min apply together: d1 starts with d and is at least d1, while d starts with d
    // but sorts before d1.
    ColumnFilter prefix = ranges(new RangeFilter().setPrefix("d").setMin("d1"));
    assertTrue(ColumnFilterOperations.matchesCustomColumnFilter("d1", prefix));
    assertFalse(ColumnFilterOperations.matchesCustomColumnFilter("d", prefix));
  }

  @Test
  public void removeAndKeepColumns() {
    ColumnFilter cf = columns("a").setRangeFilters(List.of(new RangeFilter().setPrefix("d")));
    // Removing a and prefix d leaves b and c1, and keepColumns with the same filter returns the
    // other three columns.
    assertEquals(Map.of("b", "2", "c1", "3"), ColumnFilterOperations.removeColumns(new HashMap<>(ROW), cf));
    assertEquals(Map.of("a", "1", "d", "4", "d1", "5"), ColumnFilterOperations.keepColumns(ROW, cf));
    // CF_ALL leaves an empty map, CF_NONE the whole row, and CF_ROW null.
    assertEquals(Map.of(), ColumnFilterOperations.removeColumns(new HashMap<>(ROW), ColumnFilterOperations.CF_ALL));
    assertEquals(ROW, ColumnFilterOperations.removeColumns(new HashMap<>(ROW), ColumnFilterOperations.CF_NONE));
    assertNull(ColumnFilterOperations.removeColumns(new HashMap<>(ROW), ColumnFilterOperations.CF_ROW));
    assertEquals(ROW, ColumnFilterOperations.keepColumns(ROW, ColumnFilterOperations.CF_ALL));
    assertEquals(Map.of(), ColumnFilterOperations.keepColumns(ROW, ColumnFilterOperations.CF_NONE));
  }

  @Test
  public void mergeCustomFiltersForDelete() {
    // Merging for delete unions the individual columns into {a, b} and merges the range filters,
    // where prefix a drops prefix ab, which it covers.
    ColumnFilter destination = columns("a").setRangeFilters(List.of(new RangeFilter().setPrefix("ab")));
    ColumnFilterOperations.mergeCustomColumnFiltersForDelete(destination,
        columns("b").setRangeFilters(List.of(new RangeFilter().setPrefix("a"))));
    assertEquals(Set.of("a", "b"), destination.getIndividualColumns());
    assertEquals(List.of(new RangeFilter().setPrefix("a")), destination.getRangeFilters());

    // With no individual columns on either side the merged filter still has none, and the disjoint
    // prefixes x and y are both kept.
    ColumnFilter rangesOnly = ranges(new RangeFilter().setPrefix("x"));
    ColumnFilterOperations.mergeCustomColumnFiltersForDelete(rangesOnly, ranges(new RangeFilter().setPrefix("y")));
    assertFalse(rangesOnly.isSetIndividualColumns());
    assertEquals(2, rangesOnly.getRangeFiltersSize());
  }

  @Test
  public void mergeAndCompactDropsUnmatchableAndCoveredFilters() {
    RangeFilter a = new RangeFilter().setPrefix("a");
    RangeFilter ab = new RangeFilter().setPrefix("ab");
    RangeFilter minB = new RangeFilter().setMin("b");
    RangeFilter minC = new RangeFilter().setMin("c");
    // min d is above max c, so this filter matches nothing.
    RangeFilter empty = new RangeFilter().setMin("d").setMax("c");
    // Prefix ab is inside prefix a, so only a remains.
    assertEquals(List.of(a), RangeFilterOperations.mergeAndCompact(List.of(a), List.of(ab)));
    // Prefix ab is inside a and min c inside min b, so the result is a then minB, in that order.
    assertEquals(List.of(a, minB), RangeFilterOperations.mergeAndCompact(List.of(ab, minC), List.of(a, minB)));
    // A null second list is accepted, and the unmatchable filter is dropped.
    assertEquals(List.of(a), RangeFilterOperations.mergeAndCompact(List.of(a, empty), null));
    // When nothing matchable remains the result is null, not an empty list.
    assertNull(RangeFilterOperations.mergeAndCompact(List.of(empty), null));
    assertNull(RangeFilterOperations.mergeAndCompact(null, null));
    // Prefix b with max a is unmatchable, since every column starting with b sorts after a.
    assertTrue(RangeFilterOperations.unmatchable(new RangeFilter().setPrefix("b").setMax("a")));
    // min c does not contain min b, because b itself is below c.
    assertFalse(RangeFilterOperations.contains(minC, minB));
  }
}
