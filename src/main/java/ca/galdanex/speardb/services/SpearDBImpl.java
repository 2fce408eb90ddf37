/*
 * Serves the client-facing SpearDB API on top of transactions held in EdgeState. get, put and
 * remove buffer or read updates kept inside a Transaction per canonical row id, reads merge stored
 * or core data with the transaction's own pending updates, and commitTx picks a local or non-local
 * commit through the dispatch before dropping the transaction. Every per-transaction call locks
 * the Transaction object and looks it up again inside the lock. The transactionless variants wrap
 * one operation in a private transaction, and the write variants retry until the commit succeeds.
 */
package ca.galdanex.speardb.services;

import ca.galdanex.speardb.communication.DispatchInterface;
import ca.galdanex.speardb.communication.EdgeDispatch;
import ca.galdanex.speardb.server.EdgeState;
import ca.galdanex.speardb.storage.StorageInterface;
import ca.galdanex.speardb.thrift.SpearDB;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;
import ca.galdanex.speardb.thrift.types.GetResponse;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.thrift.types.SystemError;
import ca.galdanex.speardb.types.LocalRowState;
import ca.galdanex.speardb.utils.TransactionOperations;
import ca.galdanex.speardb.utils.UpdateOperations;
import ca.galdanex.speardb.utils.Validator;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpearDBImpl implements SpearDB.Iface {

	private static final Logger log = LoggerFactory.getLogger(SpearDBImpl.class);
	private final EdgeState state;
	private final DispatchInterface dispatch;
	private final StorageInterface storage;

	public SpearDBImpl(EdgeState state, StorageInterface storage,
			DispatchInterface dispatch) {
		this.state = state;
		this.storage = storage;
		this.dispatch = dispatch;
	}

	@Override
	public long startTx() throws SystemError {
		try {
			// Any failure while creating the transaction is reported as a SystemError carrying the
			// original message.
			return state.addNewTransaction();
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public GetResponse get(long txId, String table, String rowId, ColumnFilter cf)
			throws SystemError, InvalidParameter {
		try {
			String canonicRowId = Validator.validateAndGetCanonicRowId(table,
					rowId);
			Validator.validateColumnFilter(cf);

			Transaction tx = state.getTransaction(txId);
			synchronized (tx) {
				// Hold the tx lock for the entire duration of the get; the
				// transaction is looked up again to make sure it still exists

				state.getTransaction(txId);
				LocalRowState localRowState = state.getLocalRowState(canonicRowId);
				Map<String, String> result = null;
				// Rows not stored here, or stored only in part, are read from the core; otherwise
				// local storage answers at the same start VTS.
				if (localRowState == null || localRowState.partiallyReplicated) {
					if (dispatch instanceof EdgeDispatch) {
						// Non-local rows are read from the core at the
						// transaction's start VTS
						result = ((EdgeDispatch) dispatch).callReadCore(
								canonicRowId, cf, tx.getStartVTS()).getCells();
					}
				} else {
					result = storage.read(canonicRowId, cf, tx.getStartVTS());
				}

				// Apply local updates in the transaction to the results
				for (Update u : TransactionOperations.getUpdates(tx,
						canonicRowId, false)) {
					// Updates are applied in list order, each over the previous result, so later
					// puts and deletes in the transaction win.
					result = UpdateOperations.applyUpdate(result, u, cf);
				}

				return new GetResponse().setCells(result);
			}
		} catch (InvalidParameter | SystemError te) {
			throw te;
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public GetResponse transactionlessGet(String table, String rowId,
			ColumnFilter cf) throws SystemError, InvalidParameter {
		long txId = startTx();
		try {
			return get(txId, table, rowId, cf);
		} finally {
			// A read has nothing to commit, so the temporary transaction is always aborted,
			// including when get throws.
			abortTx(txId);
		}
	}

	@Override
	public void put(long txId, String table, String rowId,
			Map<String, String> cells) throws SystemError, InvalidParameter {
		try {
			String canonicRowId = Validator.validateAndGetCanonicRowId(table,
					rowId);
			Validator.validateCells(cells);

			Transaction tx = state.getTransaction(txId);
			synchronized (tx) {
				state.getTransaction(txId);
				List<Update> updates = TransactionOperations.getUpdates(tx,
						canonicRowId, true);
				// The put is only buffered in the transaction; storage is untouched until commit.
				UpdateOperations.addPut(updates, cells);
			}
		} catch (InvalidParameter invalidParameter) {
			throw invalidParameter;
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public void transactionlessPut(String table, String rowId,
			Map<String, String> cells) throws SystemError, InvalidParameter {
		boolean committed = false;
		// A false commit starts the whole put over in a fresh transaction; an exception thrown by
		// commitTx ends the loop without a retry.
		while (!committed) {
			long txId = startTx();
			try {
				put(txId, table, rowId, cells);
			} catch (InvalidParameter | SystemError e) {
				// A put that fails validation or errors is aborted here and not retried; commitTx
				// removes the transaction itself, so no abort follows it.
				abortTx(txId);
				throw e;
			}
			committed = commitTx(txId);
		}
	}

	@Override
	public void remove(long txId, String table, String rowId, ColumnFilter cf)
			throws SystemError, InvalidParameter {
		try {
			String canonicRowId = Validator.validateAndGetCanonicRowId(table,
					rowId);
			Validator.validateColumnFilter(cf);

			Transaction tx = state.getTransaction(txId);
			synchronized (tx) {
				state.getTransaction(txId);
				// A NONE remove changes nothing, so it registers no update list for its row
				List<Update> updates = TransactionOperations.getUpdates(tx,
						canonicRowId, cf.getType() != ColumnFilterType.NONE);
				UpdateOperations.addDelete(updates, cf);
			}
		} catch (InvalidParameter invalidParameter) {
			throw invalidParameter;
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public void transactionlessRemove(String table, String rowId, ColumnFilter cf)
			throws SystemError, InvalidParameter {
		boolean committed = false;
		while (!committed) {
			long txId = startTx();
			try {
				remove(txId, table, rowId, cf);
			} catch (InvalidParameter | SystemError e) {
				abortTx(txId);
				throw e;
			}
			// Same retry rule as transactionlessPut: loop until commitTx returns true.
			committed = commitTx(txId);
		}
	}

	@Override
	public void abortTx(long txId) throws SystemError, InvalidParameter {
		try {
			Transaction tx = state.getTransaction(txId);
			synchronized (tx) {
				state.getTransaction(txId);
				// Buffered updates were never written to storage, so removing the transaction is
				// the whole abort.
				state.removeTransaction(txId);
			}
		} catch (InvalidParameter invalidParameter) {
			throw invalidParameter;
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public boolean commitTx(long txId) throws SystemError, InvalidParameter {
		try {
			Transaction tx = state.getTransaction(txId);
			synchronized (tx) {
				// Hold the tx lock for the entire duration of the commit
				// protocol

				state.getTransaction(txId);

				boolean result = false;

				try {
					// A transaction with no buffered updates commits trivially without contacting
					// any site.
					if (tx.getUpdatesSize() == 0) {
						// Nothing to commit
						result = true;
					} else if (state.areLocal(tx.getUpdates().keySet())) {
						result = dispatch.callLocalCommit(tx);
					} else {
						result = dispatch.callNonLocalCommit(tx);
					}
				} finally {
					// The transaction is removed whether it committed, failed or threw
					state.removeTransaction(txId);
				}

				return result;
			}
		} catch (InvalidParameter | SystemError e) {
			throw e;
		} catch (Exception e) {
			throw new SystemError(e.getMessage());
		}
	}

	@Override
	public String storedProcedure(String name, String serializedParams)
			throws SystemError, InvalidParameter {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
