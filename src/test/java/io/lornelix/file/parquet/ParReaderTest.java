package io.lornelix.file.parquet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.Field;

import java.io.IOException;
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
import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

class ParReaderTest {

    private static Field field(String name, Field.Type type) {
        Field field = new Field();
        field.setName(name);
        field.type = type;
        return field;
    }

    @Test
    void readsEveryFileOfADirectoryIntoTheColumnsByName(@TempDir Path dir) throws IOException {
        MessageType schema = MessageTypeParser.parseMessageType(
                "message t { required int32 id; required binary name (UTF8); required int64 other; }");
        Configuration conf = new Configuration();
        GroupWriteSupport.setSchema(schema, conf);
        SimpleGroupFactory groups = new SimpleGroupFactory(schema);
        for (int file = 0; file < 2; file++) {
            org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dir.toUri().toString() + "part-" + file + ".parquet");
            try (ParquetWriter<Group> writer = new ParquetWriter<>(path, conf, new GroupWriteSupport())) {
                writer.write(groups.newGroup().append("id", file).append("name", "n" + file).append("other", 7L));
            }
        }

        Field[] columns = {field("name", Field.Type.STRING), field("id", Field.Type.INT)};
        List<Object[]> rows = new ArrayList<>();
        try (ParReader reader = ParReader.openAll(dir.toString(), "t", columns)) {
            for (Object[] row = reader.read(); row != null; row = reader.read()) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> (Integer) row[1]));
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] {"n0", 0, null}, rows.get(0));
        assertArrayEquals(new Object[] {"n1", 1, null}, rows.get(1));
    }
}
