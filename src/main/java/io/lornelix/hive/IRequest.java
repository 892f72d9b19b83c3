package io.lornelix.hive;

import java.util.List;

/**
 * A statement as the SQL front end sees it: schema, rows and error, then cleanup.
 */
public interface IRequest {

    String[][] getSchema();

    String getErrorMessage();

    List<Object[]> getResults(long clientFetch);

    void cleanup();
}
