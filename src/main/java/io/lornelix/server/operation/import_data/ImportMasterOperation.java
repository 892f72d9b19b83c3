/*
 * Imports into a table the files found under the import path, then commits the table. The code
 * first tries the export directory that ExportStorage derives from the path and the table, and
 * falls back to the path itself. It lists that directory with a context tied to the request's kill
 * state, and keeps only plain files whose names end with the extension of the import format. It
 * then hands the sorted names to LoadMasterOperation under a read-protected lock on the table.
 * Once the request shows no error, it runs a hidden COMMIT on the table. Load infos are added to
 * the request whether the import succeeds or throws.
 */
package io.lornelix.server.operation.import_data;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.export.storage.ExportStorage;
import io.lornelix.export.storage.ExportType;
import io.lornelix.file.IO;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.operation.load.LoadMasterOperation;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IMPORT: loads into the table the files an EXPORT wrote for it (the directory
 * path/schema/table/ when it exists, else the path itself), spread over the nodes, then commits
 * the table. The answer is the summary of a LOAD.
 */
public class ImportMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(ImportMasterOperation.class);

    public static void execute(Request request) throws Exception {
        ImportParameters parameters = request.getSql().getImport();
        VTable vTable = request.getSql().getVTable();
        // Both values come from the parsed statement, so the import fails here, before any file is
        // looked at.
        if (parameters == null || vTable == null) {
            throw new IOException("Table to import into not available");
        }
        try {
            List<String> files = findFiles(request, parameters, vTable);
            LOGGER.info("Import into {}: {} files found", vTable.getFullName(), files.size());
            Schemas.SchemaTable schemaTable = new Schemas.SchemaTable(vTable.getSchema().getName(), vTable.getName());
            RequestLockHelper.executeReadProtected(request,
                    () -> LoadMasterOperation.executeForImport(request, schemaTable, parameters, files), vTable);
            // An error recorded on the request by the load is checked here, before the COMMIT
            // below.
            RequestHelper.checkRequestError(request);
            RequestHelper.executeHiddenRequestAndCheckError(request, "COMMIT " + vTable.getQuotedFullName());
        } finally {
            // This runs in the finally block, so even a failed file search or load leaves its load
            // summary on the request.
            request.addLoadInfos();
        }
    }

    /**
     * The files of the format of the import; every file for a format EXPORT does not write.
     */
    private static List<String> findFiles(Request request, ImportParameters parameters, VTable vTable) throws IOException {
        // For a path /data/exp and table s.t, this is /data/exp/s/t/, the directory EXPORT writes;
        // when it is absent, the path is used as given.
        String directory = ExportStorage.getExportDirectory(parameters.getPath(), vTable);
        if (!IO.fileExists(directory)) {
            directory = parameters.getPath();
        }
        if (!IO.fileExists(directory)) {
            throw new IOException("File " + directory + " doesn't exists. Can't load from this file or folder");
        }
        // The listing is built with request::isKilled, so a kill of the request can stop it.
        IO.ListFilesContext context = IO.killableListFilesContext(request::isKilled);
        IO.listAllFiles(directory, context);
        String extension = extension(parameters);
        // Directories are dropped and the names are sorted, so the loads get the same file order
        // each run.
        return context.result().stream()
                .filter(file -> !file.isDirectory())
                .map(IO.FileSpec::getName)
                .filter(name -> extension == null || name.endsWith(extension))
                .sorted()
                .collect(Collectors.toList());
    }

    private static String extension(ImportParameters parameters) {
        try {
            // The import type maps to an export type only for formats EXPORT writes; fromString
            // throws StandardException for the others.
            return ExportType.fromString(parameters.getType().name()).getExtension();
        } catch (StandardException e) {
            // A null extension turns off the name filter in findFiles, so every file of the
            // directory is kept.
            return null;
        }
    }
}
