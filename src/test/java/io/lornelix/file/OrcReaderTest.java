/*
 * Writes a four-row ORC file with int, string, timestamp and date columns through the ORC writer,
 * then reads it back with OrcReader. It checks the row count, seeking, and the Java type each
 * column comes back as, including a null string.
 */
package io.lornelix.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrcReaderTest {

    @Test
    void readsRowsAsWritablesFromTheSoughtRow(@TempDir java.nio.file.Path dir) throws IOException {
        String file = dir.resolve("t.orc").toString();
        TypeDescription schema = TypeDescription.fromString("struct<id:int,name:string,ts:timestamp,dt:date>");
        try (Writer writer = OrcFile.createWriter(new Path(file), OrcFile.writerOptions(new Configuration()).setSchema(schema))) {
            VectorizedRowBatch batch = schema.createRowBatch();
            for (int i = 0; i < 4; i++) {
                // batch.size counts the rows filled so far, so each pass writes the next slot.
                int row = batch.size++;
                ((LongColumnVector) batch.cols[0]).vector[row] = i;
                ((BytesColumnVector) batch.cols[1]).setVal(row, ("n" + i).getBytes(StandardCharsets.UTF_8));
                ((TimestampColumnVector) batch.cols[2]).set(row, new Timestamp(1000L * i));
                ((LongColumnVector) batch.cols[3]).vector[row] = i;
            }
            // isNull is only honored once noNulls is cleared, and here row 3's name is null.
            batch.cols[1].noNulls = false;
            batch.cols[1].isNull[3] = true;
            writer.addRowBatch(batch);
        }

        try (OrcReader reader = OrcReader.open(file)) {
            assertEquals(4, reader.getLineSize());
            // After seeking to row 2, hasNext moves onto that row and get reads its columns.
            reader.seekToRow(2);
            assertTrue(reader.hasNext());
            // Ints come back as IntWritable, strings as String, timestamps as TimestampWritable
            // and dates as DateWritable.
            assertEquals(new IntWritable(2), reader.get(0));
            assertEquals("n2", reader.get(1));
            assertEquals(2000L, ((TimestampWritable) reader.get(2)).getTimestamp().getTime());
            assertEquals(2, ((DateWritable) reader.get(3)).getDays());
            assertTrue(reader.hasNext());
            // Row 3 has the null name, and no row follows it.
            assertNull(reader.get(1));
            assertFalse(reader.hasNext());
        }
    }
}
