package io.lornelix;

/**
 * Whether a query may be killed by a user.
 */
public enum KillQueryStatus {
    OK,
    NOT_KILLABLE,
    NOT_ALLOWED,
    ALREADY_KILLED
}
