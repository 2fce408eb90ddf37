/*
 * Tests how UpdateOperations folds puts and deletes into a row's list of Update objects, and how
 * applyUpdate applies one Update to a row. addPut and addDelete change the list they are given,
 * which is why the helpers build mutable lists and cell maps. An Update built with true is a
 * delete carrying a ColumnFilter, and one built with false is a put carrying cells.
 */
package ca.galdanex.speardb.utils;

import static ca.galdanex.speardb.CoreTransactionsTest.columns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class UpdateOperationsTest {

  private static Map<String, String> cells(String column, String value) {
    return new HashMap<>(Map.of(column, value));
  }

  private static List<Update> updates(Update... updates) {
    return new ArrayList<>(List.of(updates));
  }

  private static Update put(String column, String value) {
    return new Update(false).setPuts(cells(column, value));
  }

  private static Update delete(ColumnFilter cf) {
    return new Update(true).setDeletes(cf);
  }

  @Test
  public void addDeleteMergesOrReplaces() {
    List<Update> merged = updates(delete(columns("a")));
    // A delete after a delete merges both filters into one delete of a and b.
    UpdateOperations.addDelete(merged, columns("b"));
    assertEquals(updates(delete(columns("a", "b"))), merged);

    List<Update> covered = updates(delete(new ColumnFilter(ColumnFilterType.ALL)));
    // A delete already covered by the previous ALL delete adds nothing.
    UpdateOperations.addDelete(covered, columns("b"));
    assertEquals(updates(delete(new ColumnFilter(ColumnFilterType.ALL))), covered);

    List<Update> afterPut = updates(put("a", "1"));
    // After a put, a delete is appended rather than merged, keeping the order put then delete.
    UpdateOperations.addDelete(afterPut, columns("a"));
    assertEquals(updates(put("a", "1"), delete(columns("a"))), afterPut);

    List<Update> cleared = updates(put("a", "1"), delete(columns("b")));
    // A ROW delete replaces the whole list, dropping the earlier put and delete.
    UpdateOperations.addDelete(cleared, new ColumnFilter(ColumnFilterType.ROW));
    assertEquals(updates(delete(new ColumnFilter(ColumnFilterType.ROW))), cleared);

    List<Update> unchanged = updates(put("a", "1"));
    // A NONE delete leaves the list unchanged.
    UpdateOperations.addDelete(unchanged, new ColumnFilter(ColumnFilterType.NONE));
    assertEquals(updates(put("a", "1")), unchanged);
  }

  @Test
  public void addPutAfterEachKindOfUpdate() {
    List<Update> empty = updates();
    UpdateOperations.addPut(empty, cells("a", "1"));
    assertEquals(updates(put("a", "1")), empty);

    List<Update> afterPut = updates(put("a", "1"));
    // A put after a put merges their cells into one Update.
    UpdateOperations.addPut(afterPut, cells("b", "2"));
    assertEquals(updates(new Update(false).setPuts(Map.of("a", "1", "b", "2"))), afterPut);

    for (ColumnFilterType type : new ColumnFilterType[] {ColumnFilterType.ALL, ColumnFilterType.CUSTOM}) {
      ColumnFilter cf = type == ColumnFilterType.ALL ? new ColumnFilter(type) : columns("a");
      // The list gets a copy, so the expected list is built from an untouched cf.
      List<Update> afterDelete = updates(delete(cf.deepCopy()));
      UpdateOperations.addPut(afterDelete, cells("a", "2"));
      // After an ALL or CUSTOM delete, the put is appended as a separate Update.
      assertEquals(updates(delete(cf), put("a", "2")), afterDelete);
    }

    List<Update> afterRow = updates(delete(new ColumnFilter(ColumnFilterType.ROW)));
    UpdateOperations.addPut(afterRow, cells("a", "1"));
    // After a ROW delete, the delete turns into ALL before the put is appended.
    assertEquals(updates(delete(new ColumnFilter(ColumnFilterType.ALL)), put("a", "1")), afterRow);
  }

  @Test
  public void applyUpdateFiltersPutsAndDeletesRows() {
    // A put on a null row creates the row and keeps only the columns the filter passes, here a.
    assertEquals(Map.of("a", "1"), UpdateOperations.applyUpdate(null,
        new Update(false).setPuts(new HashMap<>(Map.of("a", "1", "b", "2"))), columns("a")));
    // A ROW delete gives null.
    assertEquals(null, UpdateOperations.applyUpdate(cells("a", "1"),
        delete(new ColumnFilter(ColumnFilterType.ROW)), ColumnFilterOperations.CF_ALL));
    // Deleting the only column leaves an empty map, not null.
    assertTrue(UpdateOperations.applyUpdate(cells("a", "1"),
        delete(columns("a")), ColumnFilterOperations.CF_ALL).isEmpty());
    // With CF_NONE, a put on a null row still gives a map, with no columns in it.
    assertEquals(Set.of(), UpdateOperations.applyUpdate(null, put("a", "1"),
        ColumnFilterOperations.CF_NONE).keySet());
  }
}
