package ca.galdanex.speardb.communication;

import ca.galdanex.speardb.constants.Processors;
import ca.galdanex.speardb.server.CoreState;
import ca.galdanex.speardb.services.EdgeAdministrationImpl;
import ca.galdanex.speardb.services.SpearDBImpl;
import ca.galdanex.speardb.services.TransactionsCoreImpl;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.communication.EdgeAdministration;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.TransactionsCore;
import ca.galdanex.speardb.thrift.communication.TransactionsEdge;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.utils.Configuration;
import ca.galdanex.speardb.utils.ThriftUtils;
import ca.galdanex.speardb.utils.Validator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the core site's implementation of the functionality defined in the
 * DispatchInterface interface.
 */
public class CoreDispatch implements DispatchInterface {

    private static final Logger log = LoggerFactory.getLogger(CoreDispatch.class);

    // Storing the object that keeps track of public and private state in the core class.
    private final CoreState state;

    // Storing the client configuration of the server.
    private final Configuration configuration;

    // Storing the request processor of the server and its handlers.
    private final TMultiplexedProcessor requestProcessor = new TMultiplexedProcessor();
    /**
     * The commit handler is kept so local commits can be called directly instead of going through
     * Thrift.
     */
    private final SpearDBImpl spearDBHandler;
    private final TransactionsCoreImpl transactionsCoreHandler;
    private final EdgeAdministrationImpl edgeAdministrationHandler;

    // Storing information needed to communicate with other servers.
    private final Map<String, Integer> edgeConnectivity = new ConcurrentHashMap<>();
    private final Map<String, String> edgeAddresses = new ConcurrentHashMap<>();
    /**
     * Pools of edge clients, keyed by edge name. The map is null when commClients is below 1; then
     * each call opens its own client and returning it does nothing.
     */
    private final Map<String, BlockingQueue<TransactionsEdge.Client>> clients;
    /**
     * Null when asyncCommClients is below 1; otherwise holds one pool per registered edge.
     */
    private final Map<String, BlockingQueue<TransactionsEdge.AsyncClient>> asyncClients;

    /**
     * The state is built first because every handler below receives it, along with this dispatcher
     * for callbacks.
     */
    public CoreDispatch(Configuration configuration, StorageInterface storage) {
        // Initializing the state of this instance.
        state = new CoreState(configuration.serverName);

        // Initializing the handlers of this instance.
        spearDBHandler = new SpearDBImpl(state, storage, this);
        transactionsCoreHandler = new TransactionsCoreImpl(state, storage, this);
        edgeAdministrationHandler = new EdgeAdministrationImpl(state, this);

        // Setting up the request processor (this code is records all registered services).
        requestProcessor.registerProcessor(Processors.SPEAR_DB, new SpearDB.Processor<>(spearDBHandler));
        requestProcessor.registerProcessor(Processors.TRANSACTIONS_CORE, new TransactionsCore.Processor<>(transactionsCoreHandler));
        requestProcessor.registerProcessor(Processors.EDGE_ADMINISTRATION, new EdgeAdministration.Processor<>(edgeAdministrationHandler));

        // Initializing the transactions-edge client pools that will be used to by this implementation.
        clients = (configuration.commClients < 1) ? null : new ConcurrentHashMap<>();
        asyncClients = (configuration.asyncCommClients <  1) ? null : new ConcurrentHashMap<>();

        // Storing the provided configuration.
        this.configuration = configuration;
    }

    /**
     * Retrieves an available transactions-edge client for the provided host.
     * Make sure to always return the client using the returnClient() method!
     * @param edgeName the name of the edge.
     */
    private TransactionsEdge.Client getClient(String edgeName)
            throws SystemError, InterruptedException, TTransportException {
        // An edge counts as known once its port is recorded. In pooled mode its pool must also
        // exist, or the edge is rejected as unknown.
        Integer edgePort = edgeConnectivity.get(edgeName);
        BlockingQueue<TransactionsEdge.Client> edgeClients = (clients == null) ? null : clients.get(edgeName);
        if (edgePort != null && (clients == null || edgeClients != null)) {
            if (clients == null) {
                return ThriftUtils.getTransactionsEdgeClient(configuration, edgeAddresses.get(edgeName), edgePort);
            } else {
                // Blocks until another caller returns a client, so every client taken must be
                // returned or later callers wait forever.
                return edgeClients.take();
            }
        }
        throw new SystemError("Unknown edge: \"" + edgeName + "\"!");
    }

    /**
     * Returns a transactions-edge client to the pool of the provided host.
     * @param edgeName the name of the edge.
     */
    private void returnClient(TransactionsEdge.Client client, String edgeName)
            throws SystemError, InterruptedException {
        // Nothing is kept when pooling is off or the edge has no pool; the client is closed.
        BlockingQueue<TransactionsEdge.Client> edgeClients;
        if (clients != null && (edgeClients = clients.get(edgeName)) != null)
            edgeClients.put(client);
        else
            client.getInputProtocol().getTransport().close();
    }

    /**
     * Checks whether the parameters of an edge are valid and the edge is available.
     * @param edgeName the name to associate with this edge.
     * @param edgeAddress the address at which the edge can be contacted.
     * @param edgePort the port at which the edge can be contacted.
     */
    private void checkEdgeConnectivity(String edgeName, String edgeAddress, int edgePort) throws SystemError {
        // A new admin client pings the edge so that only an edge answering with the expected name
        // is registered.
        try {
            EdgeAdministration.Client client = ThriftUtils.getEdgeAdministrationClient(
                    configuration, edgeAddress, edgePort);
            String edgeIdentity = client.ping();
            client.getInputProtocol().getTransport().close();
            // The returned identity does not match with the provided edge name!
            if (!edgeIdentity.equals(edgeName))
                throw new SystemError("Multiple personality edge: \"" + edgeIdentity + "\"/\"" + edgeName
                                    + "\"!\nFailed to register edge!");
        } catch (SystemError e) {
            // Identity mismatches are rethrown unchanged so their specific message survives.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unreachable address, is reported without its original
            // cause.
            throw new SystemError("Failed to register edge \"" + edgeName + "\"!");
        }
    }

    /**
     * Establishes connections with the indicated edge server.
     * @param edgeName the name to associate with this edge.
     * @param edgeAddress the address at which the edge can be contacted.
     * @param edgePort the port at which the edge can be contacted.
     */
    public synchronized void initializeClientsForEdge(String edgeName, String edgeAddress, int edgePort)
            throws SystemError, TTransportException, IOException {
        // Checking whether this edge can be "registered"!
        checkEdgeConnectivity(edgeName, edgeAddress, edgePort);

        // Creating/Overwriting the edge registration.
        if (edgeConnectivity.containsKey(edgeName)) {
            // Re-registering replaces the port and both pools; clients from the old pools are no
            // longer reachable from here.
            log.info("Overriding registered edge \"" + edgeName + "\"");
        }
        // The address and port are recorded before the pools are built. Since getClient is not
        // synchronized, a concurrent pooled caller in this window is told the edge is unknown.
        edgeAddresses.put(edgeName, edgeAddress);
        edgeConnectivity.put(edgeName, edgePort);

        // Creating the transactions-edge clients.
        if (clients != null) {
            // Capacity equals the client count, so every offer succeeds. For example, commClients
            // = 4 opens four connections to the edge right away.
            BlockingQueue<TransactionsEdge.Client>  edgeClients = new ArrayBlockingQueue<>(configuration.commClients);
            for(int i = 0; i < configuration.commClients; i++)
                edgeClients.offer(ThriftUtils.getTransactionsEdgeClient(configuration, edgeAddress, edgePort));
            clients.put(edgeName, edgeClients);
        }

        // Creating the asynchronous transactions-edge clients.
        if (asyncClients != null) {
            BlockingQueue<TransactionsEdge.AsyncClient>  edgeAsyncClients = new ArrayBlockingQueue<>(configuration.asyncCommClients);
            for(int i = 0; i < configuration.asyncCommClients; i++)
                edgeAsyncClients.offer(ThriftUtils.getTransactionsEdgeAsyncClient(configuration, edgeAddress, edgePort));
            asyncClients.put(edgeName, edgeAsyncClients);
        }

        // Bringing the edge up to the commits made before it registered.
        propagate(new Transaction(0, state.siteName, state.getCommittedVTS()), edgeName);
    }

    /**
     * Returns the configured request processor associated with this dispatch implementation.
     */
    @Override
    public TProcessor getProcessor() {
        return requestProcessor;
    }

    /**
     * Calls the local commit function of local transaction(s) provided.
     */
    @Override
    public boolean callLocalCommit(Transaction tx)
            throws SystemError {
        // Checked only when assertions are enabled; otherwise an invalid transaction reaches the
        // handler.
        assert Validator.validTransaction(tx);
        try {
            return transactionsCoreHandler.localCommit(tx);
        } catch (Exception e) {
            // Every failure becomes a SystemError carrying only the original message.
            throw new SystemError(e.getMessage());
        }
    }

    /**
     * Calls the non-local commit function of non-local transaction(s) provided.
     */
    @Override
    public boolean callNonLocalCommit(Transaction tx)
            throws SystemError {
        assert Validator.validTransaction(tx);
        try {
            return transactionsCoreHandler.nonLocalCommit(tx);
        } catch (Exception e) {
            throw new SystemError(e.getMessage());
        }
    }

    /**
     * Sends the committed transaction to every registered edge.
     */
    @Override
    public void callPropagate(Transaction tx) {
        for (String edgeName : edgeConnectivity.keySet()) {
            propagate(tx, edgeName);
        }
    }

    /**
     * Sends the transaction to an edge through its asynchronous clients, best effort: a failing
     * edge is logged, and the caller neither waits for it nor fails.
     */
    private void propagate(Transaction tx, String edgeName) {
        // A free pooled client is taken if there is one; otherwise (no pool, or every client busy)
        // the call opens its own, so the propagation is neither delayed nor dropped.
        BlockingQueue<TransactionsEdge.AsyncClient> edgeAsyncClients =
                (asyncClients == null) ? null : asyncClients.get(edgeName);
        TransactionsEdge.AsyncClient pooled = (edgeAsyncClients == null) ? null : edgeAsyncClients.poll();
        try {
            TransactionsEdge.AsyncClient client = (pooled != null) ? pooled : newAsyncClient(edgeName);
            client.propagate(tx, state.siteName, new AsyncMethodCallback<Void>() {
                @Override
                public void onComplete(Void response) {
                    returnAsyncClient(pooled, edgeAsyncClients, edgeName);
                }

                @Override
                public void onError(Exception e) {
                    log.warn("Couldn't propagate to edge \"" + edgeName + "\"!", e);
                    returnAsyncClient(pooled, edgeAsyncClients, edgeName);
                }
            });
        } catch (Exception e) {
            log.warn("Couldn't propagate to edge \"" + edgeName + "\"!", e);
            returnAsyncClient(pooled, edgeAsyncClients, edgeName);
        }
    }

    private TransactionsEdge.AsyncClient newAsyncClient(String edgeName) throws TTransportException, IOException {
        return ThriftUtils.getTransactionsEdgeAsyncClient(configuration, edgeAddresses.get(edgeName),
                edgeConnectivity.get(edgeName));
    }

    /**
     * Returns a pooled asynchronous client to its pool. A client whose call failed can make no
     * further calls, so a new client takes its place.
     */
    private void returnAsyncClient(TransactionsEdge.AsyncClient client,
            BlockingQueue<TransactionsEdge.AsyncClient> edgeAsyncClients, String edgeName) {
        if (client == null)
            return;
        try {
            edgeAsyncClients.offer(client.hasError() ? newAsyncClient(edgeName) : client);
        } catch (Exception e) {
            log.warn("Couldn't replace a client of edge \"" + edgeName + "\"!", e);
        }
    }

    /**
     * Calls the local commit function of local transaction(s) provided at the given site.
     * @param tx the transaction to commit.
     * @param site the name of the site.
     */
    public boolean callLocalCommit(Transaction tx, String site)
            throws SystemError {
        // The null check on site runs only when assertions are enabled.
        assert Validator.validTransaction(tx) && site != null;
        try {
            // Handling local calls locally.
            if (site.equals(state.siteName)) {
                // A commit addressed to this site's own name skips the network and uses the local
                // handler.
                return callLocalCommit(tx);
            }

            // Invoking the local commit function at a remote site.
            TransactionsEdge.Client client = getClient(site);
            // The client goes back to the pool whether the remote call returns or throws.
            try {
                return client.localCommit(tx);
            } finally {
                returnClient(client, site);
            }
        } catch (Exception e) {
            throw new SystemError(e.getMessage());
        }
    }
}
