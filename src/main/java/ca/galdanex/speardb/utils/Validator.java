/*
 * Validates table names, row ids, column and range filters, cell maps, updates, history items and
 * transactions for the database, and builds canonic row ids of the form table~rowId. Most checks
 * come in pairs: a validate method throws InvalidParameter with a message for the first broken
 * rule, and a valid predicate returns the same verdict as a boolean. Each throwing method ends by
 * asserting its predicate, so with assertions enabled the two are checked against each other. The
 * transaction predicates compose the smaller ones: transaction, then per-row update lists, then
 * each update's cells or delete filter.
 */
package ca.galdanex.speardb.utils;

import ca.galdanex.speardb.thrift.communication.HistoryItem;
import ca.galdanex.speardb.thrift.communication.Transaction;
import ca.galdanex.speardb.thrift.communication.Update;
import ca.galdanex.speardb.thrift.types.ColumnFilter;
import ca.galdanex.speardb.thrift.types.ColumnFilterType;
import ca.galdanex.speardb.thrift.types.InvalidParameter;
import ca.galdanex.speardb.thrift.types.RangeFilter;

import java.util.List;
import java.util.Map;

public class Validator {
  /**
   * The first character must be an ASCII letter or underscore, so "_t1" passes and "1t" fails; "~"
   * is never allowed, so the separator cannot occur inside a table name.
   */
  private static final String TABLE_NAME_REGEX = "^[a-zA-Z_][a-zA-Z0-9_]*$";
  private static final String CANONIC_ROW_SEPARATOR = "~";

  public static String validateAndGetCanonicRowId(String table, String rowId)
      throws InvalidParameter {
    if (table == null) {
      throw new InvalidParameter("Table can't be null!");
    }
    if (table.isEmpty()) {
      throw new InvalidParameter("Table can't be empty!");
    }
    if (!table.matches(TABLE_NAME_REGEX)) {
      throw new InvalidParameter("Table name must start with an ASCII letter "
          + "or _ and may only contain ASCII letters, digits or underscores");
    }

    if (rowId == null) {
      throw new InvalidParameter("RowId can't be null!");
    }
    if (rowId.isEmpty()) {
      throw new InvalidParameter("RowId can't be empty!");
    }

    assert (validCanonicRowId(table + CANONIC_ROW_SEPARATOR + rowId));
    // For table "users" and rowId "a~b" the result is "users~a~b"; the row id itself may contain
    // the separator.
    return table + CANONIC_ROW_SEPARATOR + rowId;
  }

  public static boolean validCanonicRowId(String canonicRowId) {
    if (canonicRowId == null || canonicRowId.isEmpty()) {
      return false;
    }

    // Splits at the first "~" only, so "users~a~b" yields table "users" and rowId "a~b", matching
    // what validateAndGetCanonicRowId builds.
    int separator = canonicRowId.indexOf(CANONIC_ROW_SEPARATOR);
    if (separator < 0) {
      return false;
    }

    try {
      String table = canonicRowId.substring(0, separator);
      String rowId = canonicRowId.substring(separator + 1);
      // A leading separator ("~x") gives an empty table and a trailing one ("t~") an empty rowId;
      // both return false.
      return table != null && !table.isEmpty() && table.matches(TABLE_NAME_REGEX)
          && rowId != null && !rowId.isEmpty();
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
  }

  public static void validateColumnFilter(ColumnFilter cf) throws InvalidParameter {
    if (cf == null) {
      throw new InvalidParameter("ColumnFilter can't be null!");
    }
    if (!cf.isSetType()) {
      throw new InvalidParameter("ColumnFilter type can't be null!");
    }

    // Only CUSTOM filters have their contents checked; every other type passes once its type is
    // set, whatever fields it carries.
    if (cf.getType() == ColumnFilterType.CUSTOM) {
      // The sum is zero only when both lists are empty, so a custom filter needs at least one
      // column or one range.
      if (cf.getIndividualColumnsSize() + cf.getRangeFiltersSize() == 0) {
        throw new InvalidParameter("Custom ColumnFilters need to have either "
            + "the 'individualColumns' or 'rangeFilters' fields set!");
      }

      if (cf.getRangeFiltersSize() > 0) {
        for (RangeFilter rf : cf.getRangeFilters()) {
          validateRangeFilter(rf);
        }
      }
    }

    assert (validColumnFilter(cf));
  }

  public static boolean validColumnFilter(ColumnFilter cf) {
    if (cf == null || !cf.isSetType()) {
      return false;
    }

    if (cf.getType() == ColumnFilterType.CUSTOM) {
      if (cf.getIndividualColumnsSize() + cf.getRangeFiltersSize() == 0) {
        return false;
      } else if (cf.getRangeFiltersSize() > 0) {
        return cf.getRangeFilters().stream().allMatch((rf) -> validRangeFilter(rf));
      }
    }

    return true;
  }


  public static void validateRangeFilter(RangeFilter rf) throws InvalidParameter {
    if (rf == null) {
      throw new InvalidParameter("Range filters can't be null!");
    }

    // A range filter is rejected only when prefix, min and max are all unset; any one of them is
    // enough.
    if (!rf.isSetPrefix() && !rf.isSetMin() && !rf.isSetMax()) {
      throw new InvalidParameter("All custom range filters need to have et least one of the "
          + "'prefix', 'min' or 'max' fields set!");
    }

    assert (validRangeFilter(rf));
  }

  public static boolean validRangeFilter(RangeFilter rf) {
    if (rf == null) {
      return false;
    }
    return rf.isSetPrefix() || rf.isSetMin() || rf.isSetMax();
  }

  public static void validateCells(Map<String, String> cells) throws InvalidParameter {
    if (cells == null) {
      throw new InvalidParameter("Cells can't be null!");
    }
    if (cells.isEmpty()) {
      throw new InvalidParameter("Cells need at least one entry!");
    }
    // Null and empty keys are rejected; values are not inspected, so a column may map to null.
    if (cells.containsKey(null)) {
      throw new InvalidParameter("Column names can't be null!");
    }
    if (cells.containsKey("")) {
      throw new InvalidParameter("Column names can't be empty!");
    }

    assert (validCells(cells));
  }

  public static boolean validCells(Map<String, String> cells) {
    return cells != null && !cells.isEmpty()
        && !cells.containsKey(null) && !cells.containsKey("");
  }

  public static boolean validUpdate(Update update) {
    if (update == null || !update.isSetIsDelete()) {
      return false;
    }
    // The isDelete flag picks which payload is checked: deletes for a delete, puts otherwise; the
    // other field is ignored.
    if (update.isIsDelete()) {
      return validColumnFilter(update.getDeletes());
    } else {
      return validCells(update.getPuts());
    }
  }

  public static boolean validHistoryItem(HistoryItem historyItem) {
    // Version seqno must be strictly positive, so zero is rejected along with negatives.
    return historyItem.isSetUpdate() && Validator.validUpdate(historyItem.getUpdate())
        && historyItem.isSetVersionSeqno() && historyItem.getVersionSeqno() > 0
        && historyItem.isSetVersionSite();
  }

  /**
   * Only null is rejected; the map's sites and counters are not examined.
   */
  public static void validateVTS(Map<String, Long> vts) throws InvalidParameter {
    if (vts == null) {
      throw new InvalidParameter("Virtual TimeStamp can't be null!");
    }
  }

  public static boolean validTransactionUpdates(Map<String, List<Update>> updates) {
    // Keys must be canonic row ids, an empty map fails, and each row needs a non-empty list whose
    // every update is valid.
    return updates != null && !updates.isEmpty() && updates.entrySet().stream().allMatch(
        (update) -> {
          if (!Validator.validCanonicRowId(update.getKey())) {
            return false;
          }

          final List<Update> rowUpdates = update.getValue();
          if (rowUpdates == null || rowUpdates.isEmpty()) {
            return false;
          }

          return rowUpdates.stream().allMatch((rowUpdate) -> Validator.validUpdate(rowUpdate));
        });
  }

  public static boolean validTransaction(Transaction tx) {
    return tx != null && tx.isSetTxId() && tx.isSetStartVTS() && tx.isSetStartSite()
        && validTransactionUpdates(tx.getUpdates());
  }
}
