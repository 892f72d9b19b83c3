package io.lornelix.server.operation.load;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.file.IO;
import io.lornelix.file.PartFile;
import io.lornelix.server.Cluster;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.LoadHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadFileRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.LoadParameters;
import io.lornelix.tree.SQL;
import io.lornelix.util.AntPath;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operation to load remote files.
 */
class LoadFileOperation {
    private static final Logger LOGGER = LogManager.getLogger(LoadFileOperation.class);

    /**
     * Performs file load against distributed node-servers for standard LOAD.
     *
     * @param request Load request.
     */
    static int performFileLoad(Request request, LoadOperationContext context) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        LoadParameters parameters = sql.getLoadParameters();

        // Original directory
        String root = IO.getFilePath(parameters.getDataDir());

        // Find all files to load
        List<IO.FileSpec> files = findAllFiles(request, parameters.getDataDir(), sql.getUser());

        // Build list of all part files to load, respecting name and directory filtering
        List<PartFile> parts = generateParts(files, info, parameters.getPattern(), root.length(),
            parameters.getDirectoryPattern());

        // Order part-files to load
        PartFile.orderBySize(parts);

        // Now let's send all part files for load, distributed round robin over node-servers
        IntSupplier nodeSupplier = NetworkService.instance().createRoundRobinNodeSupplier();
        // The initialization id is captured before sending. If the cluster re-initializes
        // mid-loop, the load aborts with an IOException, and parts already sent stay submitted.
        String initializationId = Cluster.getInstance().getStatus().getCurrentInitializationId();
        int submittedLoads = 0;
        // Each part adds what sendToNode returns, so the total equals the number of submitted
        // tasks.
        for (PartFile part : parts) {
            if (Cluster.getInstance().getStatus().hasReInitSince(initializationId)) {
                throw new IOException("Load aborted due to Cluster restart.");
            }

            // A killed request returns early, so the count covers only parts actually sent.
            if (request.isKilled()) {
                LOGGER.warn("Request {} is killed, skip load for remaining part-files", info.getUniqueId());
                return submittedLoads;
            }

            // Real load per part-file
            submittedLoads += loadPartFile(request, context, nodeSupplier, part);
        }

        // Return number of submitted tasks
        return submittedLoads;
    }

    /**
     * List all files to load in the context of the current request.
     *
     * @param request Load request.
     * @param dataDir Data directory (root directory).
     * @param user    Impersonation context.
     */
    private static List<IO.FileSpec> findAllFiles(Request request, String dataDir, String user) throws IOException {
        // The listing checks request.isKilled, so killing the request can stop a long directory
        // walk.
        IO.ListFilesContext context = IO.killableListFilesContext(request::isKilled);
        if (ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            try {
                // With impersonation, files are listed as a proxy user for the SQL user on top of
                // the login user. Any failure is logged and ends the load with an IOException.
                UserGroupInformation ugi = UserGroupInformation
                    .createProxyUser(user, UserGroupInformation.getLoginUser());
                ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                    IO.listAllFiles(dataDir, context);
                    return null;
                });
            } catch (Throwable e) {
                LOGGER.error("Error performing file listing.", e);
                throw new IOException("Error performing file listing.", e);
            }
        } else {
            IO.listAllFiles(dataDir, context);
        }

        return context.result();
    }

    /**
     * Generates and filters all part files to load.
     *
     * @param files     List of all files in the original directory.
     * @param info      Tracing info for the current query.
     * @param pattern   Filename pattern.
     * @param rootSize  Size of root path.
     * @param dirFilter Directory filter pattern.
     */
    private static List<PartFile> generateParts(
        List<IO.FileSpec> files,
        QueryInfo info,
        String pattern,
        int rootSize,
        String dirFilter
    ) {
        // The matcher exists only when a directory filter is given, and it matches
        // case-insensitively.
        AntPath matcher = StringUtils.isEmpty(dirFilter) ? null : new AntPath();
        if (matcher != null) {
            matcher.setCaseSensitive(false);
        }

        boolean hasNamePattern = !StringUtils.isEmpty(pattern);

        // Filter all files to load, depending on patterns
        List<PartFile> parts = new ArrayList<>(files.size());
        for (IO.FileSpec fs : files) {
            String file = fs.getName();
            // getFullPath keeps the trailing separator. For example, with rootSize 6 and file
            // /data/a/b/x.csv, path is /data/a/b/ (length 10) and the directory matched is a/b.
            String path = FilenameUtils.getFullPath(file);
            String filename = FilenameUtils.getName(file);

            // With a directory filter, files directly in the root directory are skipped
            if (matcher != null && path.length() <= rootSize) {
                continue;
            }

            // Match the sub-directory relative to root, without its trailing separator
            if (matcher != null && path.length() > rootSize && !matcher.match(
                dirFilter,
                path.substring(rootSize, path.length() - 1)
            )) {
                continue;
            }

            // The filename wildcard match is case-sensitive, unlike the directory filter. An empty
            // pattern keeps every file.
            if (hasNamePattern && !FilenameUtils.wildcardMatch(filename, pattern)) {
                continue;
            }

            // Create part and register the file in the query info
            long fileSize = fs.getSize();
            parts.add(new PartFile(file, fs.getLastModification(), fileSize, new ArrayList<>()));
            // Every selected file is registered with its size before any part is sent, so the
            // query info lists files even if the load later aborts.
            info.addFile(file, fileSize);
        }

        return parts;
    }

    /**
     * Sends a part file to load to a remote node-server.
     *
     * @param request      Load request.
     * @param context      Current operation context.
     * @param nodeSupplier Round-robin supplier to use.
     * @param part         Part file to load.
     */
    private static int loadPartFile(
        Request request,
        LoadOperationContext context,
        IntSupplier nodeSupplier,
        PartFile part
    ) {
        SQL sql = request.getSql();
        LoadParameters parameters = sql.getLoadParameters();
        String dataDir = parameters.getDataDir();
        String path = part.getPath();

        // On Windows, restore the leading / when the data directory starts with one
        if (SystemUtils.IS_OS_WINDOWS && dataDir.startsWith("/")) {
            path = "/" + path;
        }

        // Retrieve directory values, prepend with dataPrefix if present
        String dir = path.substring(dataDir.length());
        if (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        String prefixRow = LoadHelper.getPrefixRow(parameters, dir, parameters.getDataPrefix());

        // A LOCAL load always goes to this host's node. Otherwise nodes are taken round robin.
        int nodeId = sql.isLocal ?
            Cluster.getInstance().getHost().getNodeIdentifier() :
            nodeSupplier.getAsInt();

        return performLoadFile(request, context, nodeId, prefixRow, path);
    }

    /**
     * Sends a part file to load to a remote node-server.
     *
     * @param request  Load request.
     * @param context  Current operation context.
     * @param nodeId   Id of the node-server where to send the file.
     * @param prefix   Prefix directory row.
     * @param filename Path of file to load.
     */
    private static int performLoadFile(
        Request request,
        LoadOperationContext context,
        int nodeId,
        String prefix,
        String filename
    ) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadParameters loadParameters = sql.getLoadParameters();

        LoadFileRequest.Builder builder = LoadFileRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSchemaName(vTable.getSchema().getName())
            .setVTableName(vTable.getName())
            .setPath(filename)
            .setFormat(loadParameters.getDataFormat().toString())
            .setPrefix(prefix)
            .setSuffix(loadParameters.getDataSuffix())
            .setLimit(LoadHelper.retrieveLimit(loadParameters))
            .setSkip(loadParameters.getSkip())
            .setNoCheck(loadParameters.isNoCheck())
            .setLocale(loadParameters.getLocale())
            .setSeparator(null == loadParameters.getDataSep() ? "" : loadParameters.getDataSep());

        // Timestamp and date formats are optional and left unset when absent.
        loadParameters.getTimestampFormat().ifPresent(builder::setTimestampFormat);
        loadParameters.getDateFormat().ifPresent(builder::setDateFormat);

        // Send request and flag load in error on send failure
        return NetworkService.instance().sendToNode(
            nodeId,
            builder.build(),
            ChannelFutureUtils.doOnError(context::addLoadInError)
        );
    }

    /**
     * Performs file load against distributed node-servers for IMPORT.
     *
     * @param request          Load request.
     * @param context          Current operation context.
     * @param schemaTable      Target table.
     * @param importParameters Import parameters.
     * @param nodeId           Id of the node-server where to send the file.
     * @param path             Path of file to load.
     */
    static int performLoadFileForImport(
        Request request,
        LoadOperationContext context,
        Schemas.SchemaTable schemaTable,
        ImportParameters importParameters,
        int nodeId,
        String path
    ) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        // IMPORT sends fixed values: no prefix or suffix, limit -1, skip 0, checks enabled and an
        // empty locale. The format is the import type's enum name.
        LoadFileRequest loadFileRequest = LoadFileRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSchemaName(schemaTable.getSchema())
            .setVTableName(schemaTable.getTable())
            .setPath(path)
            .setFormat(importParameters.getType().name())
            .setPrefix("")
            .setSuffix("")
            .setLimit(-1L)
            .setSkip(0L)
            .setNoCheck(false)
            .setLocale("")
            .setSeparator(null == importParameters.getSeparator() ? "" : importParameters.getSeparator())
            .build();

        // A failed send only flags the context as in error. Nothing is thrown here.
        return NetworkService.instance()
            .sendToNode(nodeId, loadFileRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
    }

    /**
     * Performs file load of a part file against distributed node-servers for the request's table.
     *
     * @param request  Load request.
     * @param context  Current operation context.
     * @param nodeId   Id of the node-server where to send the file.
     * @param partFile Part file.
     */
    static int performLoadFileForImport(
        Request request,
        LoadOperationContext context,
        int nodeId,
        PartFile partFile
    ) {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadParameters loadParameters = sql.getLoadParameters();

        // The prefix comes from the part path alone, and the limit is always -1 whatever the load
        // parameters say. A null suffix, locale or separator is sent as an empty string.
        LoadFileRequest.Builder builder = LoadFileRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setUser(sql.getUser())
            .setSchemaName(vTable.getSchema().getName())
            .setVTableName(vTable.getName())
            .setPath(partFile.getPath())
            .setFormat(loadParameters.getDataFormat().toString())
            .setPrefix(LoadHelper.getPrefixRow(loadParameters, partFile.getPath()))
            .setSuffix(null == loadParameters.getDataSuffix() ? "" : loadParameters.getDataSuffix())
            .setLimit(-1L)
            .setSkip(loadParameters.getSkip())
            .setNoCheck(loadParameters.isNoCheck())
            .setLocale(null == loadParameters.getLocale() ? "" : loadParameters.getLocale())
            .setSeparator(null == loadParameters.getDataSep() ? "" : loadParameters.getDataSep());

        loadParameters.getTimestampFormat().ifPresent(builder::setTimestampFormat);
        loadParameters.getDateFormat().ifPresent(builder::setDateFormat);

        return NetworkService.instance()
            .sendToNode(nodeId, builder.build(), ChannelFutureUtils.doOnError(context::addLoadInError));
    }
}
