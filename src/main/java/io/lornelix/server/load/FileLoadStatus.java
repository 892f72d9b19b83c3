/*
 * Holds the mutable counters and messages for one load: inserts, errors, warnings and column
 * conversion errors, plus a fatal reason and the latest error and warning text. The loader updates
 * these as rows succeed or fail and copies them into its feedback and finish messages. Plain
 * fields with no synchronization.
 */
package io.lornelix.server.load;

import io.lornelix.KillQueryManager;
import io.lornelix.exception.IndexTooBigException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Status of a file load.
 */
public class FileLoadStatus {
    public enum Reason {
        INDEX_TOO_BIG, TOO_MANY_LOAD_ERROR, LOAD_EXCEPTION, JDBC_SOURCE_DISCONNECTED, EMERGENCY_STOP
    }

    /**
     * Convert a Reason to a KillReason.
     *
     * @param reason the reason to convert
     * @return the KillReason
     */
    public static KillQueryManager.KillReason toKillReason(Reason reason) {
        KillQueryManager.KillReason killReason;
        // Switching on a null reason throws NullPointerException, so callers must pass a set
        // reason.
        switch (reason) {
        case INDEX_TOO_BIG:
            killReason = KillQueryManager.KillReason.INDEX_TOO_BIG;
            break;
        case TOO_MANY_LOAD_ERROR:
            killReason = KillQueryManager.KillReason.TOO_MANY_LOAD_ERROR;
            break;
        // LOAD_EXCEPTION, JDBC_SOURCE_DISCONNECTED and EMERGENCY_STOP all become FATAL_ERROR.
        default:
            killReason = KillQueryManager.KillReason.FATAL_ERROR;
            break;
        }
        return killReason;
    }

    /**
     * Can go down through decInsert and is overwritten by setNbInsert when the row limit is
     * reached.
     */
    private long nbInsert;
    private long nbError;
    private long nbWarning;
    private long nbLoadColumnError;
    /**
     * Null means no fatal condition.
     */
    private Reason fatal;
    /**
     * Only the latest message is kept, because each setError replaces the previous one.
     */
    private String error;
    private String warning;
    private boolean additive;

    public Reason getFatal() {
        return fatal;
    }

    /**
     * Map exception to a fatal reason.
     *
     * @param e the exception
     */
    public void setException(Throwable e) {
        // Other exception types leave fatal unchanged, so an earlier reason survives.
        if (e instanceof IndexTooBigException) {
            fatal = Reason.INDEX_TOO_BIG;
        } else if (e instanceof IOException || e instanceof SQLException) {
            fatal = Reason.LOAD_EXCEPTION;
        }
    }

    public void setFatal(Reason fatal) {
        this.fatal = fatal;
    }

    public long getNbInsert() {
        return nbInsert;
    }

    public void setNbInsert(long nbInsert) {
        this.nbInsert = nbInsert;
    }

    public void incInsert() {
        this.nbInsert++;
    }

    public void decInsert() {
        this.nbInsert--;
    }

    public long getNbError() {
        return nbError;
    }

    public void setNbError(long nbError) {
        this.nbError = nbError;
    }

    public void incError() {
        this.nbError++;
    }

    public long getNbWarning() {
        return nbWarning;
    }

    public void setNbWarning(long nbWarning) {
        this.nbWarning = nbWarning;
    }

    public void incWarning() {
        this.nbWarning++;
    }

    public long getNbLoadColumnError() {
        return nbLoadColumnError;
    }

    public void setNbLoadColumnError(long nbLoadColumnError) {
        this.nbLoadColumnError = nbLoadColumnError;
    }

    public void incLoadColumnError() {
        this.nbLoadColumnError++;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public boolean isAdditive() {
        return additive;
    }

    public void setAdditive(boolean additive) {
        this.additive = additive;
    }
}
