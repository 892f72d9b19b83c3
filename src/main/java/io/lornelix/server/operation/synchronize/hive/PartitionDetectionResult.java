package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.file.PartFile;

import java.util.List;

/**
 * The files of a Hive table sorted against what the table holds: new, changed since loaded, and
 * unchanged.
 */
class PartitionDetectionResult {

    private final List<PartFile> newPartitions;
    private final List<PartFile> changedPartitions;
    private final List<PartFile> unchangedPartitions;

    PartitionDetectionResult(List<PartFile> newPartitions, List<PartFile> changedPartitions, List<PartFile> unchangedPartitions) {
        this.newPartitions = newPartitions;
        this.changedPartitions = changedPartitions;
        this.unchangedPartitions = unchangedPartitions;
    }

    List<PartFile> newPartitions() {
        return newPartitions;
    }

    List<PartFile> changedPartitions() {
        return changedPartitions;
    }

    List<PartFile> unchangedPartitions() {
        return unchangedPartitions;
    }
}
