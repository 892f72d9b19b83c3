package io.lornelix.file;

import java.io.IOException;

/**
 * A failure while writing or reading a file of a cloud storage.
 */
public class CloudStorageException extends IOException {

    public CloudStorageException(String message) {
        super(message);
    }

    public CloudStorageException(Throwable cause) {
        super(cause);
    }
}
