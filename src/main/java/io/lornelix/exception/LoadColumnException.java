package io.lornelix.exception;

/** A value of one column of a loaded row could not be converted. */
public class LoadColumnException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String table;
  private final String field;

  public LoadColumnException(String table, String field, Throwable cause) {
    super("Error loading column " + field + " of table " + table + ": "
        + (cause == null ? "" : cause.getMessage()), cause);
    this.table = table;
    this.field = field;
  }

  public String getTable() {
    return table;
  }

  public String getField() {
    return field;
  }
}
