// Declares Transaction for the services that take it. This file is never generated:
// thrift/communication/Transaction.java is the project's own copy of it.
include "data.thrift"

namespace java ca.galdanex.speardb.thrift.communication

struct Transaction {
  1: required i64 txId,
  2: required string startSite,
  3: required data.VTS startVTS,
  4: optional map<string, list<data.Update>> updates,
  5: optional i64 seqno
}
