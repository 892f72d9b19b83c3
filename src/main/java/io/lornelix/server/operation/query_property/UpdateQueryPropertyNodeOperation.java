/*
 * Applies a notification of query-property updates from the master node to this node's record of
 * that query. The record is keyed by request id plus sub-request id and created if absent. Each
 * update's property id selects a property, and a matching handler checks that the expected value
 * field is present, builds the value object and stores it on the record, or logs a warning and
 * skips that update if the field is missing. Load status, add-index status, index information,
 * sub-index information and external information have their own handlers; every other property is
 * stored as a string. After all updates the record is marked loaded.
 */
package io.lornelix.server.operation.query_property;

import io.lornelix.server.NodeServer;
import io.lornelix.server.events.AddIndexStatus;
import io.lornelix.server.events.DefaultAddIndexStatus;
import io.lornelix.server.events.LoadStatus;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

public class UpdateQueryPropertyNodeOperation {

  private static final Logger LOGGER = LogManager.getLogger(UpdateQueryPropertyNodeOperation.class);

  /**
   * Network entry point; the work is moved onto the node pool so the message-receiving thread
   * returns immediately.
   */
  @NetMessageHandler
  public static void asyncExecute(int masterNodeId, UpdateQueryPropertiesNotification notification) {
    NodeServer.executeOnPool(() -> execute(masterNodeId, notification));
  }

  public static void execute(int masterNodeId, UpdateQueryPropertiesNotification notification) {
    QueryList.QueryIdentifier queryIdentifier = new QueryList.QueryIdentifier(notification.getRequestUniqueId(), notification.getSubRequestId());
    QueryInfo queryInfo = QueryList.getCurrent().createIfAbsent(queryIdentifier, masterNodeId);
    // Updates are applied one by one in the order they appear in the notification.
    notification.getUpdateQueryPropertiesList().forEach(updateQueryProperty -> processUpdateQueryProperty(queryInfo, updateQueryProperty));
    // Called even when some updates were skipped with a warning.
    queryInfo.loaded();
  }

  private static void processUpdateQueryProperty(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    // The property id indexes the QUERY_PROPERTY_VALUES array directly, so an id outside its
    // bounds throws ArrayIndexOutOfBoundsException and stops the remaining updates.
    QueryProperty queryProperty = QueryInfo.QUERY_PROPERTY_VALUES[updateQueryProperty.getPropertyId()];
    switch (queryProperty) {
      case LOAD_STATUS:
        processLoadStatus(queryInfo, updateQueryProperty);
        break;
      case ADD_INDEX_STATUS:
        processAddIndexStatus(queryInfo, updateQueryProperty);
        break;
      case INDEX_INFORMATION:
        processIndexInformation(queryInfo, updateQueryProperty);
        break;
      case SUB_INDEX_INFORMATION:
        processSubIndexInformation(queryInfo, updateQueryProperty);
        break;
      case EXTERNAL_INFORMATION:
        processExternalInformation(queryInfo, updateQueryProperty);
        break;
      default:
        // Any property without a dedicated case is expected to carry a string value.
        processStringValue(queryInfo, queryProperty, updateQueryProperty);
        break;
    }
  }

  private static void processLoadStatus(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    // A missing value field leaves the query record unchanged for this property; the remaining
    // updates still run.
    if (!updateQueryProperty.hasLoadStatusValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, LoadStatusValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    UpdateQueryPropertiesNotification.LoadStatusValue loadStatusValue = updateQueryProperty.getLoadStatusValue();
    // Constructor arguments in order: bytes processed so far, total file size, insert count, error
    // count.
    LoadStatus loadStatus = new LoadStatus(loadStatusValue.getCurrentFileSizeProcessed(), loadStatusValue.getTotalFileSize(), loadStatusValue.getTotalInsert(), loadStatusValue.getTotalError());
    queryInfo.setLoadStatus(loadStatus);
  }

  private static void processAddIndexStatus(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    if (!updateQueryProperty.hasAddIndexStatusValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, AddIndexStatusValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    UpdateQueryPropertiesNotification.AddIndexStatusValue addIndexStatusValue = updateQueryProperty.getAddIndexStatusValue();
    // Built from the total insert count and the total line count.
    AddIndexStatus addIndexStatus = new DefaultAddIndexStatus(addIndexStatusValue.getTotalInsert(), addIndexStatusValue.getTotalLines());
    queryInfo.setAddIndexStatus(addIndexStatus);
  }

  private static void processIndexInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    if (!updateQueryProperty.hasIndexInformationValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, IndexInformationValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    QueryIndexInformation queryIndexInformation = readQueryIndexInformation(updateQueryProperty);
    queryInfo.setIndexInformation(queryIndexInformation);
  }

  /**
   * Reads the same IndexInformationValue payload as INDEX_INFORMATION, but hands it to
   * addSubIndexInformation instead of setIndexInformation.
   */
  private static void processSubIndexInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    if (!updateQueryProperty.hasIndexInformationValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, IndexInformationValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    QueryIndexInformation queryIndexInformation = readQueryIndexInformation(updateQueryProperty);
    queryInfo.addSubIndexInformation(queryIndexInformation);
  }

  /**
   * Converts the hit dimension and hit column id lists to bitmaps; for example, a list [3, 1, 3]
   * becomes the set {1, 3}, since duplicates collapse and order is not kept.
   */
  private static QueryIndexInformation readQueryIndexInformation(UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    UpdateQueryPropertiesNotification.IndexInformationValue indexInformationValue = updateQueryProperty.getIndexInformationValue();
    return new QueryIndexInformation(
            indexInformationValue.getTableName(), indexInformationValue.getVTableName(),
            toRoaringBitmap(indexInformationValue.getHitDimsList()),
            toRoaringBitmap(indexInformationValue.getHitColsList()),
            indexInformationValue.getComputedJoins());
  }

  private static RoaringBitmap toRoaringBitmap(Collection<Integer> integers) {
    // An empty list yields an empty bitmap, not null.
    RoaringBitmap roaringBitmap = new RoaringBitmap();
    integers.forEach(roaringBitmap::add);
    return roaringBitmap;
  }

  private static void processExternalInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    if (!updateQueryProperty.hasExternalInformationValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, ExternalInformationValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    UpdateQueryPropertiesNotification.ExternalInformationValue externalInformationValue = updateQueryProperty.getExternalInformationValue();
    QueryExternalInformation queryExternalInformation = new QueryExternalInformation(
            externalInformationValue.getJdbcTableName(),
            externalInformationValue.getDialect(),
            externalInformationValue.getDuration(),
            externalInformationValue.getNbRowsFetched(),
            externalInformationValue.getQueryExecutionDuration(),
            externalInformationValue.hasError() ? externalInformationValue.getError() : null
    );
    queryInfo.setExternalInformation(queryExternalInformation);
  }

  /**
   * Fallback for every property without a structured handler; the property itself is passed
   * through to setQueryProperty with the string value.
   */
  private static void processStringValue(QueryInfo queryInfo, QueryProperty queryProperty, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
    if (!updateQueryProperty.hasStringValue()) {
      LOGGER.warn("Unable to process query-info update for query {}:{}, StringValue expected but not found.", queryInfo.getUniqueId(), queryInfo.getSubId());
      return;
    }
    queryInfo.setQueryProperty(queryProperty, updateQueryProperty.getStringValue());
  }
}
