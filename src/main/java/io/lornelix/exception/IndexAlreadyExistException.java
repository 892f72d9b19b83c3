package io.lornelix.exception;

import org.apache.logging.log4j.Level;

/** An index is created under a name that the table already uses: reported as a warning. */
public class IndexAlreadyExistException extends DetailedException {

  private static final long serialVersionUID = 1L;

  public IndexAlreadyExistException(String message) {
    super(message, Level.WARN);
  }
}
