package io.lornelix.server.operation.add_index;

/**
 * An ADD INDEX phase that ended on an error, a kill or a re-init.
 */
class AddIndexException extends Exception {

    AddIndexException(String message) {
        super(message);
    }
}
