/*
 * Tests MemoryStorage directly, without a server. Each test builds the same row t~r from three
 * deltas, each tagged by a server name and a sequence number, and reads it at virtual time stamps:
 * maps from server name to the highest sequence number to include. The tests cover reads at a
 * stamp, the unmodified check, compaction of covered deltas, and reads while another thread
 * appends to the row.
 */
package ca.galdanex.speardb.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.utils.ColumnFilterOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MemoryStorageTest {

  /** Row t~r gets the deltas (A,1) {a:1}, (B,1) {b:1}, (A,2) {a:2}. */
  private static MemoryStorage storage() {
    MemoryStorage storage = new MemoryStorage();
    storage.update(Map.of("t~r", List.of(new Update(false).setPuts(new HashMap<>(Map.of("a", "1"))))), "A", 1);
    storage.update(Map.of("t~r", List.of(new Update(false).setPuts(new HashMap<>(Map.of("b", "1"))))), "B", 1);
    storage.update(Map.of("t~r", List.of(new Update(false).setPuts(new HashMap<>(Map.of("a", "2"))))), "A", 2);
    return storage;
  }

  private static Map<String, String> read(MemoryStorage storage, Map<String, Long> vts) throws Exception {
    return storage.read("t~r", ColumnFilterOperations.CF_ALL, vts);
  }

  private static Set<String> rows(String... canonicRowIds) {
    return new HashSet<>(List.of(canonicRowIds));
  }

  @Test
  public void readsAtAVirtualTimeStamp() throws Exception {
    MemoryStorage storage = storage();
    // An empty stamp covers no delta, so the row reads as absent.
    assertNull(read(storage, Map.of()));
    assertEquals(Map.of("a", "1", "b", "1"), read(storage, Map.of("A", 1L, "B", 1L)));
    assertEquals(Map.of("a", "2", "b", "1"), read(storage, Map.of("A", 2L, "B", 1L)));
    // Only (A,1) applies: the uncovered (B,1) delta also keeps the later (A,2) out, so a read
    // applies the deltas before the first one its stamp does not cover, as the expected {a:1}
    // shows.
    assertEquals(Map.of("a", "1"), read(storage, Map.of("A", 2L)));
    // A row with no deltas reads as null.
    assertNull(storage.read("t~absent", ColumnFilterOperations.CF_ALL, Map.of("A", 2L)));
  }

  @Test
  public void unmodifiedWhenTheSnapshotCoversTheNewestDelta() {
    MemoryStorage storage = storage();
    // unmodified holds once the stamp covers the newest delta, (A,2), even with no entry for B.
    assertTrue(storage.unmodified(rows("t~r"), Map.of("A", 2L)));
    assertTrue(storage.unmodified(rows("t~r"), Map.of("A", 3L, "B", 1L)));
    // A:1 does not cover the newest delta (A,2), so the row counts as modified.
    assertFalse(storage.unmodified(rows("t~r"), Map.of("A", 1L, "B", 1L)));
    // A set fails if any row in it fails; here t~r does, as B alone does not cover (A,2), while a
    // row with no deltas passes even with an empty stamp.
    assertFalse(storage.unmodified(rows("t~r", "t~absent"), Map.of("B", 5L)));
    assertTrue(storage.unmodified(rows("t~absent"), Map.of()));
  }

  @Test
  public void compactFoldsTheCoveredDeltas() throws Exception {
    MemoryStorage storage = storage();
    // Compacting at {A:1, B:1} folds (A,1) and (B,1) into one base delta, while (A,2) stays
    // separate.
    storage.compact("t~r", Map.of("A", 1L, "B", 1L));
    // The base delta is tagged (B,1): visible without any entry for A.
    assertEquals(Map.of("a", "1", "b", "1"), read(storage, Map.of("B", 1L)));
    assertEquals(Map.of("a", "2", "b", "1"), read(storage, Map.of("A", 2L, "B", 1L)));
    assertTrue(storage.unmodified(rows("t~r"), Map.of("A", 2L)));

    // Compacting again at {A:2, B:1} folds in (A,2) too, after which a read with only A:2 sees the
    // whole row, b included.
    storage.compact("t~r", Map.of("A", 2L, "B", 1L));
    assertTrue(storage.unmodified(rows("t~r"), Map.of("A", 2L)));
    assertEquals(Map.of("a", "2", "b", "1"), read(storage, Map.of("A", 2L)));
  }

  @Test(timeout = 20000)
  public void readsWhileACommitAppendsToTheRow() throws Exception {
    MemoryStorage storage = storage();
    // The writer appends (A,3) through (A,2000), each putting b=2, while the main thread keeps
    // reading at a stamp that covers them all; any exception from a read fails the test.
    Thread writer = new Thread(() -> {
      for (long seqno = 3; seqno <= 2000; seqno++) {
        storage.update(Map.of("t~r", List.of(new Update(false).setPuts(new HashMap<>(Map.of("b", "2"))))), "A", seqno);
      }
    });
    writer.start();
    while (writer.isAlive()) {
      read(storage, Map.of("A", Long.MAX_VALUE, "B", 1L));
    }
    // Once the writer ends, b=2 from the later deltas has replaced b=1, and a keeps 2.
    assertEquals(Map.of("a", "2", "b", "2"), read(storage, Map.of("A", Long.MAX_VALUE, "B", 1L)));
  }
}
