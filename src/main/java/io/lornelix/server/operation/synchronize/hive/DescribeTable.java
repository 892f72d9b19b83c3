/*
 * Immutable holder of a table's storage details: location, input format name, field delimiter,
 * serialization format, and partition and storage flags. The constructor sets each value once and
 * plain getters return it, with nothing validated or derived.
 */
package io.lornelix.server.operation.synchronize.hive;

class DescribeTable {
    private final String location;
    private final String inputFormat;
    private final String delimiter;
    private final String serializationFormat;
    private final boolean isPartition;
    private final boolean isStorage;

    /**
     * The constructor is package-private, so only classes in this package can build instances, and
     * every argument, including a null string, is stored as given.
     */
    DescribeTable(String location, String inputFormat, String delimiter, String serializationFormat, boolean isPartition,
            boolean isStorage) {
        super();
        this.location = location;
        this.inputFormat = inputFormat;
        this.delimiter = delimiter;
        this.serializationFormat = serializationFormat;
        this.isPartition = isPartition;
        this.isStorage = isStorage;
    }

    public String location() {
        return location;
    }

    public String inputFormat() {
        return inputFormat;
    }

    public String delimiter() {
        return delimiter;
    }

    public String serializationFormat() {
        return serializationFormat;
    }

    public boolean isPartition() {
        return isPartition;
    }

    public boolean isStorage() {
        return isStorage;
    }

}
