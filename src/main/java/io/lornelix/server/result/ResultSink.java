package io.lornelix.server.result;

import java.io.IOException;

/**
 * Takes the rows of a result, one at a time.
 */
public interface ResultSink {

    void acceptResult(Object[] line) throws IOException;
}
