/*
 * Starts a SpearDBServer in a daemon thread from a temporary properties file, and returns a
 * Configuration read from that same file once the server accepts connections. start picks a free
 * loopback port, writes the base settings followed by the caller's, then waits with waitFor;
 * startCore puts is_core and the core's name ahead of the caller's settings. Tests also use
 * waitFor to poll until a condition holds.
 */
package ca.galdanex.speardb;

import ca.galdanex.speardb.server.SpearDBServer;
import ca.galdanex.speardb.utils.Configuration;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Starts SpearDBServer as a user does, from a properties file, on a free loopback port.
 */
public class Servers {

  public static Configuration start(String... settings) throws Exception {
    int port;
    // Binding to port 0 asks the system for a free loopback port, which is released when the
    // socket closes so the server can bind it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    List<String> lines = new ArrayList<>(Arrays.asList("local_address=127.0.0.1",
        "local_port=" + port, "log4j.rootLogger=WARN, console",
        "log4j.appender.console=org.apache.log4j.ConsoleAppender",
        "log4j.appender.console.layout=org.apache.log4j.SimpleLayout"));
    // Caller settings come after the defaults; Properties.load keeps the last value of a repeated
    // key, so a caller's setting overrides a default.
    lines.addAll(Arrays.asList(settings));
    Path file = Files.createTempFile("speardb", ".properties");
    Files.write(file, lines);
    // The file is deleted only when the JVM exits, after the server has read it at startup.
    file.toFile().deleteOnExit();

    Thread server = new Thread(() -> SpearDBServer.main(new String[] {file.toString()}));
    // As a daemon, the server thread does not keep the JVM alive once the tests finish.
    server.setDaemon(true);
    server.start();

    // The Configuration comes from the same file the server reads, so clients built from it use
    // the server's port and serialization.
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    // Returns once a connection to the port succeeds, or fails with AssertionError after ten
    // seconds.
    waitFor(() -> {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return true;
      } catch (IOException e) {
        return false;
      }
    });
    return new Configuration(properties);
  }

  public static Configuration startCore(String... settings) throws Exception {
    // Caller settings come after these, so a caller's server_name replaces core.
    List<String> lines = new ArrayList<>(Arrays.asList("is_core=true", "server_name=core"));
    lines.addAll(Arrays.asList(settings));
    return start(lines.toArray(new String[0]));
  }

  /** Polls the condition for at most ten seconds. */
  public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
    // The condition is checked at once and again after each 50 ms sleep; the deadline is tested
    // only after a false result.
    for (long end = System.currentTimeMillis() + 10_000; !condition.get(); Thread.sleep(50)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Condition not met within 10 seconds");
      }
    }
  }
}
