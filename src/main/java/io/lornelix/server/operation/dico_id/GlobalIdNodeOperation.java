package io.lornelix.server.operation.dico_id;

import io.lornelix.Dictionary;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.AbstractDico;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DictionaryIdsError;
import io.lornelix.server.net.message.DictionaryIdsResponse;
import io.lornelix.server.net.message.SelfContentDictionaryIdsRequest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * On the primary master: gives each word its global id, adding the words it does not know yet to
 * the count distinct dictionary of the field.
 */
public class GlobalIdNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(GlobalIdNodeOperation.class);

    @NetMessageHandler
    public static void executeDictionaryIds(int nodeId, SelfContentDictionaryIdsRequest request) {
        NodeServer.executeOnPool(() -> doExecuteDictionaryIds(nodeId, request));
    }

    private static void doExecuteDictionaryIds(int nodeId, SelfContentDictionaryIdsRequest request) {
        try {
            VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getVTableName());
            if (vTable == null) {
                throw new IOException(String.format("Table `%s`.`%s` not found", request.getSchemaName(), request.getVTableName()));
            }
            Object[] words;
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getWords().toByteArray()))) {
                words = ValueConverter.read(in);
            }
            Dictionary dictionary = vTable.getDictionaries().getOrCreateDico(request.getFieldName(), Dictionary.Type.BYTE_CD);
            dictionary.ensureLoaded();
            if (!(dictionary.getDico() instanceof AbstractCountDistinctDico)) {
                dictionary.turnToCountDistinct();
            }
            AbstractDico dico = dictionary.getDico();
            DictionaryIdsResponse.Builder response = DictionaryIdsResponse.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId());
            synchronized (dico) {
                for (Object word : words) {
                    response.addIds(((AbstractCountDistinctDico) dico).addGlobal(word));
                }
            }
            NetworkService.instance().sendToNode(nodeId, response.build());
        } catch (Exception e) {
            String message = "Unable to give global ids: " + e.getMessage();
            LOGGER.error(message, e);
            NetworkService.instance().sendToNode(nodeId, DictionaryIdsError.newBuilder()
                    .setRequestUniqueId(request.getRequestUniqueId())
                    .setErrorMessage(message)
                    .build());
        }
    }
}
