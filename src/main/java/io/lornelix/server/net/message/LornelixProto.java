/*
 * Holds the protobuf-java schema objects for 65 message types. For each type there is a Descriptor
 * that defines its fields and a GeneratedMessageV3.FieldAccessorTable that links those fields to
 * the generated message and builder methods. All of it is static state, so every message and every
 * thread using a given type shares the same two objects. Reflection-based calls on a generated
 * message run through its pair: the table finds the accessor, and the Descriptor supplies the
 * field definitions. Nested message types sit among the top-level ones, named with their parent as
 * a prefix, and every Descriptor belongs to a FileDescriptor, the type of the private field at the
 * end.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.Descriptors;

// Descriptor and field accessor table holders for the generated message types, from
// UpdateQueryPropertiesNotification.ExternalInformationValue through ArbiterAliveResponse,
// along with the file descriptor field.
public final class LornelixProto {
    /**
     * Fields come in pairs, one Descriptor followed by one FieldAccessorTable, for each message
     * type. The type is spelled out in the field name after the package path. Each name embeds the
     * package io.lornelix.server.net.message with dots turned into underscores, plus the message
     * name. Moving the package or renaming a message therefore renames these fields and every
     * reference to them. They are package-private, so only classes in this package can read them.
     * They are static final, so after class initialization they hold one fixed reference shared by
     * all threads.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateQueryPropertiesNotification_ExternalInformationValue_descriptor;
    /**
     * The dot between a parent and its nested type becomes an underscore, just as the package dots
     * do. So UpdateQueryPropertiesNotification.ExternalInformationValue gives the segment
     * UpdateQueryPropertiesNotification_ExternalInformationValue here. The Descriptor above still
     * reports getName() as ExternalInformationValue alone, and its getContainingType() returns the
     * parent type's Descriptor rather than null.
     */
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateQueryPropertiesNotification_ExternalInformationValue_fieldAccessorTable;
    /**
     * A Descriptor is immutable once its file is built, so one instance per type can serve every
     * KillQueryNotification and every thread without locking. It lists the type's fields, nested
     * types, enums and oneofs, and carries the options declared in the schema.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_KillQueryNotification_descriptor;
    /**
     * GeneratedMessageV3 reaches this table through the message's internalGetFieldAccessorTable().
     * Calls such as getField(FieldDescriptor), hasField and a builder's setField look up that
     * field's accessor here and invoke the matching generated method. A table paired with the
     * wrong Descriptor would send those reflective calls to the wrong accessors.
     */
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_KillQueryNotification_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_KillQueryRequest_descriptor;
    /**
     * A table is built from its Descriptor plus one camel-case name per field, so a field called
     * table_name becomes TableName and the table looks for getTableName and setTableName. It only
     * works after ensureFieldAccessorsInitialized(messageClass, builderClass) has resolved those
     * methods by reflection. A name with no matching method makes that binding throw a
     * RuntimeException.
     */
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_KillQueryRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_KillQueryResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_KillQueryResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_fieldAccessorTable;
    /**
     * Every name here has the fixed 47-character prefix
     * internal_static_io_lornelix_server_net_message_, then the message path, then _descriptor or
     * _fieldAccessorTable. For this type that is 47 + 37 + 11 = 95 characters. The language sets
     * no length limit on identifiers, so a long message name only makes the field name long.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_HighQueryRequestCompletedNotification_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_HighQueryRequestCompletedNotification_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_HighQueryFreezeNotification_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_HighQueryFreezeNotification_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_HighQueryUnfreezeNotification_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_HighQueryUnfreezeNotification_fieldAccessorTable;
    /**
     * A pair is declared whether or not a message has fields. For a message with none, the
     * Descriptor's getFields() is an empty list and the table resolves no accessors. The
     * Descriptor still names the type for reflection and printing.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ReloadConfigurationNotification_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ReloadConfigurationNotification_fieldAccessorTable;
    /**
     * Descriptor.findFieldByName and findFieldByNumber return null instead of throwing when no
     * such field exists. Generic code looking up a DeleteRequest field through this Descriptor
     * must therefore check the result before using it.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DeleteRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DeleteRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DeleteStartedResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DeleteStartedResponse_fieldAccessorTable;
    /**
     * Descriptor.toProto() turns this object back into a DescriptorProto, the schema in message
     * form. That lets the definition of DeleteErrorResponse be printed or sent at run time without
     * its .proto source.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DeleteErrorResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DeleteErrorResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DeleteQueryFinishedNotification_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DeleteQueryFinishedNotification_fieldAccessorTable;
    /**
     * Descriptor.getFile() leads from any of these descriptors to the FileDescriptor that owns it.
     * Through a field like this one, code outside this class can reach the whole file schema, with
     * its other messages, enums and services, even though the file-level field at the end is
     * private.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_CreateUserRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_CreateUserRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_CreateUserResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_CreateUserResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DropUserRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DropUserRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DropUserResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DropUserResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_IndexStateRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_IndexStateRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_IndexStateResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_IndexStateResponse_fieldAccessorTable;
    /**
     * DynamicMessage.newBuilder(descriptor) can build, parse and print
     * StartPartitionSynchronizeDataStream data from this Descriptor alone, without the generated
     * class. Such a DynamicMessage carries the same type, so its getDescriptorForType() is this
     * very object.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SelfContentPartitionSynchronize_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SelfContentPartitionSynchronize_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_PartitionSynchronizeExecutedInsertsSummary_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_PartitionSynchronizeExecutedInsertsSummary_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_PartitionSynchronizeInsertsExecutionError_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_PartitionSynchronizeInsertsExecutionError_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartSynchronizeStream_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartSynchronizeStream_fieldAccessorTable;
    /**
     * Two different types are both called IndexNamesEntry, one inside StartSynchronizeStream and
     * one inside SelfContentSynchronize. Only the parent prefix keeps their field names apart.
     * StartSynchronizeStream_IndexNamesEntry_descriptor and
     * SelfContentSynchronize_IndexNamesEntry_descriptor therefore refer to distinct Descriptors
     * that share the same getName().
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartSynchronizeStream_IndexNamesEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartSynchronizeStream_IndexNamesEntry_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SelfContentSynchronize_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SelfContentSynchronize_fieldAccessorTable;
    /**
     * The Entry suffix matches the name protobuf gives the synthetic type behind a map field. If
     * this is such a type, getOptions().getMapEntry() is true and it has exactly two fields: key,
     * numbered 1, and value, numbered 2. The parent's reflection then presents the map as a
     * repeated list of these entries.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SelfContentSynchronize_IndexNamesEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SelfContentSynchronize_IndexNamesEntry_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SynchronizeExecutedInsertsSummary_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SynchronizeExecutedInsertsSummary_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SynchronizeInsertsExecutionError_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SynchronizeInsertsExecutionError_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SelfContentDictionaryIdsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SelfContentDictionaryIdsRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DictionaryIdsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DictionaryIdsResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DictionaryIdsError_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DictionaryIdsError_fieldAccessorTable;
    /**
     * Descriptor does not override equals, so comparing a message's getDescriptorForType() with
     * this field matches only a type from this same FileDescriptor. A CheckTableForLockRequest
     * schema built separately, even from identical source, compares unequal.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_CheckTableForLockRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_CheckTableForLockRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_CheckTableForLockResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_CheckTableForLockResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_AcquireTableLockRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_AcquireTableLockRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_AcquireTableLockResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_AcquireTableLockResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ReleaseTableLockRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ReleaseTableLockRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ReleaseTableLockResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ReleaseTableLockResponse_fieldAccessorTable;
    /**
     * getFields() returns fields in the order they are declared in the schema, not sorted by field
     * number. Code that needs SetConfigRequest fields in number order has to sort them by each
     * FieldDescriptor's getNumber().
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SetConfigRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SetConfigRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SetConfigResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SetConfigResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ShowMastersRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ShowMastersRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ShowMastersResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ShowMastersResponse_fieldAccessorTable;
    /**
     * If MonitorPortsEntry is a map entry, protobuf allows its key to be only an integral, bool or
     * string type, never a float, bytes, enum or message. Its value may be any type except another
     * map.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ShowMastersResponse_MonitorPortsEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ShowMastersResponse_MonitorPortsEntry_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_NodeStatusRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_NodeStatusRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_NodeStatusResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_NodeStatusResponse_fieldAccessorTable;
    /**
     * NodeStatus is nested in NodeStatusResponse without the Entry suffix, so nothing in its name
     * marks it as a map entry. Calling getOptions().getMapEntry() on this Descriptor is the
     * run-time way to tell an ordinary nested message from a map's entry type.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateLicenseRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateLicenseRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateLicenseSuccessResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateLicenseSuccessResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateLicenseFailureResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateLicenseFailureResponse_fieldAccessorTable;
    /**
     * For any oneof in EndDataStream, the Descriptor's getOneofs() lists it and the table below
     * holds a matching OneofAccessor. GeneratedMessageV3.getOneofFieldDescriptor uses that
     * accessor to report which member is set, or null when none is.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_EndDataStream_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_EndDataStream_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DataFlowRecipientStatus_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DataFlowRecipientStatus_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_DataFlowRecipientClosed_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_DataFlowRecipientClosed_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartSendRowDataStream_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartSendRowDataStream_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SelfContentSendRow_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SelfContentSendRow_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateNodeStatus_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateNodeStatus_fieldAccessorTable;
    /**
     * getContainingType() here returns UpdateNodeStatus's Descriptor, while for a top-level type
     * such as InitNode below it returns null. Code that climbs from a nested type up through its
     * parents has to stop on that null.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_UpdateNodeStatus_RemoteNodeStatusEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_UpdateNodeStatus_RemoteNodeStatusEntry_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_InitNode_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_InitNode_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_MigrateCluster_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_MigrateCluster_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_OpenCluster_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_OpenCluster_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_SuspendCluster_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_SuspendCluster_fieldAccessorTable;
    /**
     * getNestedTypes() and getEnumTypes() list the types declared inside StartElection. Its inner
     * messages and enums, if it has any, can be reached from this Descriptor even where this class
     * declares no field for them.
     */
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_StartElection_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_StartElection_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ReInitCluster_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ReInitCluster_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ArbiterAliveRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ArbiterAliveRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_io_lornelix_server_net_message_ArbiterAliveResponse_descriptor;
    /**
     * This is the last pair in the class. Wherever a parent's pair appears here, its nested type's
     * pair comes right after it: ShowMastersResponse_MonitorPortsEntry follows
     * ShowMastersResponse, and UpdateNodeStatus_RemoteNodeStatusEntry follows UpdateNodeStatus.
     */
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_io_lornelix_server_net_message_ArbiterAliveResponse_fieldAccessorTable;
    /**
     * Unlike the 130 pair fields, this one is private and not final. Only LornelixProto's own code
     * can read or assign it, and the compiler allows it to be reassigned. A FileDescriptor is the
     * built form of a whole schema file and owns the message Descriptors declared in it.
     */
    private static Descriptors.FileDescriptor descriptor;
}
