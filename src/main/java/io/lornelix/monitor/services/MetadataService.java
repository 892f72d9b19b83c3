/*
 * Builds the JSON text answered by the monitor's metadata requests: product version, the schemas
 * and tables a user may see, a table's columns, the dates that have recorded queries, this host's
 * master role, the user's monitor roles and table rights. It also triggers a reload of the dynamic
 * configuration. Each method streams into a fresh StringWriter through a JsonGenerator and returns
 * the text. Exceptions are caught and turned into the error text from WebUtils.generateError
 * instead of being thrown. The class keeps no fields, so the methods share no state and can be
 * called in any order.
 */
package io.lornelix.monitor.services;

import io.lornelix.AbstractTable;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.conf.ConfigurationService;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.WebRoutePrivilege;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.QueryList;
import io.lornelix.tree.SQL;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

public class MetadataService {

    /**
     * Returns a one-key object such as {"version":"..."}; a failure while reading the version
     * yields the error text instead.
     */
    public String getVersion() {
        final StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            final String version = Cluster.readProductVersion();
            builder.writeStartObject();
            builder.write("version", version);
            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }

    }

    /**
     * Return all schemas and tables
     */
    public String getSchemas(String user) {
        // When web authentication is off, WebUtils may replace the user, and a null result here
        // disables the schema-level rights check below.
        final String overrideUser = WebUtils.overrideEmptyUserWhenWebAuthDisable(user);
        final List<Schema> schemas = Schemas.getAll();
        final StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartArray();
            // Output shape is [{"name":schema,"tables":[{"name","type"},...]},...], with schemas
            // in the order Schemas.getAll returns them.
            for (Schema schema : schemas) {
                // this schema must not be shown to this user
                if (overrideUser != null && PrivilegeEntryPoint.checkRights(overrideUser, SQL.Operation.SHOW, schema, null) != null) {
                    continue;
                }

                builder.writeStartObject()
                       .write("name", schema.getName())
                       .writeStartArray("tables");
                // Views are dropped and WebUtils.doShow filters per table for the user; sorting by
                // name keeps the list stable between calls.
                final List<VTable> tables = schema.getAllVTables()
                                                  .stream()
                                                  .filter(v -> !v.isView() && WebUtils.doShow(v, overrideUser))
                                                  .sorted(Comparator.comparing(AbstractTable::getName))
                                                  .collect(Collectors.toList());

                for (VTable table : tables) {
                    builder.writeStartObject();
                    builder.write("name", table.getName());
                    builder.write("type", table.getTableType().toString());
                    builder.writeEnd();
                    // A table with an alias gets a second entry right after its own, carrying the
                    // alias name and type ALIAS, so clients can list both names.
                    if (table.getAliasName() != null) {
                        builder.writeStartObject();
                        builder.write("name", table.getAliasName());
                        builder.write("type", VTable.Type.ALIAS.toString());
                        builder.writeEnd();
                    }
                }
                // The first writeEnd closes the "tables" array and the second closes the schema
                // object; the order must match the opening calls.
                builder.writeEnd()
                       .writeEnd();
            }

            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    /**
     * Return columns for the current table
     */
    public String getColumns(String table) {
        final StringWriter sw = new StringWriter();
        // The name is resolved to a table and then to its VTable; an unknown name gives null,
        // which is handled inside the generator below.
        final VTable vtable = Schemas.getVTable(Schemas.getTableFromName(table));
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            if (vtable == null) {
                // The error object is written into the same generator, so the caller still gets a
                // single JSON document rather than an exception.
                WebUtils.generateError(builder, "This table does not exist");
            } else {
                builder.writeStartObject().writeStartArray("columns");
                // Columns are sorted by field name, not by declaration order, and
                // WebUtils.writeColumn serialises each one.
                Arrays.stream(vtable.fields).sorted(Comparator.comparing(field -> field.name))
                      .forEach(field -> WebUtils.writeColumn(field, builder));
                builder.writeEnd();
                builder.writeEnd();
            }
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    public String getDates() {
        // While the cluster is restarting, an error is returned before QueryList is touched.
        if (Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        final StringWriter sw = new StringWriter();
        try (JsonGenerator builder = Json.createGenerator(sw)) {

            builder.writeStartObject().writeStartArray("dates");
            for (String date : QueryList.getCurrent().getDates()) {
                builder.write(date);
            }
            builder.writeEnd();
            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    /**
     * Reports both master flags of this host, e.g. {"primary":true,"secondary":false}; unlike the
     * other methods, exceptions are not converted to error text here.
     */
    public String isPrimaryMaster() {
        StringWriter sw = new StringWriter();
        try (final JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            builder.write("primary", Cluster.getInstance().getHost().isPrimaryMaster());
            builder.write("secondary", Cluster.getInstance().getHost().isSecondaryMaster());
            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.toString();
        }
    }

    public Object getMonitorPrivileges(String user) {
        final StringWriter sw = new StringWriter();
        // With UI_RIGHTS off, checkRights is false and every role is reported with hasRole true
        // without asking the privilege system.
        boolean checkRights = ConfWebOptions.UI_RIGHTS.getBoolean();
        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject()
                   .writeStartArray("roles");
            Arrays.stream(WebRoutePrivilege.values())
                  .forEach(role -> {
                      // Each WebRoutePrivilege constant is looked up as the privilege of the same
                      // name, so the two name sets must line up for isGranted to check the right
                      // privilege.
                      boolean hasRole = !checkRights || PrivilegeEntryPoint.isGranted(user, PrivilegeNames.getByName(role.name()));
                      builder.writeStartObject();
                      builder.write("role", role.name());
                      builder.write("hasRole", hasRole);
                      builder.writeEnd();
                  });
            builder.writeEnd();
            builder.writeEnd();
            builder.close();
            sw.flush();
            return sw.getBuffer().toString();
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    /**
     * Synchronized so that concurrent reload requests on the same instance run one after another;
     * success answers with an empty JSON object.
     */
    public synchronized Object reloadConfiguration() {
        try {
            ConfigurationService.reloadDynamicOptionsAndBroadcast();
        } catch (Exception e) {
            return WebUtils.generateError(e);
        }
        return "{}";
    }

    public Object getTablePrivileges(String table, String user) {
        final StringWriter sw = new StringWriter();
        final VTable vTable = Schemas.getVTable(Schemas.getTableFromName(table));
        // The unknown-table and missing-SELECT cases return error text early, before any JSON is
        // generated.
        if (vTable == null) {
            return WebUtils.generateError("Table %s does not exist.", table);
        }

        // SELECT is the gate: a user without it gets no per-right breakdown at all.
        final Privilege.NoPrivilegeOn noAccess = PrivilegeEntryPoint.checkRights(user, SQL.Operation.SELECT, vTable);
        if (noAccess != null) {
            return WebUtils.generateError("You do not have enough rights on table %s.", table);
        }

        try (JsonGenerator builder = Json.createGenerator(sw)) {
            builder.writeStartObject();
            // Writes one boolean per Web.Right, keyed by the name of its SQL operation; a null
            // denial from checkRights means the operation is allowed, e.g.
            // {"SELECT":true,"DELETE":false}.
            for (Web.Right right : Web.Right.values()) {
                final SQL.Operation operation = right.getSQLOperation();
                final Privilege.NoPrivilegeOn no = PrivilegeEntryPoint.checkRights(user, operation, vTable);
                builder.write(operation.name(), no == null);

            }
            builder.writeEnd();
            builder.flush();
            builder.close();
            sw.flush();

            return sw.getBuffer().toString();
        } catch (Exception e) {
            return WebUtils.generateError(e);
        }
    }
}
