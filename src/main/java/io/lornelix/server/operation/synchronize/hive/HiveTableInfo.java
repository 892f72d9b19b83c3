/*
 * Holds a source table's partitions (each partition string mapped to its set of location strings),
 * its input format name, its delimiter and its serialization format. HiveSynchronization picks
 * ORC, Parquet or text from inputFormat, and takes the text separator from delimiter, or else from
 * serializationFormat.
 */
package io.lornelix.server.operation.synchronize.hive;

import java.util.Map;
import java.util.Set;

public class HiveTableInfo {
    private final Map<String, Set<String>> partitions;
    private final String inputFormat;
    private final String delimiter;
    private final String serializationFormat;

    public HiveTableInfo(Map<String, Set<String>> partitions, String inputFormat, String delimiter, String serializationFormat) {
        super();
        this.partitions = partitions;
        this.inputFormat = inputFormat;
        this.delimiter = delimiter;
        this.serializationFormat = serializationFormat;
    }

    /**
     * The getters are package-private even though the constructor is public.
     */
    Map<String, Set<String>> partitions() {
        return partitions;
    }

    String inputFormat() {
        return inputFormat;
    }

    String delimiter() {
        return delimiter;
    }

    String serializationFormat() {
        return serializationFormat;
    }

}
