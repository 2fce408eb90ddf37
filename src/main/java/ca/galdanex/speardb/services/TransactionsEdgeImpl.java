/*
 * Serves the commit-side calls an edge site receives: a single-site commit, the prepare and abort
 * steps of a two-phase protocol, and propagation of commits made elsewhere. localCommit and
 * prepare both check, under this object's monitor, that the written rows are local, unlocked and
 * unchanged since the given VTS. localCommit then takes the next sequence number and writes to
 * storage, while prepare holds row locks for txId until abort or its own failure releases them.
 * Because checks and writes share one monitor, two commits can't both pass validation on the same
 * rows.
 */
package ca.galdanex.speardb.services;

import ca.galdanex.speardb.communication.DispatchInterface;
import ca.galdanex.speardb.server.EdgeState;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.TransactionsEdge;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.utils.Validator;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers for the edge transaction APIs (TransactionsEdge)
 */
public class TransactionsEdgeImpl implements TransactionsEdge.Iface
{
	private static final Logger log = LoggerFactory.getLogger(TransactionsEdgeImpl.class);
	protected final EdgeState state;
	protected final DispatchInterface dispatch;
	protected final StorageInterface storage;
	
	public TransactionsEdgeImpl(EdgeState state, StorageInterface storage, DispatchInterface dispatch)
	{
		this.state = state;
		this.storage = storage;
		this.dispatch = dispatch;
	}
	
	@Override
	public boolean localCommit(Transaction tx) throws SystemError
	{
		if (!Validator.validTransaction(tx))
		{
			throw new SystemError("Network corruption when calling localCommit!");
		}
		synchronized(this)
		{
			Set<String> writeset = tx.getUpdates().keySet();
			
			if (!state.areLocalAndUnlocked(tx.txId, writeset, false) 
					|| !storage.unmodified(writeset, tx.getStartVTS()))
			{
				return false;
			}
			
			// The sequence number is taken inside the monitor, so sequence numbers follow the
			// order in which updates reach storage.
			tx.setSeqno(state.incrementAndGetCurSeqNo());
			
			// Apply the updates to storage under the new sequence number
			storage.update(tx.getUpdates(), state.siteName, tx.getSeqno());
		}
		// Outside the monitor, the committed VTS waits for earlier sequence numbers before
		// recording this commit, and only then is the transaction propagated to other sites.
		state.waitAndUpdateCommittedVTS(tx.getSeqno(), tx.getStartVTS());
		dispatch.callPropagate(tx);
		return true;
	}
	
	@Override
	public boolean prepare(long txId, Set<String> localWs, Map<String, Long> vts) throws SystemError
	{
		if (localWs == null || vts == null || localWs.isEmpty())
		{
			throw new SystemError("Network corruption when calling prepare!");
		}
		
		synchronized(this)
		{
			if (state.areLocalAndUnlocked(txId, localWs, true) && storage.unmodified(localWs, vts))
			{
				return true;
			}
			// A failed prepare releases whatever locks it holds for txId, so the caller needn't
			// send an abort for this site.
			state.releaseLocks(txId);
			return false;
		}
	}
	
	/**
	 * Releases the row locks that prepare took for txId.
	 */
	@Override
	public void abort(long txId) throws SystemError
	{
		synchronized(this)
		{
			state.releaseLocks(txId);
		}
	}
	
	/**
	 * Raises the committed VTS to cover a transaction committed at commitSite, without waiting for
	 * the commits in between.
	 */
	@Override
	public void propagate(Transaction tx, String commitSite) throws SystemError
	{
		state.raiseCommittedVTS(commitSite, tx.getSeqno(), tx.getStartVTS());
	}
}
