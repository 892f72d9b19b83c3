/*
 * Records what a query did against an external JDBC source: table name, dialect, overall duration,
 * rows fetched, execution duration and an optional error. It has two formats: tab-separated
 * columns read by the static load and written by save(PrintWriter), and a binary form read from a
 * DataInputStream. The column reader accepts rows that lack the later numeric columns by retrying
 * the same column as the next field.
 */
package io.lornelix.server.events;

import io.lornelix.file.IO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class QueryExternalInformation implements Serializable {

    private String jdbcTableName;
    private String dialect;
    private long duration;
    private long nbRowsFetched;
    private long queryExecutionDuration;
    private String error;

    public QueryExternalInformation() {
    }

    public QueryExternalInformation( String jdbcTableName ) {
        this.jdbcTableName = jdbcTableName;
    }

    public QueryExternalInformation( String jdbcTableName, String dialect, long duration, long nbRowsFetched, long queryExecutionDuration, String error ) {
        this.jdbcTableName = jdbcTableName;
        this.dialect = dialect;
        this.duration = duration;
        this.nbRowsFetched = nbRowsFetched;
        this.queryExecutionDuration = queryExecutionDuration;
        this.error = error;
    }

    public String getJdbcTableName() {
        return jdbcTableName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration( long duration ) {
        this.duration = duration;
    }

    public long getNbRowsFetched() {
        return nbRowsFetched;
    }

    public void setNbRowsFetched( long nbRowsFetched ) {
        this.nbRowsFetched = nbRowsFetched;
    }

    public String getError() {
        return error;
    }

    public void setError( String error ) {
        this.error = error;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect( String dialect ) {
        this.dialect = dialect;
    }

    public long getQueryExecutionDuration() {
        return queryExecutionDuration;
    }

    public void setQueryExecutionDuration( long queryExecutionDuration ) {
        this.queryExecutionDuration = queryExecutionDuration;
    }

    /**
     * Returns the index after the last consumed column so the caller can continue parsing; the
     * first three columns are required. E.g. ["t","d","5","abc"]: both optional numbers fail to
     * parse, start drops back to 3 each time, error becomes "abc" and 4 is returned.
     */
    static int load( String[] col, int start, QueryExternalInformation info ) {
        info.jdbcTableName = col[start++];
        info.dialect = col[start++];
        info.duration = Long.parseLong( col[start++] );
        if ( start < col.length ) {
            try {
                info.nbRowsFetched = Long.parseLong( col[start++] );
            }
            catch ( NumberFormatException e ) {
                start--; // column absent: reread this field as the next one
            }
        }
        if ( start < col.length ) {
            try {
                info.queryExecutionDuration = Long.parseLong( col[start++] );
            }
            catch ( NumberFormatException e ) {
                start--; // column absent: reread this field as the next one
            }
        }
        if ( start < col.length ) {
            info.error = col[start++];
            if ( info.error.isEmpty() )
                info.error = null; // an empty column means no error
        }
        return start;
    }

    /**
     * Writes six fields in the order the column loader reads them; a null dialect or error is
     * written as an empty string, and the error is passed through IO.noTab, so an absent error
     * reads back as null.
     */
    void save( PrintWriter out ) throws IOException {
        IO.save( out, jdbcTableName );
        IO.save( out, dialect != null ? dialect : "" );
        IO.save( out, duration );
        IO.save( out, nbRowsFetched );
        IO.save( out, queryExecutionDuration );
        IO.save( out, error != null ? IO.noTab( error ) : "" );
    }

    /**
     * Reads three strings and three longs in a fixed order and returns this so the call can be
     * chained.
     */
    public QueryExternalInformation load( DataInputStream in ) throws IOException {
        jdbcTableName = IO.loadString( in );
        dialect = IO.loadString( in );
        duration = in.readLong();
        nbRowsFetched = in.readLong();
        queryExecutionDuration = in.readLong();
        error = IO.loadString( in );
        return this;
    }
}
