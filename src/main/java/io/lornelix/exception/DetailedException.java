package io.lornelix.exception;

import com.foundationdb.sql.StandardException;

import org.apache.logging.log4j.Level;

/**
 * SQL exception that tells at which level the failure is reported to the client.
 */
public class DetailedException extends StandardException {

  private static final long serialVersionUID = 1L;

  private final Level level;

  public DetailedException(String message, Level level) {
    super(message);
    this.level = level;
  }

  public Level getLevel() {
    return level;
  }
}
