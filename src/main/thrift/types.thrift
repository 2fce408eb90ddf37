// Types shared by the application API and the site-to-site services.
namespace java ca.galdanex.speardb.thrift.types

enum ColumnFilterType {
  ALL,
  ROW,
  NONE,
  CUSTOM
}

struct RangeFilter {
  1: optional string prefix,
  2: optional string min,
  3: optional string max
}

struct ColumnFilter {
  1: required ColumnFilterType type,
  2: optional set<string> individualColumns,
  3: optional list<RangeFilter> rangeFilters
}

// cells stays null when the row is absent.
struct GetResponse {
  1: map<string, string> cells
}

exception InvalidParameter {
  1: string message
}

exception SystemError {
  1: string message
}
