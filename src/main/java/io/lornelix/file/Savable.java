package io.lornelix.file;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object implementing this interface can write itself to a data output stream.
 */
public interface Savable {

    /**
     * Saves this object to an output stream.
     *
     * @param out the output stream to write the object to.
     * @throws IOException if an error occurs.
     */
    void save(DataOutputStream out) throws IOException;

}
