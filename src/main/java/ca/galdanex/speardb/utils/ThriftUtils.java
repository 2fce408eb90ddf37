/*
 * Builds Thrift server and client plumbing from a Configuration. The protocol follows
 * serializationType, and when a service name is given, each protocol is wrapped in a
 * TMultiplexedProtocol so that several named services can share one port. Every synchronous client
 * goes through getProtocol, which wraps a socket in a framed transport and opens it before
 * building the protocol, so the client it returns is already connected. The async edge client
 * takes a different path: it uses a nonblocking socket and a single TAsyncClientManager, which is
 * created lazily and shared.
 */
package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.constants.Processors;
import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.communication.EdgeAdministration;
import ca.galdanex.speardb.thrift.communication.TransactionsCore;
import ca.galdanex.speardb.thrift.communication.TransactionsEdge;

import java.io.IOException;

import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

public class ThriftUtils {
	/**
	 * Null until the first async client is built; after that, every async client reuses this one
	 * instance.
	 */
	private static TAsyncClientManager asyncClientManager=null;
	/**
	 * Builds the manager on the first call, which starts its selector thread, and returns that
	 * same manager on every later call.
	 */
	private static TAsyncClientManager getAsyncClientManager() throws IOException {
	    if(asyncClientManager==null) {
	        asyncClientManager=new TAsyncClientManager();
	    }
	    return asyncClientManager;
	}

	/*** Server Configuration ***/
    
    public static TProtocolFactory getProtocolFactory(Configuration configuration, String serviceProcessor) {
        // A null service name gives plain factories, with no service-name prefix on messages.
        // COMPACT and any other value fall to the default branch.
        if(serviceProcessor==null) {
            switch(configuration.serializationType) {
            case JSON: return new TJSONProtocol.Factory();
            case BINARY: return new TBinaryProtocol.Factory();
            default: return new TCompactProtocol.Factory(); //COMPACT
            }
        } else {//serviceProcessor!=null
            // Each lambda acts as a TProtocolFactory: every transport gets a fresh inner protocol,
            // wrapped so that outgoing message names carry the serviceProcessor prefix.
            switch(configuration.serializationType) {
            case JSON: return (t -> new TMultiplexedProtocol(
                        new TJSONProtocol(t), serviceProcessor));
            case BINARY: return (t -> new TMultiplexedProtocol(
                        new TBinaryProtocol(t), serviceProcessor));
            default: return (t -> new TMultiplexedProtocol(
                        new TCompactProtocol(t), serviceProcessor)); //COMPACT
            }
        }
    }

	/**
	 * The configuration is ignored here: transports are always framed, which the nonblocking
	 * server sockets and the async clients depend on.
	 */
	public static TTransportFactory getTransportFactory(Configuration configuration) {
		return new TFramedTransport.Factory();
	}
	
	/**
	 * Only THREADPOOL gets a blocking socket; HSHA, NONBLOCKING and SELECTOR all get a nonblocking
	 * socket. Both kinds listen on localPort.
	 */
	public static TServerTransport getServerTransport(Configuration configuration) throws TTransportException {
        if(configuration.serverType==Configuration.ServerType.THREADPOOL) {
            return new TServerSocket(configuration.localPort);
        } else {
            return new TNonblockingServerSocket(configuration.localPort);
        }
    }
	
	/*** Client Configuration ***/
	
	private static TProtocol getProtocol(Configuration configuration, String serviceProcessor, String ip, int port) throws TTransportException {
		// Opening the transport connects to ip:port at once, so an unreachable host throws a
		// TTransportException here rather than on the first call.
		TTransport transport = getTransportFactory(configuration).getTransport(new TSocket(ip,port));
		transport.open();
		return getProtocolFactory(configuration, serviceProcessor).getProtocol(transport);
	}
	
	/**
	 * Connects to this server's own localAddress and localPort.
	 */
	public static SpearDB.Client getSpearDBClient(Configuration configuration) throws TTransportException {
        // The service names come from Processors, as on the serving side.
        return new SpearDB.Client(getProtocol(configuration, Processors.SPEAR_DB, configuration.localAddress, configuration.localPort));
    }
    
	public static TransactionsCore.Client getTransactionsCoreClient(Configuration configuration) throws TTransportException {
        // Uses coreAddress and corePort, which fall back to localhost and to the local port when
        // they are not configured.
        return new TransactionsCore.Client(getProtocol(configuration, Processors.TRANSACTIONS_CORE, configuration.coreAddress, configuration.corePort));
    }
	
	public static TransactionsEdge.Client getTransactionsEdgeClient(Configuration configuration, String edgeAddress, int edgePort) throws TTransportException {
        return new TransactionsEdge.Client(getProtocol(configuration, Processors.TRANSACTIONS_EDGE, edgeAddress, edgePort));
    }
	
	/**
	 * The socket is not opened here; the shared manager connects it when the first call starts, so
	 * connection errors show up through the call's callback.
	 */
	public static TransactionsEdge.AsyncClient getTransactionsEdgeAsyncClient(Configuration configuration, String edgeAddress, int edgePort) throws TTransportException, IOException {
        // Uses the shared async manager and a nonblocking socket, under the same name as the
        // synchronous edge client.
        return new TransactionsEdge.AsyncClient(getProtocolFactory(configuration, Processors.TRANSACTIONS_EDGE), getAsyncClientManager(), new TNonblockingSocket(edgeAddress, edgePort));
    }
	
	/**
	 * Reaches the same edge port as the transaction clients; the multiplexed service name decides
	 * which handler receives each call.
	 */
	public static EdgeAdministration.Client getEdgeAdministrationClient(Configuration configuration, String edgeAddress, int edgePort) throws TTransportException {
        return new EdgeAdministration.Client(getProtocol(configuration, Processors.EDGE_ADMINISTRATION, edgeAddress, edgePort));
    }
}
