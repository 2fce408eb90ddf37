/*
 * Starts a fresh core for each of the twelve pairs of server type and serialization, four by
 * three, and checks one write and one read through each. None of the cores is stopped, and all
 * twelve must start within the single 60-second timeout.
 */
package ca.galdanex.speardb;

import static org.junit.Assert.assertEquals;

import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.utils.ColumnFilterOperations;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.util.Map;

import org.junit.Test;

public class ServerTypesTest {

  @Test(timeout = 60000)
  public void eachServerTypeAndSerializationServes() throws Exception {
    for (String serverType : new String[] {"selector", "hsha", "nonblocking", "threadpool"}) {
      for (String serialization : new String[] {"compact", "binary", "json"}) {
        SpearDB.Client client = ThriftUtils.getSpearDBClient(Servers.startCore(
            "server_type=" + serverType, "serialization_type=" + serialization));
        client.transactionlessPut("t", "r", Map.of("type", serverType));
        // The message names the pair, so a failure shows which combination it came from.
        assertEquals(serverType + "/" + serialization, Map.of("type", serverType),
            client.transactionlessGet("t", "r", ColumnFilterOperations.CF_ALL).getCells());
      }
    }
  }
}
