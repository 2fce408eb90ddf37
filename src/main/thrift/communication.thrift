// Services that sites call on each other.
include "types.thrift"
include "data.thrift"
include "transaction.thrift"

namespace java ca.galdanex.speardb.thrift.communication

service TransactionsEdge {
  bool localCommit(1: transaction.Transaction tx) throws (1: types.SystemError se),
  bool prepare(1: i64 txId, 2: set<string> localWs, 3: data.VTS vts) throws (1: types.SystemError se),
  void abort(1: i64 txId) throws (1: types.SystemError se),
  void propagate(1: transaction.Transaction tx, 2: string commitSite) throws (1: types.SystemError se)
}

service TransactionsCore extends TransactionsEdge {
  types.GetResponse readCore(1: string canonicRowId, 2: types.ColumnFilter cf, 3: data.VTS vts)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  bool nonLocalCommit(1: transaction.Transaction tx) throws (1: types.SystemError se),
  string storedProcedure(1: string name, 2: string serializedParams, 3: transaction.Transaction tx)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip)
}

service DataMovement {
  i64 installSecondaryCopyBegin(1: string row_id),
  void installSecondaryCopyEnd(1: string row_id, 2: list<data.HistoryItem> ops),
  void removeSecondaryCopy(1: string row_id),
  void takeOwnership(1: string row_id, 2: i64 uid),
  void giveOwnership(1: string row_id)
}

service EdgeAdministration {
  void registerEdge(1: string edge_name, 2: string address, 3: i32 port) throws (1: types.SystemError se),
  string ping()
}
