/*
 * Runs a core and one edge server in this JVM, with the edge pointed at the core's port, and
 * checks that rows written at either end become readable at the edge. The clients and
 * configurations are set once in startCoreAndEdge and shared by all tests. The before_edge row is
 * written at the core before the edge starts, so the edge's view of earlier commits can be
 * checked. Edge reads are polled through awaitAtEdge, since a write reaches the edge some time
 * after it returns. Other tests call the core's TransactionsCore client directly, build an
 * EdgeDispatch by hand, or start a second edge without client pools.
 */
package ca.galdanex.speardb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.galdanex.speardb.communication.EdgeDispatch;
import ca.galdanex.speardb.storage.MemoryStorage;
import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.communication.TransactionsCore;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.utils.ColumnFilterOperations;
import ca.galdanex.speardb.utils.Configuration;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A core and an edge, each started from a properties file.
 */
public class EdgeTest {
  private static SpearDB.Client core;
  private static SpearDB.Client edge;
  private static Configuration edgeConfiguration;
  private static Configuration coreConfiguration;

  @BeforeClass
  public static void startCoreAndEdge() throws Exception {
    coreConfiguration = Servers.startCore();
    core = ThriftUtils.getSpearDBClient(coreConfiguration);
    // Written before the edge starts, for edgeRegistersAndSeesEarlierCommits to find at the edge.
    core.transactionlessPut("t", "before_edge", Map.of("v", "1"));
    // server_name sets the name the edge's ping returns, and core_port points the edge at the core
    // started above.
    edgeConfiguration = Servers.start("server_name=edge1", "core_address=127.0.0.1",
        "core_port=" + coreConfiguration.localPort);
    edge = ThriftUtils.getSpearDBClient(edgeConfiguration);
  }

  /** Waits until the edge reads the cells in the row. */
  private static void awaitAtEdge(SpearDB.Client edge, String rowId, Map<String, String> cells)
      throws Exception {
    // An exception from the read is rethrown as AssertionError, because a Supplier cannot throw
    // checked exceptions; the wait ends only when the whole cell map matches exactly.
    Servers.waitFor(() -> {
      try {
        return cells.equals(edge.transactionlessGet("t", rowId, ColumnFilterOperations.CF_ALL).getCells());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  @Test(timeout = 30000)
  public void edgeRegistersAndSeesEarlierCommits() throws Exception {
    awaitAtEdge(edge, "before_edge", Map.of("v", "1"));
    // ping on the edge's administration port answers with the edge's server_name.
    assertEquals("edge1", ThriftUtils.getEdgeAdministrationClient(edgeConfiguration, "127.0.0.1",
        edgeConfiguration.localPort).ping());
    // A further registerEdge call on an edge that is already running is refused with SystemError.
    assertThrows(SystemError.class, () -> ThriftUtils.getEdgeAdministrationClient(edgeConfiguration,
        "127.0.0.1", edgeConfiguration.localPort).registerEdge("other", "127.0.0.1", 1));
  }

  @Test(timeout = 30000)
  public void writesThroughTheEdgeAndTheCoreAreReadAtTheEdge() throws Exception {
    edge.transactionlessPut("t", "e1", Map.of("a", "1"));
    awaitAtEdge(edge, "e1", Map.of("a", "1"));
    // Overwriting a and then waiting for 2 shows that later writes also reach the edge, not only
    // the first one.
    edge.transactionlessPut("t", "e1", Map.of("a", "2"));
    awaitAtEdge(edge, "e1", Map.of("a", "2"));
    // A write made directly at the core still reaches the edge.
    core.transactionlessPut("t", "c1", Map.of("b", "1"));
    awaitAtEdge(edge, "c1", Map.of("b", "1"));
  }

  @Test(timeout = 30000)
  public void preparedRowsStayLockedUntilAbort() throws Exception {
    TransactionsCore.Client transactions = ThriftUtils.getTransactionsCoreClient(coreConfiguration);
    // prepare under id 1000 locks the row in its canonic form table~rowId, and abort under the
    // same id releases it.
    assertTrue(transactions.prepare(1000, Set.of("locked~r"), Map.of()));
    long tx = core.startTx();
    core.put(tx, "locked", "r", Map.of("a", "1"));
    // While that row is prepared, a normal commit writing it returns false.
    assertFalse(core.commitTx(tx));
    transactions.abort(1000);
    tx = core.startTx();
    core.put(tx, "locked", "r", Map.of("a", "1"));
    // After the abort, the same write commits.
    assertTrue(core.commitTx(tx));
  }

  @Test(timeout = 30000)
  public void aFailedCoreCallGivesItsPooledClientBack() throws Exception {
    Properties properties = new Properties();
    // With comm_clients=1 the pool holds a single client, so the second call can only get one if
    // the failed first call gave it back.
    properties.setProperty("comm_clients", "1");
    properties.setProperty("core_address", "127.0.0.1");
    properties.setProperty("core_port", String.valueOf(coreConfiguration.localPort));
    // Built in this JVM over MemoryStorage, so it calls the core without any edge server running.
    EdgeDispatch dispatch = new EdgeDispatch(new Configuration(properties), new MemoryStorage());
    // The core refuses a CUSTOM filter without columns; a second call must not wait for the client.
    for (int i = 0; i < 2; i++) {
      assertThrows(SystemError.class, () -> dispatch.callReadCore("t~r",
          new ColumnFilter(ColumnFilterType.CUSTOM), Map.of()));
    }
  }

  @Test(timeout = 30000)
  public void anEdgeWithoutClientPoolsClosesItsCoreConnections() throws Exception {
    // comm_clients=0 starts this edge without client pools.
    SpearDB.Client unpooled = ThriftUtils.getSpearDBClient(Servers.start("server_name=edge0",
        "comm_clients=0", "core_address=127.0.0.1", "core_port=" + coreConfiguration.localPort));
    awaitAtEdge(unpooled, "before_edge", Map.of("v", "1"));
    // Counts this process's open file descriptors through /proc/self/fd, which exists on Linux.
    // Core and edges run in this JVM, so both ends of each connection are counted.
    int before = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 50; i++) {
      unpooled.transactionlessGet("t", "before_edge", ColumnFilterOperations.CF_ALL);
    }
    // Fifty reads that left their connections open would add at least fifty descriptors; the
    // margin of 20 leaves room for descriptors opened for other reasons.
    assertTrue(new File("/proc/self/fd").list().length < before + 20);
  }
}
