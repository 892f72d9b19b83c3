package io.lornelix.exception;

import java.io.IOException;

/** An index, or the load that feeds it, went past its size limit. */
public class IndexTooBigException extends IOException {

  private static final long serialVersionUID = 1L;

  public IndexTooBigException(String message) {
    super(message);
  }
}
