/*
 * Starts a core from a properties file through Servers.startCore and checks that a row written
 * without a transaction reads back with every column.
 */
package ca.galdanex.speardb;

import static org.junit.Assert.assertEquals;

import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.utils.ColumnFilterOperations;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.util.Map;

import org.junit.Test;

public class ServerStartTest {

  @Test
  public void startedCoreStoresAndReadsARow() throws Exception {
    SpearDB.Client client = ThriftUtils.getSpearDBClient(Servers.startCore());
    client.transactionlessPut("users", "alice", Map.of("name", "Alice", "city", "Paris"));
    assertEquals(Map.of("name", "Alice", "city", "Paris"),
        client.transactionlessGet("users", "alice", ColumnFilterOperations.CF_ALL).getCells());
  }
}
