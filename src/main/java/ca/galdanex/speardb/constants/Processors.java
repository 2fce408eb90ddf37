/*
 * Single-letter string codes for five processor kinds, held as public constants.
 */
package ca.galdanex.speardb.constants;

public class Processors {
  public static final String SPEAR_DB = "S";
  public static final String TRANSACTIONS_CORE = "C";
  public static final String TRANSACTIONS_EDGE = "E";
  public static final String DATA_MOVEMENT = "M";
  public static final String EDGE_ADMINISTRATION = "A";
}
