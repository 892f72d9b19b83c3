package io.lornelix.hive;

/**
 * The master as the SQL front end sees it.
 */
public interface IMaster {

    IRequest createRequest(String sql, String user, String pass, String ip);

    /**
     * Runs the request and waits for it. Returns 0 on success, else an error code.
     */
    int executeRequest(IRequest request);
}
