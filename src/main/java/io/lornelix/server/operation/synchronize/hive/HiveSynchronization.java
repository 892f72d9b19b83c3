package io.lornelix.server.operation.synchronize.hive;

import static io.lornelix.conf.ConfOtherOptions.HIVE_TX_PREFIX;
import static io.lornelix.file.IO.impersonate;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.file.IO.FileSpec;
import io.lornelix.file.IO.Listing;
import io.lornelix.file.PartFile;
import io.lornelix.file.PartFile.KeyValue;
import io.lornelix.file.PartFile.Partition;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.load.LoadContext.Format;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.server.operation.save_partitions.SavePartitionsMasterOperation;
import io.lornelix.server.operation.send_partitions.SendPartitionsMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiveSynchronization {

    private static final Logger LOGGER = LogManager.getLogger(HiveSynchronization.class);

    private static final char HIVE_DEFAULT_DELIMITER = '\u0001';
    private static final String HIVE_DEFAULT_DELIMITER_STRING = String.valueOf(HIVE_DEFAULT_DELIMITER);

    public static void synchronize(Request request) throws Exception {
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();

        LOGGER.info("Start Hive synchronization for table: {}", vTable.getFullName());

        CheckColumnsFromSourceFactory.getColumnsChecker().checkColumnsFromSource(vTable, sql.getUser());

        HiveSynchronizationParameters parameters = fetchSynchronizationParameters(request);
        Map<String, Set<String>> partitions = parameters.partitions();

        LOGGER.info("Partition listing: {} partitions found", partitions.size());
        sql.getLoadParameters().setDataFormat(parameters.format());
        sql.getLoadParameters().setDataSep(parameters.separator());

        PartitionDetectionResult detectionResult = detectPartitions(request, partitions);
        Set<Partition> cleanupPartitions = cleanupPartitions(request, partitions, detectionResult);
        boolean reloadedPartitions = reloadPartitions(request, detectionResult, cleanupPartitions);

        if (!cleanupPartitions.isEmpty() || reloadedPartitions) {
            // Complete LoadInfo
            request.addLoadInfos();
            RequestHelper.checkRequestError(request);
            executeCommit(request);
            SavePartitionsMasterOperation.execute(request, vTable);
            RequestHelper.checkRequestError(request);
        }
    }

    private static HiveSynchronizationParameters fetchSynchronizationParameters(Request request) throws Exception {
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        HiveTableInfo hiveTableInfo = HiveRequestsHelperFactory.getHiveRequestsHelper().getHiveTableInfo(vTable.getJdbcUri(), vTable.getDriverVersion(),
                vTable.getJdbcTableFullName(), sql.getUser(), sql.getSynchro().getDataPartition());

        if (hiveTableInfo.inputFormat().contains("OrcInputFormat")) {
            return new HiveSynchronizationParameters(hiveTableInfo.partitions(), Format.ORC);
        } else if (hiveTableInfo.inputFormat().contains("ParquetInputFormat")) {
            return new HiveSynchronizationParameters(hiveTableInfo.partitions(), Format.PARQUET);
        } else if (hiveTableInfo.inputFormat().contains("TextInputFormat")) {
            String separator;

            if (StringUtils.isNotEmpty(hiveTableInfo.delimiter())) {
                separator = parseHiveDelimiter(hiveTableInfo.delimiter());
            } else if (StringUtils.isNotEmpty(hiveTableInfo.serializationFormat())) {
                separator = parseHiveDelimiter(hiveTableInfo.serializationFormat());
            } else {
                separator = HIVE_DEFAULT_DELIMITER_STRING;
            }

            return new HiveSynchronizationParameters(hiveTableInfo.partitions(), separator, Format.TEXT);
        } else {
            throw new IOException("Format of the source table is not supported");
        }
    }

    /**
     * @return new, changed and unchanged partitions
     */
    private static PartitionDetectionResult detectPartitions(Request request, Map<String, Set<String>> partitions) throws Exception {
        List<PartFile> newParts = new ArrayList<>();
        List<PartFile> changedParts = new ArrayList<>();
        List<PartFile> unchangedParts = new ArrayList<>();

        SQL sql = request.getSql();

        for (Entry<String, Set<String>> entry : partitions.entrySet()) {
            String partition = entry.getKey();
            if (!matchPartition(sql, partition)) {
                continue;
            }

            for (String location : entry.getValue()) {
                String path = location.startsWith("file:") ? location.substring(5) : location;
                List<FileSpec> files = listPartitionFiles(request, path);

                PartitionDetectionResult detectionResult = detectPartitions(request, path, partition, files);
                newParts.addAll(detectionResult.newPartitions());
                changedParts.addAll(detectionResult.changedPartitions());
                unchangedParts.addAll(detectionResult.unchangedPartitions());
            }
        }

        return new PartitionDetectionResult(newParts, changedParts, unchangedParts);
    }

    /**
     * @param path One partition
     */
    private static List<FileSpec> listPartitionFiles(Request request, String path) throws Exception {
        List<FileSpec> files = new ArrayList<>(listFiles(request, path, null));
        List<FileSpec> directories = listPrefixedDirectories(request, path);

        for (FileSpec directory : directories) {
            List<FileSpec> subDirectoryFiles = listFiles(request, path + "/" + directory.getName(), directory.getName());
            files.addAll(subDirectoryFiles);
        }

        return files;
    }

    /**
     * @param path One partition
     * @return list of directories prefixed by the configured Hive transaction prefix
     */
    private static List<FileSpec> listPrefixedDirectories(Request request, String path) throws Exception {
        List<FileSpec> directories = new ArrayList<>();

        impersonate(request.getSql().getUser(), () -> {
            IO.listFiles(path, Listing.DIRECTORIES, directories);
            return null;
        });

        String prefix = HIVE_TX_PREFIX.getString();

        return directories.stream()
                .filter(directory -> directory.getName().startsWith(prefix))
                .collect(toList());
    }

    private static List<FileSpec> listFiles(Request request, String path, String subDir) throws Exception {
        LOGGER.info("List directory: {}", path);

        List<FileSpec> fileSpecs = new ArrayList<>();

        impersonate(request.getSql().getUser(), () -> {
            IO.listFiles(path, Listing.FILES, fileSpecs, false);
            return null;
        });

        if (null != subDir) {
            fileSpecs.forEach(fileSpec -> fileSpec.setName(subDir + "/" + fileSpec.getName()));
        }

        return fileSpecs;
    }

    private static PartitionDetectionResult detectPartitions(Request request, String path, String partition, List<FileSpec> files) {
        LOGGER.info("Detecting partitions: {} paths to analyze", files.size());

        List<PartFile> newParts = new ArrayList<>();
        List<PartFile> changedParts = new ArrayList<>();
        List<PartFile> unchangedParts = new ArrayList<>();
        PartFile partFile;
        VTable vTable = request.getSql().getVTable();

        for (FileSpec file : files) {
            String fullPath = path + "/" + file.getName();
            partFile = vTable.getPartition(fullPath);

            if (partFile != null) {
                if (partFile.getTime() != file.getLastModification()) {
                    LOGGER.info("Detected change in {}", partFile.getPath());
                    changedParts.add(partFile);
                } else {
                    LOGGER.info("No change in {}", partFile.getPath());
                    unchangedParts.add(partFile);
                }
            } else {
                LOGGER.info("Detected new in {}", fullPath);
                newParts.add(new PartFile(fullPath, file.getLastModification(), file.getSize(), PartFile.parsePartition(partition, "/")));
            }
        }

        return new PartitionDetectionResult(newParts, changedParts, unchangedParts);
    }

    private static Set<Partition> cleanupPartitions(Request request, Map<String, Set<String>> partitions, PartitionDetectionResult detectionResult)
            throws IOException {
        Stream<Partition> noMoreFoundPartitions = findNoMoreExistingPartitions(request, partitions, detectionResult);
        Stream<Partition> changedPartitions = findChangedPartitions(detectionResult);
        Set<Partition> partitionsToDelete = Stream.concat(noMoreFoundPartitions, changedPartitions).collect(toSet());

        for (Partition partition : partitionsToDelete) {
            cleanUpPartitions(request, partition);
        }

        return partitionsToDelete;
    }

    private static Stream<Partition> findNoMoreExistingPartitions(Request request, Map<String, Set<String>> partitions,
            PartitionDetectionResult detectionResult) {
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        Set<String> allFiles = partitions.values().stream()
                .flatMap(Set::stream)
                .collect(toSet());

        return vTable.getPartitions()
                .filter(partFile -> !allFiles.contains(partFile.getPath()))
                .filter(partFile -> matchPartition(sql, partFile.getPartition().getPartition()))
                .filter(partFile -> !detectionResult.changedPartitions().contains(partFile))
                .filter(partFile -> !detectionResult.unchangedPartitions().contains(partFile))
                .map(PartFile::getPartition);
    }

    private static Stream<Partition> findChangedPartitions(PartitionDetectionResult detectionResult) {
        return detectionResult.changedPartitions().stream()
                .map(PartFile::getPartition);
    }

    private static void cleanUpPartitions(Request request, Partition partition) throws IOException {
        SQL sql = request.getSql();
        String user = sql.getUser();
        VTable vTable = sql.getVTable();

        LOGGER.info("Cleanup partition: {} of table: {}", partition.getPartition(), vTable.getFullName());

        List<KeyValue> values = partition.getPartition();

        if (values.isEmpty()) {
            String statement = "TRUNCATE TABLE " + vTable.getQuotedFullName();
            RequestHelper.executeHiddenRequestAndCheckError(user, statement);
        } else {
            StringBuilder statement = new StringBuilder();
            statement.append("DELETE FROM ").append(vTable.getQuotedFullName());
            Field[] fields = vTable.getFields();
            int idx = 0;
            statement.append(" WHERE ");
            boolean first = true;
            for (KeyValue v : values) {
                if (first) {
                    first = false;
                } else {
                    statement.append(" AND ");
                }
                Field f = fields[idx];
                statement.append(f.getFullQuotedName());
                statement.append(" = ");
                statement.append(SynchronizeHelper.getValue(f.type, v.getValue()));
                idx++;
            }

            RequestHelper.executeHiddenRequestAndCheckError(user, statement.toString());
        }
    }

    private static boolean reloadPartitions(Request request, PartitionDetectionResult detectionResult, Set<Partition> cleanupPartitions)
            throws Exception {
        List<PartFile> partitionsToReload = new ArrayList<>(detectionResult.newPartitions());

        partitionsToReload.addAll(detectionResult.changedPartitions());
        detectionResult.unchangedPartitions().stream()
                .filter(unchangedPart -> cleanupPartitions.contains(unchangedPart.getPartition()))
                .forEach(partitionsToReload::add);

        if (partitionsToReload.isEmpty()) {
            LOGGER.info("No need to reload any partition");
            return false;
        }

        PartFile.orderBySize(partitionsToReload);
        loadPartitions(request, partitionsToReload);

        return true;
    }

    private static void loadPartitions(Request request, List<PartFile> partitions) throws Exception {
        VTable vTable = request.getSql().getVTable();

        for (PartFile partition : partitions) {
            LOGGER.info("Load partition: {} of table: {} with file: {}", partition.getPartition().getPartition(), vTable.getFullName(),
                    partition.getPath());

            SendPartitionsMasterOperation.execute(request, vTable, partition);
            RequestHelper.checkRequestError(request);
        }

        LoadMasterOperation.executeForImport(request, partitions);
        RequestHelper.checkRequestError(request);
    }

    private static boolean matchPartition(SQL sql, List<KeyValue> partitions) {
        List<KeyValue> dataPartition = sql.getSynchro().getDataPartition();

        if (dataPartition.isEmpty()) {
            return true;
        }

        return partitions.containsAll(dataPartition);
    }

    private static boolean matchPartition(SQL sql, String partitionString) {
        List<KeyValue> partitions = PartFile.parsePartition(partitionString, "/");

        return matchPartition(sql, partitions);
    }

    private static void executeCommit(Request request) throws IOException {
        SQL sql = request.getSql();
        String user = sql.getUser();
        String statement = "COMMIT " + sql.getVTable().getQuotedFullName();

        RequestHelper.executeHiddenRequestAndCheckError(user, statement);
    }

    private static String parseHiveDelimiter(String value) {
        value = value.trim();
        value = Parser.unescapeSQLString("'" + value + "'");

        if (NumberUtils.isCreatable(value)) {
            int charCode = NumberUtils.createInteger(value);
            return Character.toString((char) charCode);
        }

        return value;
    }
}
