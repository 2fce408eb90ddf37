package ca.galdanex.speardb.communication;

import ca.galdanex.speardb.constants.Processors;
import ca.galdanex.speardb.server.EdgeState;
import ca.galdanex.speardb.services.DataMovementImpl;
import ca.galdanex.speardb.services.EdgeAdministrationImpl;
import ca.galdanex.speardb.services.SpearDBImpl;
import ca.galdanex.speardb.services.TransactionsEdgeImpl;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.communication.DataMovement;
import ca.galdanex.speardb.thrift.communication.EdgeAdministration;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.TransactionsCore;
import ca.galdanex.speardb.thrift.communication.TransactionsEdge;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.GetResponse;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.utils.Configuration;
import ca.galdanex.speardb.utils.ThriftUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the edge site's implementation of the functionality defined in the
 * DispatchInterface interface.
 */
public class EdgeDispatch implements DispatchInterface {

    private static final Logger log = LoggerFactory.getLogger(EdgeDispatch.class);

    // Storing the object that keeps track of public and private state in the edge class.
    private final EdgeState state;

    // Storing the client configuration of the server.
    private final Configuration configuration;

    // Storing the request processor of the server and its handlers.
    private final TMultiplexedProcessor   requestProcessor = new TMultiplexedProcessor();
    /**
     * The edge handler is kept so local commits can be called directly instead of going through
     * Thrift.
     */
    private final SpearDBImpl             spearDBHandler;
    private final TransactionsEdgeImpl    transactionsEdgeHandler;
    private final DataMovementImpl        dataMovementHandler;

    // Storing information needed to communicate with the core.
    private final BlockingQueue<TransactionsCore.Client> clients;

    /**
     * Opens all core connections eagerly, so construction fails with TTransportException if the
     * core cannot be reached.
     */
    public EdgeDispatch(Configuration configuration, StorageInterface storage) throws TTransportException {
        // Initializing the state of this instance.
        state = new EdgeState(configuration.serverName);

        // Initializing the handlers of this instance.
        spearDBHandler = new SpearDBImpl(state, storage, this);
        transactionsEdgeHandler = new TransactionsEdgeImpl(state, storage, this);
        dataMovementHandler = new DataMovementImpl();

        // Setting up the request processor (this code is records all registered services).
        requestProcessor.registerProcessor(Processors.SPEAR_DB, new SpearDB.Processor<>(spearDBHandler));
        requestProcessor.registerProcessor(Processors.TRANSACTIONS_EDGE, new TransactionsEdge.Processor<>(transactionsEdgeHandler));
        requestProcessor.registerProcessor(Processors.DATA_MOVEMENT, new DataMovement.Processor<>(dataMovementHandler));
        requestProcessor.registerProcessor(Processors.EDGE_ADMINISTRATION, new EdgeAdministration.Processor<>(new EdgeAdministrationImpl(state, this)));

        // Initializing the transactions-core clients that will be used to by this implementation.
        clients = (configuration.commClients < 1) ? null : new ArrayBlockingQueue<>(configuration.commClients);
        // When commClients is below 1 the loop never runs, so the null pool is never touched.
        for (int i = 0; i < configuration.commClients; i++)
            clients.offer(ThriftUtils.getTransactionsCoreClient(configuration));

        // Storing the provided configuration.
        this.configuration = configuration;
    }

    /**
     * Retrieves an available transactions-core client.
     * Make sure to always return the client using the returnClient() method!
     */
    private TransactionsCore.Client getClient() throws InterruptedException, TTransportException {
        // Without a pool, each call opens a fresh connection to the core.
        if (clients == null) {
            return ThriftUtils.getTransactionsCoreClient(configuration);
        } else {
            // Blocks until a client is returned, so every client taken must be returned or later
            // callers wait forever.
            return clients.take();
        }
    }

    /**
     * Returns a transactions-core client to the pool.
     */
    private void returnClient(TransactionsCore.Client client) throws InterruptedException {
        // Without a pool the client is closed.
        if (clients != null)
            clients.put(client);
        else
            client.getInputProtocol().getTransport().close();
    }

    /**
     * Reads a data item from the core server!
     * @param canonicRowId the id of the row for which the columns will be retrieved.
     * @param cf specifies which columns to return (i.e., addresses specified as families and qualifiers).
     * @param startVTS the timestamp of the latest transaction to be included in the response.
     */
    public GetResponse callReadCore(String canonicRowId, ColumnFilter cf,
                                    Map<String, Long> startVTS) throws SystemError {
        try {
            TransactionsCore.Client client = getClient();
            try {
                return client.readCore(canonicRowId, cf, startVTS);
            } finally {
                returnClient(client);
            }
        } catch(InterruptedException e) {
            // An interrupt while waiting for a client is logged and reported to the caller as a
            // server stop.
            log.error("Thread interrupted!" , e);
            throw new SystemError("The server has been stopped unexpectedly!");
        } catch (Exception e) {
            // Any other failure becomes a SystemError carrying only the original message.
            throw new SystemError(e.getMessage());
        }
    }

    /**
     * Returns the configured request processor associated with this dispatch implementation.
     */
    @Override
    public TProcessor getProcessor() {
        return requestProcessor;
    }

    /**
     * Calls the local commit function of the provided local transaction.
     * Note: this function can only be invoked on a local transaction.
     */
    @Override
    public boolean callLocalCommit(Transaction tx)
            throws SystemError {
        // The transaction must carry at least one update; this is checked only when assertions are
        // enabled.
        assert tx != null && tx.getUpdatesSize() > 0;
        try {
            return transactionsEdgeHandler.localCommit(tx);
        } catch (Exception e) {
            throw new SystemError(e.getMessage());
        }
    }

    /**
     * Calls the non-local commit function of the provided non-local transaction.
     * Note: this function can only be invoked on a non-local transaction.
     */
    @Override
    public boolean callNonLocalCommit(Transaction tx)
            throws SystemError {
        assert tx != null && tx.getUpdatesSize() > 0;
        try {
            // Preparing locally.
            Set<String> localWriteset = state.getLocalWriteset(tx);
            // If nothing is written locally, preparation is skipped. If local preparation fails,
            // false is returned without contacting the core.
            if (!localWriteset.isEmpty() &&
                    !transactionsEdgeHandler.prepare(tx.getTxId(), localWriteset, tx.getStartVTS()))
                return false;

            // Calling non-local commit at the core!
            TransactionsCore.Client client = getClient();
            // The core's answer decides the outcome once the local part has been prepared.
            try {
                return client.nonLocalCommit(tx);
            } finally {
                returnClient(client);
            }
        } catch(InterruptedException e) {
            log.error("Thread interrupted!" , e);
            throw new SystemError("The server has been stopped unexpectedly!");
        } catch (Exception e) {
            throw new SystemError(e.getMessage());
        }
    }

    /**
     * Does nothing; updates are not eagerly propagated to the core.
     */
    @Override
    public void callPropagate(Transaction tx) {
    }

    /**
     * Registers this edge server with the core server.
     */
    public boolean registerWithCore() {
        try {
            // A separate admin client is opened for each registration rather than taken from the
            // pool.
            EdgeAdministration.Client client = ThriftUtils.getEdgeAdministrationClient(configuration,
                    configuration.coreAddress, configuration.corePort);
            client.registerEdge(configuration.serverName, configuration.localAddress, configuration.localPort);
            client.getInputProtocol().getTransport().close();
            return true;
        } catch (Exception e) {
            log.error("Couldn't register the edge with the core!", e);
            // Failure is reported as false instead of an exception, leaving the caller to decide
            // whether to retry.
            return false;
        }
    }
}
