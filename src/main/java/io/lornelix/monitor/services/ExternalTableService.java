/*
 * Answers web requests about external databases with JSON strings. It lists the configured
 * database kinds, lists the tables a remote source exposes, and builds CREATE statements for
 * chosen tables and their schemas. A static map of supported databases is filled from a classpath
 * JSON resource, or from a single hive2 default when the resource is absent, so
 * loadConfigurationAtStartup must run before supportedDatabases has anything to report. Each
 * request handler decodes the body, reads its parameters through WebUtils and uses a fresh
 * Delegate to build the JDBC URL and reach the source. It writes either a result or an error into
 * one generator, and any exception becomes a separate error string.
 */
package io.lornelix.monitor.services;

import com.google.common.base.Joiner;

import io.lornelix.Delegate;
import io.lornelix.DelegateTableStructureHelper;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.sql.SQLDelegation;
import io.lornelix.monitor.WebUtils;
import io.lornelix.util.JsonHelper;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;

/**
 * Requests that query an external database and describe its tables.
 */
public class ExternalTableService {

  private static final Logger LOGGER = LogManager.getLogger(ExternalTableService.class);

  /**
   * Shared by all requests and filled during loading, keyed by the lowercased database name. Being
   * concurrent, it can be iterated while entries are still being added without throwing.
   */
  private static final Map<String, SupportedDb> SUPPORTED_DB_MAP = new ConcurrentHashMap<>();

  static final String HOST_PARAMETER = "host";
  static final String SOURCE_PARAMETER = "source";
  static final String DATABASE_PARAMETER = "database";
  private static final String DEST_SCHEMA_PARAMETER = "destination_schema";

  /**
   * Contains the supported databases informations.
   */
  public static final String SUPPORTED_DB_FILENAME = "supported_dbs.json";


  /**
   * Loads the supported database configuration, logging any failure.
   */
  public static void loadConfigurationAtStartup() {
    // Catching Throwable keeps startup going when the resource or a driver fails badly; the map
    // then holds only the entries put before the failure, possibly none.
    try {
      loadConfiguration();
    } catch (Throwable t) {
      LOGGER.error("Unable to load supported database configuration.", t);
    }
  }


  /**
   * Writes one object per supported database, in the map's unspecified iteration order;
   * jdbc_parameters is the raw string from the configuration, empty when none was given.
   */
  public String supportedDatabases() {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      builder.writeStartArray();

      for (SupportedDb supportedDb : SUPPORTED_DB_MAP.values()) {
        builder.writeStartObject();
        builder.write("name", supportedDb.name);
        builder.write("enable", supportedDb.enable);
        builder.write("scheme", supportedDb.scheme);
        builder.write("only_physical_table", supportedDb.onlyPhysical);
        builder.write("jdbc_parameters", supportedDb.defaultParameters);
        builder.writeEnd();
      }

      builder.writeEnd();
      // Closing before the buffer is read makes the generator push all pending output into sw.
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();

    } catch (Exception exc) {
      // On failure the partly written buffer is dropped and a separate error string is returned
      // instead.
      return WebUtils.generateError(exc);
    }
  }


  /**
   * Returns {"tables":[...],"schemas":[...]}, with one CREATE statement per requested table and
   * one per distinct target schema other than default.
   */
  public String generateCreateTable(Request request) {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      JsonObject json = WebUtils.decodeJsonBody(request.body());
      String host = WebUtils.extractJsonMandatory(HOST_PARAMETER, json, builder);
      String source = WebUtils.extractJsonMandatory(SOURCE_PARAMETER, json, builder);
      String database = WebUtils.extractJson(DATABASE_PARAMETER, json, false, "default", builder);
      String destSchema = WebUtils.extractJson(DEST_SCHEMA_PARAMETER, json, false, null, builder);
      // The external flag defaults to true when absent.
      final boolean isExternalTable = WebUtils.extractBooleanJson("external", json, false, true, builder);
      List<TableInput> tables = WebUtils.extractTableInput("tables", json, builder);

      if (StringUtils.isBlank(host) || StringUtils.isBlank(source)) {
        WebUtils.generateError(builder, "Parameter host and/or source are empty.");
        return sw.getBuffer().toString();
      }

      if (tables == null || tables.isEmpty()) {
        WebUtils.generateError(builder, "There is no tables specified to create.");
        return sw.getBuffer().toString();
      }

      Delegate delegate = new Delegate();
      String jdbcurl = delegate.generateJDBCURL(host, source, database,
        LoadAssistantService.extractJDBCParameters(json,
          HOST_PARAMETER, SOURCE_PARAMETER, "tables", "external", DATABASE_PARAMETER, DEST_SCHEMA_PARAMETER));
      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // The dialect supplies the quote character used for the source-side table names.
      final Dialect dialect = delegate.getDelegatorByType(source).getDialect();

      Set<String> schemas = new HashSet<>();

      builder.writeStartObject();

      builder.writeStartArray("tables");
      for (int i = 0; i < tables.size(); i++) {
        TableInput input = tables.get(i);

        // External tables never get the dimension flag; a table's own flag counts only when
        // external is false.
        final boolean isDimension = isExternalTable ? false : input.isDimension;
        String schema = input.schema;
        // Built from the raw input before any schema renaming, so it names the table at the
        // source, e.g. database db, schema s, table t with quote " gives "db"."s"."t".
        String tableFullName = input.getJDBCTableName(dialect.getQuoteToUse());

        // Only the local table name is filtered; the JDBC name keeps the table name as given.
        String tablename = DelegateTableStructureHelper.filterColumnName(input.table);

        // destination_schema wins for every table; otherwise database sales with schema eu becomes
        // sales_eu; a table with no schema goes to default; a schema without a database is kept as
        // is.
        if (StringUtils.isNotBlank(destSchema)) {
          schema = destSchema;
        } else if (input.hasDatabase() && input.hasSchema()) {
          schema = input.database + "_" + input.schema;
        } else if(!input.hasSchema()) {
          schema = "default";
        }

        // The set removes duplicates, so tables sharing a schema yield a single schema statement.
        schemas.add(schema);
        // This VTable exists only to render its SQL and is not kept.
        VTable vTable = new VTable(tablename, new Schema(schema));
        vTable.setJdbcTableName(tableFullName);
        vTable.setJdbcUri(jdbcurl);
        vTable.setFlag(VTable.Flag.EXTERNAL, isExternalTable);
        vTable.setFlag(VTable.Flag.DIMENSION, isDimension);
        builder.writeStartObject();
        builder.write("table_full_name", tableFullName);
        builder.write("schema", schema);
        builder.write("table", tablename);
        builder.write("sql", vTable.getSource(false));
        builder.writeEnd();

      }
      builder.writeEnd();

      // Create schemas
      builder.writeStartArray("schemas");
      // The comparison ignores case, so DEFAULT is dropped as well and no statement is generated
      // for it.
      schemas.removeIf(schema -> "default".equalsIgnoreCase(schema));
      Set<String> schemasToCreate = new HashSet<>(schemas);
      for (String schema : schemasToCreate) {
        builder.writeStartObject();
        builder.write("schema", schema);
        // The semicolon is added here for schema statements only; table SQL is written exactly as
        // returned.
        builder.write("sql", new Schema(schema).getSource() + ";");
        builder.writeEnd();
      }
      builder.writeEnd();

      builder.writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Show available tables.
   *
   * @param request the request holding the connection parameters
   * @param user the user the tables are listed for
   * @return the JSON list of tables, or an error
   */
  public String showTables(Request request, String user) {
    StringWriter sw = new StringWriter();
    try (JsonGenerator builder = Json.createGenerator(sw)) {
      JsonObject jObjectRequest = WebUtils.decodeJsonBody(request.body());
      String host = WebUtils.extractJsonMandatory(HOST_PARAMETER, jObjectRequest, builder);
      String source = WebUtils.extractJsonMandatory(SOURCE_PARAMETER, jObjectRequest, builder);
      String database = WebUtils.extractJson(DATABASE_PARAMETER, jObjectRequest, false, "default", builder);

      if (StringUtils.isBlank(host) || StringUtils.isBlank(source)) {
        WebUtils.generateError(builder, "Parameter host and/or source are empty.");
        return sw.getBuffer().toString();
      }

      Delegate delegate = new Delegate();
      // The delegation is looked up first so that a lookup error is reported before any URL is
      // built; its dialect and database support also shape the request and the output.
      JDBCDelegation delegatorByType = delegate.getDelegatorByType(source);
      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // An empty database is replaced by default only when the dialect does not list databases;
      // otherwise the empty value is passed on.
      if (StringUtils.isEmpty(database) && ! delegatorByType.getDialect().shouldShowDatabases()) {
        database = "default";
      }

      String jdbcurl = delegate.generateJDBCURL(
        host,
        source,
        database,
        LoadAssistantService.extractJDBCParameters(jObjectRequest,
          HOST_PARAMETER, SOURCE_PARAMETER, DATABASE_PARAMETER, DEST_SCHEMA_PARAMETER));
      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      List<ExternalShowTable> tables = delegate.showTables(jdbcurl, source, database, user);
      if (delegate.hasError()) {
        WebUtils.generateError(builder, delegate.getError());
        return sw.getBuffer().toString();
      }

      // Sorts the returned list in place by ExternalShowTable's natural ordering.
      Collections.sort(tables);
      // {
      builder.writeStartObject();
      // has_database tells the client whether each entry carries a database field.
      boolean supportDatabase = delegatorByType.hasDatabaseSupport();
      builder.write("has_database", supportDatabase);
      // "tables": [
      builder.writeStartArray("tables");
      for (ExternalShowTable externalShowTable : tables) {
        builder.writeStartObject();

        if (supportDatabase) // Do not put database if it is not supported ...
          builder.write("database", externalShowTable.getDatabase());

        builder.write("schema", externalShowTable.getSchema());
        builder.write("table", externalShowTable.getTable());
        builder.write("is_view", externalShowTable.isView());
        builder.writeEnd();
      }

      builder.writeEnd();
      // }
      builder.writeEnd();
      builder.close();
      sw.flush();
      return sw.getBuffer().toString();
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Used only when the resource is missing: hive2 with scheme hive2, enabled, not limited to
   * physical tables, with no parameters.
   */
  private static void loadDefaultConfiguration() {
    SUPPORTED_DB_MAP.put("hive2", new SupportedDb("hive2"));
  }

  /**
   * Load supported database configuration.
   */
  private static void loadConfiguration() {
    InputStream document = ExternalTableService.class.getClassLoader().getResourceAsStream(SUPPORTED_DB_FILENAME);

    if (document == null) {
      loadDefaultConfiguration();
      LOGGER.warn("No " + SUPPORTED_DB_FILENAME + " found. Keep support for databases : " + SUPPORTED_DB_MAP.keySet());
      return;
    }

    JsonObject jobj;
    try (JsonReader jsonReader = JsonHelper.createReader(document)) {
      jobj = jsonReader.readObject();
    }
    Set<String> notSupportedDbs = new HashSet<>();
    // A missing supported_dbs array makes this loop throw, which loadConfigurationAtStartup
    // catches and logs.
    for (JsonValue v : jobj.getJsonArray("supported_dbs")) {
      JsonObject opt = v.asJsonObject();
      // Each entry has its own try, so an entry lacking name, only_physical_table or driver (read
      // without defaults) is logged and skipped while the others still load.
      try {
        String name = opt.getString("name");
        boolean onlyPhysicalTable = opt.getBoolean("only_physical_table");
        String driverClass = opt.getString("driver");
        String parameters = opt.getString("jdbc_parameters", "");
        String jdbcUrlScheme = opt.getString("scheme", name);
        boolean enableDriver = true;

        // An entry with an empty driver is skipped entirely and never reaches the map.
        if (StringUtils.isEmpty(driverClass)) {
          notSupportedDbs.add(name);
          continue;
        }

        // A driver that cannot be loaded still leaves the entry registered, but with enable false,
        // and its name also appears in the warning.
        if (! Delegate.loadDriver(driverClass, false)) {
          notSupportedDbs.add(name);
          enableDriver = false;
        }

        SupportedDb supportedDb = new SupportedDb(name, jdbcUrlScheme, onlyPhysicalTable, enableDriver, parameters);
        // Gives "jdbc:" plus the lowercased scheme, e.g. scheme MySQL yields jdbc:mysql.
        String jdbc = supportedDb.jdbc();
        // Only one delegation is registered per scheme, so an existing delegation for that prefix
        // is kept.
        if (! Delegate.hasDelegation(jdbc)) {
          Drivers driver = Drivers.find(jdbc);
          Delegate.addDelegation(jdbc, new SQLDelegation(driver));
        }

        // A later entry with the same lowercased name replaces an earlier one.
        SUPPORTED_DB_MAP.put(supportedDb.name, supportedDb);
      } catch (Exception exc) {
        LOGGER.error("Error while parsing a supported database definition : " + v.toString(), exc);
      }
    }

    // The warning lists both the skipped entries and those left disabled.
    if (! notSupportedDbs.isEmpty())
      LOGGER.warn("Some databases can't be loaded from " + SUPPORTED_DB_FILENAME + " because the driver doesn't exist : " + Joiner.on(',').join(notSupportedDbs));

  }

  /**
   * A table of an external database to create.
   */
  public static class TableInput {
    private final String database;
    private final String schema;
    private final String table;
    private final boolean isDimension;

    /**
     * table has no default, so a body entry without it throws here; the boolean "type" field sets
     * the dimension flag and defaults to false.
     */
    public TableInput(JsonObject obj) {
      this.database = obj.getString("database", null);
      this.schema = obj.getString("schema", null);
      this.table = obj.getString("table");
      this.isDimension = obj.getBoolean("type", false);
    }

    public TableInput(String schema, String table) {
      this(null, schema, table, false);
    }

    public TableInput(String schema, String table, boolean isDimension) {
      this(null, schema, table, isDimension);
    }

    public TableInput(String database, String schema, String table, boolean isDimension) {
      this.database = database;
      this.schema = schema;
      this.table = table;
      this.isDimension = isDimension;
    }

    /**
     * Do we have an associated Database to this table.
     */
    public boolean hasDatabase() {
      // Only null counts as absent; an empty string still produces a quoted empty part in the JDBC
      // name.
      return database != null;
    }

    /**
     * Do we have an associated schema to this table.
     */
    public boolean hasSchema() {
      return schema != null;
    }

    /**
     * Generate JDBC table name based on quote, optional database and schema elements.
     *
     * @param quote the quote character of the dialect
     * @return the quoted table name
     */
    public String getJDBCTableName(char quote) {
      StringBuilder sb = new StringBuilder();

      if (hasDatabase()) {
        appendQuoted(sb, database, quote).append('.');
      }

      if (hasSchema()) {
        appendQuoted(sb, schema, quote).append('.');
      }

      appendQuoted(sb, table, quote);

      return sb.toString();
    }

    private static StringBuilder appendQuoted(StringBuilder sb, String name, char quote) {
      // Quote characters inside a name are doubled, e.g. quote " and name a"b give "a""b".
      String doubled = String.valueOf(quote) + quote;
      return sb.append(quote).append(name.replace(String.valueOf(quote), doubled)).append(quote);
    }

    public String getDatabase() {
      return database;
    }

    public String getSchema() {
      return schema;
    }

    public String getTable() {
      return table;
    }

    public boolean isDimension() {
      return isDimension;
    }
  }


  /**
   * Declaration of a supported database.
   */
  public static class SupportedDb {
    private final String name;
    private final String scheme;
    private final boolean onlyPhysical;
    private final boolean enable;
    private final String defaultParameters;

    public SupportedDb(String name) {
      this(name, name, false, true, "");
    }

    public SupportedDb(String name, String scheme, boolean onlyPhysical, boolean enable, String defaultParameters) {
      // Both name and scheme are lowercased, so lookups and JDBC prefixes are case-insensitive to
      // the configuration; a null name or scheme throws here.
      this.name = name.toLowerCase();
      this.scheme = scheme.toLowerCase();
      this.onlyPhysical = onlyPhysical;
      this.enable = enable;
      this.defaultParameters = defaultParameters;
    }

    public String jdbc() {
      return "jdbc:" + scheme;
    }
  }
}
