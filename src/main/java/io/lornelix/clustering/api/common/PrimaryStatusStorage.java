package io.lornelix.clustering.api.common;

public interface PrimaryStatusStorage {

    void updatePrimaryStatus(PrimaryStatus primaryStatus);

    /**
     * @return last status, either successful or not
     */
    PrimaryStatus lastPrimaryStatus();

    /**
     * LastSuccessfulStatusStrategy measures the primary's age from this status's time.
     */
    PrimaryStatus lastSuccessfulPrimaryStatus();
}
