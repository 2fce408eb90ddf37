/*
 * Starts a SpearDB site: it loads a properties configuration, sets up log4j from it, builds a core
 * or edge dispatch over in-memory storage, and serves that dispatch's processor through one of
 * four Thrift server types chosen by the configuration. The constructors run init, then start
 * builds the server and hands edge registration to a separate thread before blocking in serve().
 * Each startup failure ends the process with its own exit code: 1 for wrong arguments, 2 for an
 * unreadable configuration, 3 for a missing file, 4 for network setup and 5 for failed
 * registration.
 */
package ca.galdanex.speardb.server;

import ca.galdanex.speardb.communication.CoreDispatch;
import ca.galdanex.speardb.communication.DispatchInterface;
import ca.galdanex.speardb.communication.EdgeDispatch;
import ca.galdanex.speardb.storage.MemoryStorage;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.utils.Configuration;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpearDBServer {
  /**
   * Appended to every argument and configuration error message printed to stderr.
   */
  private static final String USAGE = "Usage: java -jar SpearDB.jar path_to_configuration_file";
  private static final Logger log = LoggerFactory.getLogger(SpearDBServer.class);
  private Configuration configuration;
  private DispatchInterface dispatch;

  public SpearDBServer(String configPath) {
    // try-with-resources closes the file once init returns; FileNotFoundException is caught before
    // IOException because it is a subclass of it.
    try (InputStream configStream = new FileInputStream(configPath)) {
      init(configStream);
    } catch (FileNotFoundException e) {
      System.err.println("Configuration file not found!\n" + USAGE);
      System.exit(3);
    } catch (IOException e) {
      System.err.println("Couldn't read configuration file!\n" + USAGE);
      System.exit(2);
    }
  }

  /**
   * The caller keeps ownership of the stream: init only reads it and never closes it.
   */
  public SpearDBServer(InputStream configStream) {
    init(configStream);
  }

  private void init(InputStream configStream) {
    try {
      Properties config = new Properties();
      config.load(configStream);
      // log4j is configured from the same Properties object, so one file carries both logging and
      // site settings.
      PropertyConfigurator.configure(config);
      configuration = new Configuration(config);
      // isCore picks the dispatch role, and each dispatch gets a fresh MemoryStorage from
      // getStorage.
      if (configuration.isCore) {
        dispatch = new CoreDispatch(configuration, getStorage());
      } else {
        dispatch = new EdgeDispatch(configuration, getStorage());
      }
    } catch (IOException e) {
      System.err.println("Couldn't read configuration file!\n" + USAGE);
      System.exit(2);
    } catch (TTransportException e) {
      log.error("Couldn't setup network communication!", e);
      System.exit(4);
    }
  }

  private THsHaServer getHsHaServer() throws TTransportException {
    // The cast holds only if ThriftUtils returns a nonblocking transport for this server type;
    // otherwise it throws ClassCastException at startup.
    TNonblockingServerTransport transport = (TNonblockingServerTransport) ThriftUtils.getServerTransport(configuration);

    THsHaServer.Args args = new THsHaServer.Args(transport);
    args.transportFactory(ThriftUtils.getTransportFactory(configuration));
    args.protocolFactory(ThriftUtils.getProtocolFactory(configuration, null));
    args.processor(dispatch.getProcessor());

    args.workerThreads(configuration.hshaNumWorkerThreads);

    return new THsHaServer(args);
  }

  private TNonblockingServer getNonBlockingServer() throws TTransportException {
    TNonblockingServerTransport transport = (TNonblockingServerTransport) ThriftUtils.getServerTransport(configuration);

    TNonblockingServer.Args args = new TNonblockingServer.Args(transport);
    args.transportFactory(ThriftUtils.getTransportFactory(configuration));
    args.protocolFactory(ThriftUtils.getProtocolFactory(configuration, null));
    args.processor(dispatch.getProcessor());

    return new TNonblockingServer(args);
  }

  private TThreadPoolServer getThreadPoolServer() throws TTransportException {
    TServerTransport transport = ThriftUtils.getServerTransport(configuration);

    TThreadPoolServer.Args args = new TThreadPoolServer.Args(transport);
    args.transportFactory(ThriftUtils.getTransportFactory(configuration));
    args.protocolFactory(ThriftUtils.getProtocolFactory(configuration, null));
    args.processor(dispatch.getProcessor());

    // Unlike the nonblocking servers, the thread-pool server accepts a plain TServerTransport and
    // sizes its pool from two configured bounds.
    args.minWorkerThreads(configuration.threadpoolMinWorkerThreads);
    args.maxWorkerThreads(configuration.threadpoolMaxWorkerThreads);

    return new TThreadPoolServer(args);
  }

  private TThreadedSelectorServer getThreadedSelectorServer() throws TTransportException {
    TNonblockingServerTransport transport = (TNonblockingServerTransport) ThriftUtils.getServerTransport(configuration);

    TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(transport);
    args.transportFactory(ThriftUtils.getTransportFactory(configuration));
    args.protocolFactory(ThriftUtils.getProtocolFactory(configuration, null));
    args.processor(dispatch.getProcessor());

    args.selectorThreads(configuration.selectorSelectorThreads);
    args.workerThreads(configuration.selectorWorkerThreads);

    return new TThreadedSelectorServer(args);
  }

  private TServer getServer() throws TTransportException {
    // The default branch covers the threaded-selector type and any other serverType value.
    switch (configuration.serverType) {
      case HSHA:
        return getHsHaServer();
      case NONBLOCKING:
        return getNonBlockingServer();
      case THREADPOOL:
        return getThreadPoolServer();
      default:
        return getThreadedSelectorServer();
    }
  }

  private StorageInterface getStorage() {
    return new MemoryStorage();
  }

  private void registerWithCore(TServer server) {
    // Only edge sites register; a core dispatch skips this step. An edge waits until its server
    // accepts connections, since the core pings it back during registration.
    if (dispatch instanceof EdgeDispatch) {
      // Polls every 10 ms; an interrupt is only logged, and the loop keeps waiting until the
      // server is serving.
      while (!server.isServing()) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          log.error("Thread interrupted!", e);
        }
      }
      // A failed registration exits with code 5, which also stops the server thread blocked in
      // serve().
      if (!((EdgeDispatch) dispatch).registerWithCore()) {
        System.exit(5);
      }
    }
  }

  private void start() {
    try {
      TServer server = getServer();
      log.info("Starting server with the following configuration:\n" + configuration.toString());
      // serve() blocks while the server runs, so registration runs on its own thread.
      new Thread(() -> registerWithCore(server)).start();
      server.serve();
    } catch (TTransportException e) {
      log.error("Transport layer exception! Unable to start server!", e);
    }
  }

  public static void main(String args[]) {
    // Exactly one argument, the configuration path, is accepted; any other count exits with code 1
    // before anything is loaded.
    if (args.length != 1) {
      System.err.println("Invalid number of arguments!\n" + USAGE);
      System.exit(1);
    }
    new SpearDBServer(args[0]).start();
  }
}
