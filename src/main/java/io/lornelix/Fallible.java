package io.lornelix;

import io.lornelix.validation.FailureReason;

/**
 * Something that can be left in error, with the reason why.
 */
public interface Fallible {

    void setFailureReason(FailureReason reason);

    boolean hasFailureReason();

    FailureReason getFailureReason();
}
