/*
 * Carries the message of a memory limit that a query passed; toString returns the same message, so
 * logging prints it.
 */
package io.lornelix.metric;

/** A memory limit reached by a query. */
public class SizeLimitError {

    private final String errorMessage;

    public SizeLimitError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMesssage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
