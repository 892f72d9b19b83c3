/*
 * Writes small Parquet files with the example Group API and reads them with ParReader.openAll,
 * which takes a directory, a table name and the wanted columns as Fields. One test checks that an
 * INT96 timestamp comes back as text. The other checks that every file in the directory is read
 * and that values are matched to columns by name, not by their position in the file.
 */
package io.lornelix.file.parquet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.Field;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parquet.example.data.Group;
import parquet.example.data.simple.SimpleGroupFactory;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.example.GroupWriteSupport;
import parquet.io.api.Binary;
import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

class ParReaderTest {

    /**
     * Builds a column with just a name and a type.
     */
    private static Field field(String name, Field.Type type) {
        Field field = new Field();
        field.setName(name);
        field.type = type;
        return field;
    }

    @Test
    void readsAnInt96TimestampAsStored(@TempDir Path dir) throws IOException {
        MessageType schema = MessageTypeParser.parseMessageType("message t { required int96 ts; }");
        Configuration conf = new Configuration();
        // GroupWriteSupport reads the schema from the configuration, so it is set before the
        // writer is created.
        GroupWriteSupport.setSchema(schema, conf);
        // 2020-01-02 03:04:05: nanos of the day, then the Julian day, both low byte first.
        ByteBuffer int96 = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(11045_000_000_000L).putInt(2458851);
        org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dir.toUri().toString() + "part-0.parquet");
        try (ParquetWriter<Group> writer = new ParquetWriter<>(path, conf, new GroupWriteSupport())) {
            writer.write(new SimpleGroupFactory(schema).newGroup().append("ts", Binary.fromByteArray(int96.array())));
        }

        try (ParReader reader = ParReader.openAll(dir.toString(), "t", new Field[] {field("ts", Field.Type.TIMESTAMP)})) {
            // The timestamp comes back as a formatted string without fractional seconds.
            assertArrayEquals(new Object[] {"2020-01-02 03:04:05"}, reader.read());
        }
    }

    @Test
    void readsEveryFileOfADirectoryIntoTheColumnsByName(@TempDir Path dir) throws IOException {
        MessageType schema = MessageTypeParser.parseMessageType(
                "message t { required int32 id; required binary name (UTF8); required int64 other; }");
        Configuration conf = new Configuration();
        GroupWriteSupport.setSchema(schema, conf);
        SimpleGroupFactory groups = new SimpleGroupFactory(schema);
        // Two files with one row each go into the same directory.
        for (int file = 0; file < 2; file++) {
            org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dir.toUri().toString() + "part-" + file + ".parquet");
            try (ParquetWriter<Group> writer = new ParquetWriter<>(path, conf, new GroupWriteSupport())) {
                writer.write(groups.newGroup().append("id", file).append("name", "n" + file).append("other", 7L));
            }
        }

        // The wanted columns are in a different order from the file schema, and they leave out
        // other.
        Field[] columns = {field("name", Field.Type.STRING), field("id", Field.Type.INT)};
        List<Object[]> rows = new ArrayList<>();
        try (ParReader reader = ParReader.openAll(dir.toString(), "t", columns)) {
            for (Object[] row = reader.read(); row != null; row = reader.read()) {
                rows.add(row);
            }
        }
        // The checks do not depend on the order the files are read in, because rows are sorted by
        // id first.
        rows.sort(Comparator.comparing(row -> (Integer) row[1]));
        assertEquals(2, rows.size());
        // Each row follows the requested column order and ends with a trailing null entry.
        assertArrayEquals(new Object[] {"n0", 0, null}, rows.get(0));
        assertArrayEquals(new Object[] {"n1", 1, null}, rows.get(1));
    }
}
