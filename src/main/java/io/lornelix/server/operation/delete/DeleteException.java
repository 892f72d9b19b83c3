package io.lornelix.server.operation.delete;

/**
 * A delete that stopped on an error, a kill or a re-init.
 */
class DeleteException extends Exception {

    DeleteException(String message) {
        super(message);
    }
}
