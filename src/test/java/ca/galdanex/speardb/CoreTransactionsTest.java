/*
 * Exercises the core server's transactional and transactionless calls through one Thrift client,
 * set once by startCore before any test and shared by all of them along with the core's stored
 * rows. Each test writes under its own table name (own, rm, snap, nt, t) so their rows stay apart.
 * The columns and ranges helpers build CUSTOM column filters, one from named columns and one from
 * range filters, and the filter and update tests import them too. read fetches a whole row outside
 * any transaction, to check what has been committed.
 */
package ca.galdanex.speardb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.thrift.types.RangeFilter;
import ca.galdanex.speardb.utils.ColumnFilterOperations;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core's jobs, through a core started from a properties file.
 */
public class CoreTransactionsTest {
  private static final ColumnFilter ALL = ColumnFilterOperations.CF_ALL;
  private static SpearDB.Client client;

  @BeforeClass
  public static void startCore() throws Exception {
    // Servers.startCore returns the Configuration of a core running on a free loopback port, and
    // getSpearDBClient turns it into a client.
    client = ThriftUtils.getSpearDBClient(Servers.startCore());
  }

  public static ColumnFilter columns(String... names) {
    // A CUSTOM filter holding only named columns; for example columns("c") on the row {a1, a2, b1,
    // c} keeps just c.
    return new ColumnFilter(ColumnFilterType.CUSTOM).setIndividualColumns(Set.of(names));
  }

  /**
   * A CUSTOM filter holding only range filters, kept in the order given.
   */
  public static ColumnFilter ranges(RangeFilter... filters) {
    return new ColumnFilter(ColumnFilterType.CUSTOM).setRangeFilters(Arrays.asList(filters));
  }

  private Map<String, String> read(String table, String rowId) throws Exception {
    // Gives null when the row does not exist, as the tests expect for uncommitted rows, and an
    // empty map for a row whose columns were all removed.
    return client.transactionlessGet(table, rowId, ALL).getCells();
  }

  @Test(timeout = 20000)
  public void transactionSeesItsOwnWritesAndEnds() throws Exception {
    // Four columns chosen so that prefix a keeps a1 and a2, and the range a2..b1 keeps a2 and b1,
    // with both ends included.
    Map<String, String> row = Map.of("a1", "1", "a2", "2", "b1", "3", "c", "4");
    long tx = client.startTx();
    client.put(tx, "own", "r", row);
    // Reads inside the transaction see its own uncommitted put.
    assertEquals(row, client.get(tx, "own", "r", ALL).getCells());
    assertEquals(row, client.get(tx, "own", "r", ColumnFilterOperations.CF_ROW).getCells());
    // CF_NONE gives an empty map, not null, for a row that exists.
    assertEquals(Map.of(), client.get(tx, "own", "r", ColumnFilterOperations.CF_NONE).getCells());
    assertEquals(Map.of("c", "4"), client.get(tx, "own", "r", columns("c")).getCells());
    assertEquals(Map.of("a1", "1", "a2", "2"),
        client.get(tx, "own", "r", ranges(new RangeFilter().setPrefix("a"))).getCells());
    assertEquals(Map.of("a2", "2", "b1", "3"), client.get(tx, "own", "r",
        ranges(new RangeFilter().setMin("a2").setMax("b1"))).getCells());
    // Before the commit the put is invisible outside the transaction, so the row reads as absent.
    assertNull(read("own", "r"));
    assertTrue(client.commitTx(tx));
    // A transaction started after the commit sees the committed row.
    long reader = client.startTx();
    assertEquals(row, client.get(reader, "own", "r", ALL).getCells());

    long aborted = client.startTx();
    client.put(aborted, "own", "r", Map.of("a1", "changed"));
    client.abortTx(aborted);
    // The aborted change to a1 never reaches the stored row.
    assertEquals(row, read("own", "r"));

    // Once committed or aborted, a transaction id is refused with InvalidParameter by get, put and
    // remove alike.
    for (long ended : new long[] {tx, aborted}) {
      assertThrows(InvalidParameter.class, () -> client.get(ended, "own", "r", ALL));
      assertThrows(InvalidParameter.class, () -> client.put(ended, "own", "r", row));
      assertThrows(InvalidParameter.class, () -> client.remove(ended, "own", "r", ALL));
    }
  }

  @Test(timeout = 20000)
  public void removesAreCommittedAndReadBack() throws Exception {
    Map<String, String> row = Map.of("a", "1", "b", "2", "c1", "3", "c2", "4", "d", "5");
    // Each row id names one removal case, and every row starts with the same five columns, so the
    // results compare directly.
    for (String rowId : new String[] {"custom", "custom_min", "all", "row", "custom_then_put",
        "all_then_put", "none"}) {
      client.transactionlessPut("rm", rowId, row);
    }
    long tx = client.startTx();
    client.remove(tx, "rm", "custom", columns("a"));
    // Two removes on one row in one transaction add up: columns("a") and prefix c together leave b
    // and d.
    client.remove(tx, "rm", "custom", ranges(new RangeFilter().setPrefix("c")));
    client.remove(tx, "rm", "custom_min", columns("a"));
    // Prefix c with min c2 matches c2 but not c1, which sorts before c2, so c1 survives.
    client.remove(tx, "rm", "custom_min", ranges(new RangeFilter().setPrefix("c").setMin("c2")));
    // Removing with ALL keeps the row as an empty map.
    client.remove(tx, "rm", "all", ALL);
    // CF_ROW removes the row itself, so read returns null.
    client.remove(tx, "rm", "row", ColumnFilterOperations.CF_ROW);
    client.remove(tx, "rm", "custom_then_put", columns("a"));
    // A put after a remove in the same transaction lands on top of it: y is added and only a is
    // gone.
    client.put(tx, "rm", "custom_then_put", Map.of("y", "2"));
    client.remove(tx, "rm", "all_then_put", ALL);
    // After an ALL remove, the later put leaves a row holding only y.
    client.put(tx, "rm", "all_then_put", Map.of("y", "2"));
    // A CF_NONE remove changes nothing, so the row reads back unchanged.
    client.remove(tx, "rm", "none", ColumnFilterOperations.CF_NONE);
    assertTrue(client.commitTx(tx));

    assertEquals(Map.of("b", "2", "d", "5"), read("rm", "custom"));
    assertEquals(Map.of("b", "2", "c1", "3", "d", "5"), read("rm", "custom_min"));
    assertEquals(Map.of(), read("rm", "all"));
    assertNull(read("rm", "row"));
    assertEquals(Map.of("b", "2", "c1", "3", "c2", "4", "d", "5", "y", "2"),
        read("rm", "custom_then_put"));
    assertEquals(Map.of("y", "2"), read("rm", "all_then_put"));
    assertEquals(row, read("rm", "none"));
  }

  @Test(timeout = 20000)
  public void snapshotsAndConflicts() throws Exception {
    client.transactionlessPut("snap", "r", Map.of("v", "1"));
    // old takes its snapshot while v is 1, so the later transactionless write of 2 stays hidden
    // from it.
    long old = client.startTx();
    client.transactionlessPut("snap", "r", Map.of("v", "2"));
    assertEquals(Map.of("v", "1"), client.get(old, "snap", "r", ALL).getCells());

    // first and second both write row r from the same snapshot; the first to commit wins, and the
    // second commit returns false rather than throwing.
    long first = client.startTx();
    long second = client.startTx();
    client.put(first, "snap", "r", Map.of("v", "3"));
    client.put(second, "snap", "r", Map.of("v", "4"));
    assertTrue(client.commitTx(first));
    assertFalse(client.commitTx(second));
    // The value written by the winning transaction is the one stored.
    assertEquals(Map.of("v", "3"), read("snap", "r"));

    // A row stays writable after another row has changed.
    client.transactionlessPut("snap", "r1", Map.of("a", "1"));
    client.transactionlessPut("snap", "r2", Map.of("b", "2"));
    client.transactionlessPut("snap", "r1", Map.of("a", "3"));
    assertEquals(Map.of("a", "3"), read("snap", "r1"));
  }

  @Test(timeout = 20000)
  public void transactionlessCalls() throws Exception {
    client.transactionlessPut("nt", "r", Map.of("a", "1", "b", "2"));
    // A transactionless remove of column a leaves the rest of the row.
    client.transactionlessRemove("nt", "r", columns("a"));
    assertEquals(Map.of("b", "2"), read("nt", "r"));
  }

  @Test(timeout = 20000)
  public void invalidParametersAreRefused() throws Exception {
    // Each call breaks one rule: a table name starting with a digit, an empty row id, a put with
    // no cells, and a CUSTOM filter with neither columns nor ranges.
    assertThrows(InvalidParameter.class, () -> client.transactionlessPut("9t", "r", Map.of("a", "1")));
    assertThrows(InvalidParameter.class, () -> client.transactionlessGet("t", "", ALL));
    assertThrows(InvalidParameter.class, () -> client.transactionlessPut("t", "r", Map.of()));
    assertThrows(InvalidParameter.class,
        () -> client.transactionlessGet("t", "r", new ColumnFilter(ColumnFilterType.CUSTOM)));
    // The same table and row work with valid arguments, so the refusals above come from the
    // arguments alone.
    client.transactionlessPut("t", "r", Map.of("a", "1"));
    assertEquals(Map.of("a", "1"), read("t", "r"));
  }
}
