/*
 * Walks an ORC file row by row on top of the ORC library's batch reader. open builds a reader with
 * the Hadoop configuration from HadoopFile. The constructor takes the schema's top-level columns
 * and one row batch shaped by that schema. hasNext refills the batch whenever the cursor passes
 * its end, and get decodes the cell under the cursor by its column's schema category. seekToRow
 * empties the batch so that the next hasNext reloads from the new position.
 */
package io.lornelix.file;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.orc.TypeDescription;

/**
 * Reads the rows of an ORC file. Each call to hasNext moves to the next row, whose column values
 * (as Hadoop and Hive writables, text as String) get returns; null for a null value.
 */
public class OrcReader implements Closeable {

    private final RecordReader rows;
    private final List<TypeDescription> types;
    private final VectorizedRowBatch batch;
    private int rowInBatch;

    private OrcReader(Reader reader) throws IOException {
        // The children of the root struct are the file's columns, so get's column index points
        // into both this list and batch.cols.
        this.types = reader.getSchema().getChildren();
        this.batch = reader.getSchema().createRowBatch();
        this.rows = reader.rows();
        // Starting at 0 against the new batch's size of 0, the first hasNext makes it 1, finds 1
        // >= 0, loads the first batch and resets it to 0, so row 0 is the first row read.
        this.rowInBatch = 0;
    }

    public static OrcReader open(String path) throws IOException {
        return new OrcReader(OrcFile.createReader(new Path(path), OrcFile.readerOptions(HadoopFile.getConf())));
    }

    public void seekToRow(long rowNumber) throws IOException {
        rows.seekToRow(rowNumber);
        // Emptying the batch makes the next hasNext load rows from the new position instead of
        // going on through the old batch.
        batch.size = 0;
        rowInBatch = 0;
    }

    /**
     * Moves to the next row: true when there is one.
     */
    public boolean hasNext() throws IOException {
        rowInBatch++;
        // Example: in a batch of 1024 rows the cursor goes from 1023 to 1024, the loop loads the
        // next batch and resets it to 0; looping rather than testing once also skips a batch that
        // comes back empty.
        while (rowInBatch >= batch.size) {
            if (!rows.nextBatch(batch)) {
                return false;
            }
            rowInBatch = 0;
        }
        return true;
    }

    /**
     * The value of a column of the current row.
     */
    public Object get(int column) {
        ColumnVector vector = batch.cols[column];
        // A repeating vector holds one value for every row of the batch in slot 0, so both its
        // null flag and its value are read there.
        int row = vector.isRepeating ? 0 : rowInBatch;
        if (!vector.noNulls && vector.isNull[row]) {
            return null;
        }
        switch (types.get(column).getCategory()) {
            case BOOLEAN:
                return new BooleanWritable(((LongColumnVector) vector).vector[row] != 0);
            case BYTE:
                return new ByteWritable((byte) ((LongColumnVector) vector).vector[row]);
            case SHORT:
                return new ShortWritable((short) ((LongColumnVector) vector).vector[row]);
            case INT:
                return new IntWritable((int) ((LongColumnVector) vector).vector[row]);
            case LONG:
                return new LongWritable(((LongColumnVector) vector).vector[row]);
            case FLOAT:
                return new FloatWritable((float) ((DoubleColumnVector) vector).vector[row]);
            case DOUBLE:
                return new DoubleWritable(((DoubleColumnVector) vector).vector[row]);
            case DATE:
                return new DateWritable((int) ((LongColumnVector) vector).vector[row]);
            case TIMESTAMP:
                TimestampColumnVector timestamps = (TimestampColumnVector) vector;
                // time carries milliseconds and nanos the whole fraction of the second, so
                // setNanos replaces the millisecond part the constructor set.
                Timestamp timestamp = new Timestamp(timestamps.time[row]);
                timestamp.setNanos(timestamps.nanos[row]);
                return new TimestampWritable(timestamp);
            case DECIMAL:
                return ((DecimalColumnVector) vector).vector[row].getHiveDecimal().toString();
            case STRING:
            case CHAR:
            case VARCHAR:
            case BINARY:
                return ((BytesColumnVector) vector).toString(row);
            default:
                // Any other category, such as a nested type, falls back to the vector's own text
                // rendering of the row.
                StringBuilder text = new StringBuilder();
                vector.stringifyValue(text, row);
                return text.toString();
        }
    }

    public int getLineSize() {
        return types.size();
    }

    @Override
    public void close() throws IOException {
        rows.close();
    }
}
