/*
 * Base for writers that export the rows of one index partition into files split by size. open
 * records the partition number, creates the folder destination/schema/table/part-N and starts
 * split 0. Subclasses supply the type and the writer. They call trySplit with each row's size
 * before writing it, so a new split file starts once the configured limit would be passed. Files
 * are named folder/backup-partition-<index>-split-<n><extension>.
 */
package io.lornelix.export.storage;

import io.lornelix.Index;
import io.lornelix.VTable;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExportStorage implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger(ExportStorage.class);

    /**
     * One reference per exported column, added by subclass constructors in column order.
     */
    protected final List<RefTree> references = new ArrayList<>();
    protected String destinationFolder;
    protected int ipart;
    /**
     * Holds the next split number: it is incremented after each file name is built, so it runs one
     * ahead of the file being written, which is why the log prints splitCurrent - 1.
     */
    protected int splitCurrent = 0;
    /**
     * Running total of row sizes written to the current split file.
     */
    protected long splitSize = 0;
    protected String outputPath;

    public static String getExportDirectory(String destinationFolder, VTable table) {
        StringBuilder sb = new StringBuilder();
        sb.append(destinationFolder).append("/").append(table.getSchema().getName()).append("/").append(table.getName());
        return sb.toString();
    }

    public static String getPartitionDirectory(String destinationFolder, VTable table, int part) {
        return getExportDirectory(destinationFolder, table) + "/part-" + part;
    }

    public String getPartitionFile(String folder, int index) {
        return getPartitionFile(folder, index, 0);
    }

    public String getPartitionFile(String folder, int index, int split) {
        StringBuilder sb = new StringBuilder();
        sb.append(folder).append("/backup-partition-").append(index).append("-split-").append(split).append(getFileExtension());
        return sb.toString();
    }

    protected String createDirectory(String destinationFolder, Index index) throws IOException {
        String dir = getPartitionDirectory(destinationFolder, index.table.vtable, index.ipart);
        IO.mkdirIfNotExists(dir);
        return dir;
    }

    public String getFileExtension() {
        return getType().getExtension();
    }

    public String getSeparator() {
        return getType().getSeparator();
    }

    /**
     * Must be called before write, because createNewPartitionSplit builds the file name from
     * destinationFolder and ipart.
     */
    public void open(String destinationFolder, Index index) throws IOException {
        ipart = index.ipart;
        this.destinationFolder = createDirectory(destinationFolder, index);
        createNewPartitionSplit();
    }

    public abstract ExportType getType();

    protected abstract void initWriter(String outputPath) throws IOException;

    public abstract void write(Line line, int irow) throws IOException;

    public void trySplit(long currentSize) throws IOException {
        long maxSizeConf = ConfStorageOptions.EXPORT_PARTITION_SIZE.getLong();
        // A negative limit disables splitting. Example: limit 100, splitSize 90 and a row of 20
        // gives 110 > 100, so a new split starts, splitSize resets, and the row's 20 is then
        // counted there.
        if (maxSizeConf > -1 && (currentSize + splitSize) > maxSizeConf) {
            String size = FileUtils.byteCountToDisplaySize(splitSize);
            String maxSize = FileUtils.byteCountToDisplaySize(maxSizeConf);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s (size: %s) reached max size (%s): split #%d", outputPath, size, maxSize, (splitCurrent - 1)));
            }
            createNewPartitionSplit();
            splitSize = 0;
        }

        // Added after any reset, so the row is counted in the split it is written to.
        splitSize += currentSize;
    }

    protected void createNewPartitionSplit() throws IOException {
        outputPath = getPartitionFile(destinationFolder, ipart, splitCurrent++);

        // Non-Parquet files are created empty first when missing; Parquet files are left for the
        // writer to create.
        if (!IO.fileExists(outputPath) && getType() != ExportType.PARQUET) {
            DataOutputStream outputStream = IO.create(outputPath);
            outputStream.close();
        }

        // Releases the previous split's writer before initWriter replaces it. On the first split
        // no writer exists yet, so subclass close must handle that case.
        close();
        initWriter(outputPath);
    }
}
