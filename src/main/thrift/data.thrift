// Versions and updates exchanged between sites.
include "types.thrift"

namespace java ca.galdanex.speardb.thrift.communication

typedef map<string, i64> VTS

struct Update {
  1: required bool isDelete,
  2: optional map<string, string> puts,
  3: optional types.ColumnFilter deletes
}

struct HistoryItem {
  1: Update update,
  2: string versionSite,
  3: i64 versionSeqno
}
