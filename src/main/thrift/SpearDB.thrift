// The application API.
include "types.thrift"

namespace java ca.galdanex.speardb.thrift

service SpearDB {
  i64 startTx() throws (1: types.SystemError se),
  types.GetResponse get(1: i64 txId, 2: string table, 3: string rowId, 4: types.ColumnFilter cf)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  types.GetResponse transactionlessGet(1: string table, 2: string rowId, 3: types.ColumnFilter cf)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  void put(1: i64 txId, 2: string table, 3: string rowId, 4: map<string, string> cells)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  void transactionlessPut(1: string table, 2: string rowId, 3: map<string, string> cells)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  void remove(1: i64 txId, 2: string table, 3: string rowId, 4: types.ColumnFilter cf)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  void transactionlessRemove(1: string table, 2: string rowId, 3: types.ColumnFilter cf)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  void abortTx(1: i64 txId) throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  bool commitTx(1: i64 txId) throws (1: types.SystemError se, 2: types.InvalidParameter ip),
  string storedProcedure(1: string name, 2: string serializedParams)
      throws (1: types.SystemError se, 2: types.InvalidParameter ip)
}
