/*
 * Runs loads on a node from the master's messages. Each variant rebuilds LoadParameters and a
 * LoadContext from the message fields and resolves the target vtable by schema and name. It then
 * creates the matching DataLoader, passing the master's node id, and runs it. The network handlers
 * hand work to the node pool and return at once. The select variant is called directly and blocks
 * until its loader finishes.
 */
package io.lornelix.server.operation.load;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.Client;
import io.lornelix.server.NodeServer;
import io.lornelix.server.load.DataLoader;
import io.lornelix.server.load.DataLoaders;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.LoadFileRequest;
import io.lornelix.server.net.message.LoadJdbcRequest;
import io.lornelix.server.net.message.LoadMemoryRequest;
import io.lornelix.tree.LoadParameters;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * All necessary operation to execute a load from a node.
 */
public class LoadNodeOperation {

    /**
     * Shared zero-length array that gives toArray its String[] element type.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    @NetMessageHandler
    public static void executeLoadFile(int masterNodeId, LoadFileRequest loadFileRequest) {
        NodeServer.executeOnPool(() -> doExecuteLoadFile(masterNodeId, loadFileRequest));
    }

    private static void doExecuteLoadFile(int masterNodeId, LoadFileRequest loadFileRequest) {
        // The format is decoded from its enum name, and the data list is left empty because the
        // rows come from the file at the given path.
        LoadContext.Format format = LoadContext.Format.valueOf(loadFileRequest.getFormat());
        LoadParameters params = new LoadParameters();
        params.setDataSep(loadFileRequest.getSeparator());
        params.setDataFormat(format);
        params.setSkip(loadFileRequest.getSkip());
        params.setNoCheck(loadFileRequest.getNoCheck());
        params.setLocale(loadFileRequest.getLocale());
        params.setData(Collections.emptyList());
        params.setDataSuffix(loadFileRequest.getSuffix());
        // Timestamp and date formats are set only when the message carries them, so LoadParameters
        // otherwise keeps its own values.
        if (loadFileRequest.hasTimestampFormat()) {
            params.setTimestampFormat(loadFileRequest.getTimestampFormat());
        }
        if (loadFileRequest.hasDateFormat()) {
            params.setDateFormat(loadFileRequest.getDateFormat());
        }

        // The file path is used as the context's source and the message prefix as its prefix.
        LoadContext context = new LoadContext(loadFileRequest.getPath(), loadFileRequest.getPrefix(), params);
        VTable vTable = Schemas.getVTable(loadFileRequest.getSchemaName(), loadFileRequest.getVTableName());
        DataLoader dataLoader = DataLoaders.createFileLoader(context, masterNodeId, vTable, loadFileRequest.getRequestUniqueId(), loadFileRequest.getLimit(),
                loadFileRequest.getUser(), loadFileRequest.getVTableName());

        DataLoaders.runLoader(dataLoader);
    }

    @NetMessageHandler
    public static void executeLoadJdbc(int masterNodeId, LoadJdbcRequest loadJdbcRequest) {
        NodeServer.executeOnPool(() -> doExecuteLoadJdbc(masterNodeId, loadJdbcRequest));
    }

    /**
     * The connection is rebuilt from the message fields as received, including any empty strings
     * the master substituted for missing values.
     */
    private static void doExecuteLoadJdbc(int masterNodeId, LoadJdbcRequest loadJdbcRequest) {
        JDBCConnect jdbcConnect = new JDBCConnect(
                loadJdbcRequest.getJdbcUrl(),
                loadJdbcRequest.getJdbcUser(),
                loadJdbcRequest.getJdbcPassword(),
                loadJdbcRequest.getJdbcDriverVersion());
        LoadParameters params = new LoadParameters();
        params.setDataJdbc(jdbcConnect);
        params.setDataFormat(LoadContext.Format.JDBC);
        params.setSkip(loadJdbcRequest.getSkip());
        params.setNoCheck(loadJdbcRequest.getNoCheck());
        params.setData(Collections.emptyList());
        // Parameters and their types are paired by index, and the loop is bounded by the parameter
        // count.
        for (int i = 0; i < loadJdbcRequest.getJdbcParametersCount(); i++) {
            params.addJdbcParameter(loadJdbcRequest.getJdbcParameters(i), loadJdbcRequest.getJdbcParameterTypes(i));
        }

        // The JDBC URL is used as the context's source and the statement is passed in the prefix
        // slot.
        LoadContext context = new LoadContext(loadJdbcRequest.getJdbcUrl(), loadJdbcRequest.getJdbcStatement(), params);
        VTable vTable = Schemas.getVTable(loadJdbcRequest.getSchemaName(), loadJdbcRequest.getVTableName());
        DataLoader dataLoader = DataLoaders.createJdbcLoader(context, masterNodeId, vTable, loadJdbcRequest.getRequestUniqueId(), loadJdbcRequest.getLimit(),
                loadJdbcRequest.getUser(), loadJdbcRequest.getVTableName());

        DataLoaders.runLoader(dataLoader);
    }

    @NetMessageHandler
    public static void executeLoadMemory(int masterNodeId, LoadMemoryRequest loadMemoryRequest) {
        NodeServer.executeOnPool(() -> doExecuteLoadMemory(masterNodeId, loadMemoryRequest));
    }

    private static void doExecuteLoadMemory(int masterNodeId, LoadMemoryRequest loadMemoryRequest) {
        // Each DataLine is turned back into one String[] row, in message order.
        List<String[]> data = loadMemoryRequest.getDataLinesList().stream()
                .map(dataLine -> dataLine.getLineList().toArray(EMPTY_STRING_ARRAY))
                .collect(Collectors.toList());
        LoadParameters params = new LoadParameters();
        params.setDataFormat(LoadContext.Format.MEMORY);
        params.setData(data);

        // Memory and select loads have no path, so the source is named after this node's
        // identifier.
        LoadContext context = new LoadContext("Node " + Client.get().getNodeIdentifier(), "", params);
        VTable vTable = Schemas.getVTable(loadMemoryRequest.getSchemaName(), loadMemoryRequest.getVTableName());
        DataLoader dataLoader = DataLoaders.createMemoryLoader(context, masterNodeId, vTable, loadMemoryRequest.getRequestUniqueId(), -1L,
                loadMemoryRequest.getUser(), loadMemoryRequest.getVTableName());

        DataLoaders.runLoader(dataLoader);
    }

    /**
     * Not a network handler. It runs the loader and blocks on its future, so a loader failure
     * surfaces as ExecutionException and an interruption while waiting as InterruptedException.
     */
    public static void executeLoadSelect(int masterNodeId, int uniqueId, String user, String schemaName, String vTableName, InputStream inputStream) throws ExecutionException, InterruptedException {
        LoadParameters params = new LoadParameters();
        params.setDataFormat(LoadContext.Format.SELECT);

        LoadContext context = new LoadContext("Node " + Client.get().getNodeIdentifier(), "", params);
        VTable vTable = Schemas.getVTable(schemaName, vTableName);
        DataLoader dataLoader = DataLoaders.createSelectLoader(context, masterNodeId, vTable, uniqueId, -1L, user, vTableName, inputStream);
        Future<?> future = DataLoaders.runLoader(dataLoader);
        future.get();
    }
}
