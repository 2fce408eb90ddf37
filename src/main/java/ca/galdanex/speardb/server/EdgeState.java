package ca.galdanex.speardb.server;

import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.types.LocalRowState;
import ca.galdanex.speardb.types.VirtualTimeStamp;
import ca.galdanex.speardb.utils.Validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Per-site transaction and row state; CoreState extends it to record which site owns each row.
 */
public class EdgeState {
  public final String siteName;

  // transaction information

  /**
   * Current sequence number used in the transactions
   */
  private final AtomicLong curSeqNo = new AtomicLong(0);

  /**
   * Unique id generator for transactions
   */
  private final AtomicLong uniqueId = new AtomicLong(0);

  /**
   * Committed vts, used when creating transactions
   */
  private final VirtualTimeStamp committedVTS = new VirtualTimeStamp();

  /**
   * Ongoing transactions at an edge site
   */
  private final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();

  // local row states
  protected final Map<String, LocalRowState> localRows = new ConcurrentHashMap<>();

  // local transaction locks
  protected final Map<Long, Set<LocalRowState>> locksbyTxId = new ConcurrentHashMap<>();

  public EdgeState(String siteName) {
    this.siteName = siteName;
  }

  public long addNewTransaction() {
    long txId = uniqueId.incrementAndGet();
    // Ids start at 1. Each transaction snapshots the committed VTS as it stands when the
    // transaction is created.
    transactions.put(txId, new Transaction(txId, this.siteName, committedVTS.cloneToMap()));
    return txId;
  }

  public void removeTransaction(long txId) {
    transactions.remove(txId);
  }

  public Transaction getTransaction(long txId) throws InvalidParameter {
    Transaction result = transactions.get(txId);
    if (result == null) {
      // Also reached for ids already passed to removeTransaction.
      throw new InvalidParameter("Transaction " + txId + " doesn't exist in the system! It may have been aborted!");
    }
    return result;
  }

  public long incrementAndGetCurSeqNo() {
    return curSeqNo.incrementAndGet();
  }

  public void waitAndUpdateCommittedVTS(long seqno, Map<String, Long> minVTS) {
    committedVTS.waitAndUpdate(siteName, seqno, minVTS);
  }

  public void raiseCommittedVTS(String site, long seqno, Map<String, Long> minVTS) {
    committedVTS.raise(site, seqno, minVTS);
  }

  public Map<String, Long> getCommittedVTS() {
    return committedVTS.cloneToMap();
  }

  /**
   * Keeps only updated rows held here as primary copies; replicas and unknown rows are left out.
   */
  public Set<String> getLocalWriteset(Transaction tx) {
    assert Validator.validTransaction(tx);

    return tx.getUpdates().entrySet().stream()
      .filter(update -> {
        LocalRowState localRowState = localRows.get(update.getKey());
        return localRowState != null && localRowState.primaryCopy;
      })
      .map(update -> update.getKey())
      .collect(Collectors.toSet());
  }

  public LocalRowState getLocalRowState(String canonicRowId) {
    assert Validator.validCanonicRowId(canonicRowId);

    return localRows.get(canonicRowId);
  }

  /**
   * Returns null if the row is not registered locally
   */
  protected LocalRowState getLocalRow(String canonicRowId) {
    assert Validator.validCanonicRowId(canonicRowId);

    return localRows.get(canonicRowId);
  }

  /**
   * Checks if all the rows in writeset are local primary copies
   */
  public boolean areLocal(Set<String> writeset) {
    return writeset.stream().allMatch(canonicRowId -> {
      LocalRowState localRowState = getLocalRowState(canonicRowId);
      return localRowState != null && localRowState.primaryCopy;
    });
  }

  /**
   * Checks if all the rows are local and unlocked. With tryLock the rows are locked one by one,
   * returning false at the first row that can't be locked; locks already taken stay
   * registered for the transaction until releaseLocks.
   */
  public boolean areLocalAndUnlocked(long txId, Set<String> writeset, boolean tryLock) {
    // A transaction may not tryLock again while it still holds an entry in locksbyTxId;
    // releaseLocks must run first.
    assert !writeset.isEmpty()
      && !writeset.contains(null)
      && (!locksbyTxId.containsKey(txId) || !tryLock);

    if (tryLock) {
      Set<LocalRowState> locksIndex = locksbyTxId.get(txId);
      if (locksIndex == null) {
        Set<LocalRowState> add = new HashSet<>();
        locksIndex = locksbyTxId.putIfAbsent(txId, add);
        if (locksIndex == null) {
          locksIndex = add;
        }
      }

      for (String canonicRowId : writeset) {
        LocalRowState localRowState = getLocalRow(canonicRowId);
        // getLocalRow is overridden in CoreState to register unknown rows, so on a core site this
        // check can create rows.
        if (localRowState == null || !localRowState.tryLock()) {
          return false;
        }
        locksIndex.add(localRowState);
      }
      return true;
    } else {
      // This path takes no locks, so the answer may be stale by the time the caller acts on it.
      return writeset.stream().allMatch(canonicRowId -> {
        LocalRowState localRowState = getLocalRow(canonicRowId);
        return localRowState != null && !localRowState.isLocked();
      });
    }
  }

  public void releaseLocks(long txId) {
    // Does nothing for a transaction holding no locks. Removing the entry lets the same txId
    // tryLock again.
    Set<LocalRowState> rows = locksbyTxId.get(txId);
    if (rows != null) {
      rows.forEach(r -> r.unlock());
      locksbyTxId.remove(txId);
    }
  }
}
