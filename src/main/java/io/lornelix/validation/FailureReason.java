/*
 * Each constant holds a lower-case clause returned by getMessage, ready to be placed inside a
 * longer error message. Code compares the constant itself, not its text.
 */
package io.lornelix.validation;

/** Why a table, an index or a view is in error. */
public enum FailureReason {
    CORRUPTED_FIELDS("some fields of the index are both dimensions and values"),
    INDEX_LOADING_FAILURE("the index could not be loaded"),
    DICTIONARIES_LOADING_FAILURE("the dictionaries could not be loaded"),
    MERGE_DICTIONARIES("the dictionaries of the index could not be merged"),
    VIEW_TABLE_NOT_LOADED("a table of the view is not loaded");

    private final String message;

    FailureReason(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
