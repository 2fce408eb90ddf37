/*
 * Checks how Configuration turns Properties into typed fields: the defaults, the values that
 * depend on is_core, and the parsing of server and serialization type names. The configuration
 * helper reads alternating keys and values, so it needs an even number of arguments.
 */
package ca.galdanex.speardb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import ca.galdanex.speardb.utils.Configuration.SerializationType;
import ca.galdanex.speardb.utils.Configuration.ServerType;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ConfigurationTest {

  private static Configuration configuration(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new Configuration(properties);
  }

  @Test
  public void defaults() {
    // comm_clients=abc is not a number, and commClients still comes out as the default 10.
    Configuration configuration = configuration("comm_clients", "abc");
    assertEquals(ServerType.SELECTOR, configuration.serverType);
    assertEquals(SerializationType.COMPACT, configuration.serializationType);
    assertFalse(configuration.isCore);
    assertEquals("localhost", configuration.localAddress);
    assertEquals(7327, configuration.localPort);
    // corePort defaults to the same 7327 as localPort.
    assertEquals(7327, configuration.corePort);
    assertEquals(10, configuration.commClients);
    assertEquals(4, configuration.asyncCommClients);
    // propagationClients is 4 on a server that is not a core, and 10 on a core.
    assertEquals(4, configuration.propagationClients);
    // Two configurations without server_name get different names, so the default name is
    // generated, not fixed.
    assertNotEquals(configuration.serverName, configuration().serverName);

    Configuration core = configuration("is_core", "true", "local_port", "9000", "server_name", "c");
    assertEquals(10, core.propagationClients);
    // On a core, corePort follows local_port, 9000 here, instead of its default.
    assertEquals(9000, core.corePort);
    assertEquals("c", core.serverName);
  }

  @Test
  public void serverAndSerializationTypes() {
    // Upper-case HSHA maps to SELECTOR, as JSON maps to COMPACT below: names match only in lower
    // case, and an unknown name falls back to the default.
    Map<String, ServerType> servers = Map.of("hsha", ServerType.HSHA, "nonblocking",
        ServerType.NONBLOCKING, "threadpool", ServerType.THREADPOOL, "selector",
        ServerType.SELECTOR, "HSHA", ServerType.SELECTOR);
    servers.forEach((name, type) -> assertEquals(name, type, configuration("server_type", name).serverType));
    Map<String, SerializationType> serializations = Map.of("binary", SerializationType.BINARY,
        "json", SerializationType.JSON, "compact", SerializationType.COMPACT, "JSON",
        SerializationType.COMPACT);
    serializations.forEach((name, type) ->
        assertEquals(name, type, configuration("serialization_type", name).serializationType));
  }
}
