/*
 * Turns a query's property changes into one notification and sends it to every other running node.
 * Each event's value is encoded by addProperty according to its runtime type: load and add-index
 * progress, index hit information and external-source details get structured fields, and anything
 * else is sent as its string form. Null values add nothing, and a collection adds one update per
 * element, recursively. When no update remains, nothing is sent.
 */
package io.lornelix.server.operation.query_property;

import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.AddIndexStatus;
import io.lornelix.server.events.LoadStatus;
import io.lornelix.server.events.QueryChangeEvent;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;

/**
 * Sends the changed properties of a query to the other nodes, so that each node's query list
 * shows the query as the master sees it.
 */
public class UpdateQueryPropertyMasterOperation {

    /**
     * uniqueId and subId identify the request and sub-request the receiving nodes apply the
     * updates to.
     */
    public static void execute(int uniqueId, int subId, List<QueryChangeEvent> events) {
        UpdateQueryPropertiesNotification.Builder builder = UpdateQueryPropertiesNotification.newBuilder()
                .setRequestUniqueId(uniqueId)
                .setSubRequestId(subId);
        for (QueryChangeEvent event : events) {
            addProperty(builder, event.getProperty(), event.getValue());
        }
        // For example, events whose values are all null or empty collections give zero updates,
        // and sending is skipped.
        if (builder.getUpdateQueryPropertiesCount() == 0) {
            return;
        }
        UpdateQueryPropertiesNotification notification = builder.build();
        int localNodeId = Client.get().getNodeIdentifier();
        int nodeCount = Cluster.getInstance().getNodes().getRunningNodeCount();
        // Targets node ids from 0 up to the running count minus one, skipping this node; with 3
        // running nodes and local id 1 it sends to 0 and 2.
        for (int nodeId = 0; nodeId < nodeCount; nodeId++) {
            if (nodeId != localNodeId) {
                NetworkService.instance().sendToNode(nodeId, notification);
            }
        }
    }

    /**
     * A null value is not sent. A collection (the sub-index information) gives one update per
     * element.
     */
    private static void addProperty(UpdateQueryPropertiesNotification.Builder builder, QueryProperty property, Object value) {
        // A null inside a collection is skipped the same way, because elements come back through
        // this method.
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                // Each element keeps the property of the enclosing collection, and nested
                // collections are flattened by the recursion.
                addProperty(builder, property, element);
            }
            return;
        }
        UpdateQueryPropertiesNotification.UpdateQueryProperty.Builder update = UpdateQueryPropertiesNotification.UpdateQueryProperty.newBuilder()
                .setPropertyId(property.ordinal());
        if (value instanceof LoadStatus) {
            LoadStatus loadStatus = (LoadStatus) value;
            update.setLoadStatusValue(UpdateQueryPropertiesNotification.LoadStatusValue.newBuilder()
                    .setCurrentFileSizeProcessed(loadStatus.getLoadProgression())
                    .setTotalFileSize(loadStatus.getTotalLoadProgression())
                    .setTotalInsert(loadStatus.getTotalInsert())
                    .setTotalError(loadStatus.getTotalError()));
        } else if (value instanceof AddIndexStatus) {
            AddIndexStatus addIndexStatus = (AddIndexStatus) value;
            update.setAddIndexStatusValue(UpdateQueryPropertiesNotification.AddIndexStatusValue.newBuilder()
                    .setTotalInsert(addIndexStatus.getTotalInsert())
                    .setTotalLines(addIndexStatus.getTotalLines()));
        } else if (value instanceof QueryIndexInformation) {
            QueryIndexInformation information = (QueryIndexInformation) value;
            update.setIndexInformationValue(UpdateQueryPropertiesNotification.IndexInformationValue.newBuilder()
                    .setTableName(nonNull(information.getTableName()))
                    .setVTableName(nonNull(information.getVTableName()))
                    .addAllHitDims(toList(information.getHitDims()))
                    .addAllHitCols(toList(information.getHitCols()))
                    .setComputedJoins(information.getComputedJoins()));
        } else if (value instanceof QueryExternalInformation) {
            QueryExternalInformation external = (QueryExternalInformation) value;
            UpdateQueryPropertiesNotification.ExternalInformationValue.Builder externalValue =
                    UpdateQueryPropertiesNotification.ExternalInformationValue.newBuilder()
                            .setJdbcTableName(nonNull(external.getJdbcTableName()))
                            .setDialect(nonNull(external.getDialect()))
                            .setDuration(external.getDuration())
                            .setNbRowsFetched(external.getNbRowsFetched())
                            .setQueryExecutionDuration(external.getQueryExecutionDuration());
            // The error is optional in the message and set only when present, so its absence means
            // no error rather than an empty one.
            if (external.getError() != null) {
                externalValue.setError(external.getError());
            }
            update.setExternalInformationValue(externalValue);
        } else {
            // Any other value type falls back to its toString form.
            update.setStringValue(value.toString());
        }
        builder.addUpdateQueryProperties(update);
    }

    /**
     * Keeps null strings out of the protobuf setters, which reject null.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * A null bitmap gives an empty list; otherwise the values come in the bitmap's ascending
     * iteration order.
     */
    private static List<Integer> toList(RoaringBitmap bitmap) {
        List<Integer> list = new ArrayList<>();
        if (bitmap != null) {
            for (int value : bitmap) {
                list.add(value);
            }
        }
        return list;
    }
}
