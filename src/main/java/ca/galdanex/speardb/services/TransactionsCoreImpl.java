/*
 * Extends the edge transaction handlers with calls only a core site serves: versioned reads of a
 * row on behalf of edges, and commits whose write set isn't local to one edge. A non-local commit
 * asks CoreState whether the written rows share a cluster; if they do, the commit is forwarded
 * through the core dispatch to that cluster, otherwise it goes to twoPhaseCommit. The inherited
 * dispatch is cast to CoreDispatch, so this class must be built with a core dispatch.
 */
package ca.galdanex.speardb.services;

import ca.galdanex.speardb.communication.CoreDispatch;
import ca.galdanex.speardb.communication.DispatchInterface;
import ca.galdanex.speardb.server.CoreState;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.TransactionsCore;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.GetResponse;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.utils.Validator;

import java.util.Map;

public class TransactionsCoreImpl extends TransactionsEdgeImpl implements TransactionsCore.Iface
{
	public TransactionsCoreImpl(CoreState state, StorageInterface storage, DispatchInterface dispatch)
	{
		super(state, storage, dispatch);
	}
	
	@Override
	public GetResponse readCore(String canonicRowId, ColumnFilter cf, Map<String, Long> vts)
			throws SystemError, InvalidParameter
	{
		Validator.validCanonicRowId(canonicRowId);
		Validator.validateColumnFilter(cf);
		Validator.validateVTS(vts);

		// The read is done at the VTS the caller supplies, so an edge sees the row as of its
		// transaction's start.
		return new GetResponse().setCells(storage.read(canonicRowId, cf, vts));
	}

	@Override
	public boolean nonLocalCommit(Transaction tx) throws SystemError
	{
		String clusterName;
		
		// A null cluster name means the written rows don't all belong to one cluster.
		if ((clusterName = ((CoreState) state).areClustered(tx.getUpdates().keySet())) == null)
		{
			return twoPhaseCommit(tx);
		}
		else 
		{
			return ((CoreDispatch) dispatch).callLocalCommit(tx, clusterName);
		}
	}

	@Override
	public String storedProcedure(String name, String serializedParams, Transaction tx)
			throws SystemError, InvalidParameter
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean twoPhaseCommit(Transaction tx)
	{
		((CoreState)state).cluster(tx.updates.keySet());
		
		return false;
	}
}
