package io.lornelix.exception;

import java.io.IOException;

/** Failure of a stream whose first failure has already been reported; wraps that failure. */
public class AlreadyReportedException extends IOException {

  private static final long serialVersionUID = 1L;

  public AlreadyReportedException(IOException cause) {
    super(cause.getMessage(), cause);
  }
}
