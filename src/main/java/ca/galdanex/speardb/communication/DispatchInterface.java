package ca.galdanex.speardb.communication;

import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.types.SystemError;

import org.apache.thrift.TProcessor;

/**
 * Contract each site type fulfils: it exposes the Thrift processor it serves and the commit and
 * propagation entry points used by its handlers.
 */
public interface DispatchInterface {

    /**
     * Returns the configured request processor associated with this dispatch implementation.
     */
    TProcessor getProcessor();

    /**
     * Calls the local commit function of local transaction(s) provided.
     */
    boolean callLocalCommit(Transaction tx) throws SystemError;

    /**
     * Calls the non-local commit function of non-local transaction(s) provided.
     */
    boolean callNonLocalCommit(Transaction tx) throws SystemError;

    /**
     * Tries to eagerly propagate these updates to other servers, in a best-effort manner.
     */
    void callPropagate(Transaction tx);
}
