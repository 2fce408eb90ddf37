/*
 * Implements the Thrift DataMovement service for row copies and row ownership; every handler here
 * returns without acting, and installSecondaryCopyBegin always returns 0.
 */
package ca.galdanex.speardb.services;

import ca.galdanex.speardb.thrift.communication.DataMovement;
import ca.galdanex.speardb.thrift.communication.HistoryItem;

import java.util.List;

import org.apache.thrift.TException;

public class DataMovementImpl implements DataMovement.Iface
{
	public DataMovementImpl()
	{
	}
	
	@Override
	public long installSecondaryCopyBegin(String row_id) throws TException
	{
		return 0;
	}

	@Override
	public void installSecondaryCopyEnd(String row_id, List<HistoryItem> ops) throws TException
	{
	}

	@Override
	public void removeSecondaryCopy(String row_id) throws TException
	{
	}
	
	@Override
	public void takeOwnership(String row_id, long uid) throws TException
	{
	}

	@Override
	public void giveOwnership(String row_id) throws TException
	{
	}
}
