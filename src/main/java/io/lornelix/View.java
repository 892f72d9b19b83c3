/*
 * Represents a SQL view over a virtual table and keeps its definition in a JSON file ending in
 * ".view". Creating a view parses the statement, takes the source virtual table from the parsed
 * result and maps each selected expression to a view field. It also fills the column-name mapping,
 * the field positions and the aggregate expression map that privilege checks use. Loading reads
 * the same JSON keys that saveMetadata writes, resolves the source table by schema and name, and
 * rebuilds the mappings from the stored fields without parsing again. Most data and privilege
 * calls go to the source virtual table.
 */
package io.lornelix;

import com.foundationdb.sql.StandardException;

import io.lornelix.atlas.AtlasBridge;
import io.lornelix.file.IO;
import io.lornelix.model.IColumn;
import io.lornelix.model.IView;
import io.lornelix.server.Cluster;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.ParserNoPrivileges;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.util.JsonHelper;
import io.lornelix.util.TimestampParser;
import io.lornelix.validation.FailureReason;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class View extends VTable implements IView {

	public static final int METADATA_VIEW_VERSION = 20200731;
	private static final int DEFAULT_VIEW_VERSION = 20190606;
	private static final Logger LOGGER = LogManager.getLogger(View.class);
	public static final String FILE_EXTENSION = ".view";

	private String statement;
	private List<Field> columns;

	/**
	 * Source virtual table. It is null until the statement is parsed or loaded, and it stays null
	 * when the loaded table cannot be found.
	 */
	private transient VTable vTable;
	private transient SQL sql;
	/**
	 * Keyed by source field name, with the exposed view column name as the value. getColMapping
	 * reads it.
	 */
	private final transient HashMap<String, String> colsMapping = new HashMap<>();
	/**
	 * View column names of aggregate selections, each with the expression tree it came from.
	 * isGranted uses it to reach the underlying columns.
	 */
	private final transient HashMap<String, Tree> compositeFields = new HashMap<>();
	/**
	 * Select index of each field. The key is the source name when columns are declared and the
	 * final name otherwise.
	 */
	private final transient HashMap<String, Integer> fieldPosition = new HashMap<>();

	public View(String name, Schema schema) {
		super(name, schema);
	}

	public View(String name, Schema schema, String statement, List<Field> columns, String username) throws StandardException {
		super(name, schema);
		this.statement = statement;
		this.columns = columns;
		// Fields are mapped only after a successful parse that produced a source table. buildSQL
		// throws on parse errors, so no half-mapped view is built.
		buildSQL(username);
		if (this.sql != null && this.vTable != null)
			mapFields();
	}

	/**
	 * Pairs each selected expression with a view field. A direct field is cloned so that renaming
	 * it leaves the source field unchanged. An aggregate gets a new field named after the declared
	 * column, or "col0", "col1" and so on when none are declared. For example, "SELECT a AS x,
	 * SUM(b)" with no declared columns gives the fields x and col0, and only col0 goes into
	 * compositeFields.
	 */
	private void mapFields() throws StandardException {
		List<Field> newFields = new ArrayList<>();
		int fieldCount = 0;
		boolean emptyColumns = this.columns.isEmpty();
		// Declared columns must match the select list one to one, because they are paired by index
		// below.
		if (!emptyColumns && this.columns.size() != this.sql.select.length)
			throw new StandardException("number of parameters in view definition is different than the number of selected fields");
		for (int i = 0; i < this.sql.select.length; i++) {
			Field fromVTableField = this.sql.select[i].getField();
			if (fromVTableField != null) {
				fromVTableField = fromVTableField.clone();
			} else {
				Tree tree = this.sql.select[i];
				if (tree instanceof AggregateOp) {
					String newColName = null;
					if (emptyColumns)
						newColName = "col" + fieldCount++;
					else
						newColName = this.columns.get(i).getName();
					fromVTableField = new Field().init(newColName, this.sql.select[i].getFieldType(), false, false);
					fromVTableField.setAggregateField(true);
					this.compositeFields.put(newColName, this.sql.select[i]);
				}
			}
			newFields.add(fromVTableField);
			String alias = this.sql.selectName[i];
			// A select name that differs from the source field name is an alias, and the alias
			// wins over the declared column name. An expression without alias has no select name.
			boolean hasAlias = alias != null && !fromVTableField.getName().equals(alias);
			if (!emptyColumns) {
				Field field = this.columns.get(i);
				String colName = hasAlias ? alias : field.getName();
				// A declared column takes its type from the selected expression, so a declared
				// type is never kept.
				field.setType(fromVTableField.getType());
				this.colsMapping.put(fromVTableField.getName(), colName);
				this.hfields.put(colName, fromVTableField);
			} else {
				String colName = hasAlias ? alias : fromVTableField.getName();
				fromVTableField.setName(colName);
				this.columns.add(fromVTableField);
				this.colsMapping.put(fromVTableField.getName(), colName);
				this.hfields.put(colName, fromVTableField);
			}
			this.fieldPosition.put(fromVTableField.getName(), i);

		}
		this.fields = newFields.toArray(new Field[0]);
	}

	/**
	 * Rebuilds the lookup maps from fields read from file. Declared columns are paired with fields
	 * by index, so the columns list needs an entry for each stored field.
	 */
	private void buildHFields() {
		for (int i = 0; i < this.fields.length; i++) {
			Field field = this.fields[i];
			this.fieldPosition.put(field.getName(), i);
			if (!this.columns.isEmpty()) {
				colsMapping.put(field.name, this.columns.get(i).getName());
				hfields.put(this.columns.get(i).getName(), field);
			} else {
				this.hfields.put(field.getName(), field);
			}
		}
	}

	@Override
	public String getStatement() {
		return this.statement;
	}

	@Override
	public long getCurrentNbLines() {
		return 0;
	}

	@Override
	public long getMemorySize() {
		return 0;
	}

	@Override
	public long getDicoMemorySize() {
		return 0;
	}

	@Override
	public List<? extends IColumn> columns() {
		return this.columns;
	}

	@Override
	public List<Field> getColumns() {
		return this.columns;
	}

	/**
	 * Parses lazily with the parser that skips privilege checks, because no user is known here.
	 * The method is synchronized so that two callers cannot both parse and map fields.
	 */
	public synchronized SQL getSQL() throws StandardException {
		if (this.sql == null) {
			buildSQL(null);
			mapFields();
		}
		return this.sql;
	}

	@Override
	public void create(String user, String statement) throws IOException {
		// The file is written before the view is registered in its source table and schema. The
		// metadata bridge is told only when the cluster keeps metadata.
		this.save();
		addToVTable();
		addToSchema();
		if (Cluster.needSaveMetadata()) {
			AtlasBridge bridge = AtlasBridge.getInstance();
			bridge.notifyViewCreation(this, bridge.createPropeties(user, statement));
		}
	}

	@Override
	public void drop() throws IOException {
		if (Cluster.needSaveMetadata()) {
			IO.delete(this.dirPath + FILE_EXTENSION);
		}
		this.schema.remove(this);
		if (this.vTable != null)
			this.vTable.removeView(this);
		if (Cluster.needSaveMetadata())
			AtlasBridge.getInstance().notifyViewDeletion(this);
	}

	@Override
	public VTable load() throws IOException {
		// Without a metadata file the view is returned as it is, with no statement and no source
		// table.
		String viewMetaData = this.dirPath + FILE_EXTENSION;
		if (!IO.fileExists(viewMetaData))
			return this;
		String vTableSchema;
		String vTableName;
		try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(viewMetaData))) {
			JsonObject object = reader.readObject();
			if (object.containsKey("version"))
				version = object.getInt("version");
			statement = object.getString("statement");
			vTableSchema = object.getString("vtable.schema");
			vTableName = object.getString("vtable.name");
			if (object.containsKey("columns")) {
				List<Field> list = new ArrayList<>();
				object.getJsonArray("columns").stream().map(v -> v.asJsonObject()).forEach(obj -> {
					Field f = new Field();
					// The version read just above decides how each stored field is decoded.
					list.add(Field.load(this.version, obj));
				});
				this.columns = list;
			}
			if (object.containsKey("creation")) {
				String creation = object.getString("creation");
				creationDate = LocalDateTime.parse(creation, TimestampParser.DATETIME_FMT);
			}
			if (object.containsKey("creationTS"))
				creationTS = object.getJsonNumber("creationTS").longValue();
			if (object.containsKey("fields")) {
				List<Field> list = new ArrayList<>();
				object.getJsonArray("fields").stream().map(v -> v.asJsonObject()).forEach(obj -> {
					Field f = new Field();
					list.add(Field.load(this.version, obj));
				});
				this.fields = list.toArray(new Field[0]);
			}
		}

		// When the source table is missing, the view is still added to its schema but not to a
		// table, and it is marked with a failure reason.
		this.vTable = Schemas.getVTable(vTableSchema, vTableName);
		buildHFields();
		addToSchema();
		if (this.vTable != null)
			addToVTable();
		else
			setFailureReason(FailureReason.VIEW_TABLE_NOT_LOADED);

		return this;
	}

	@Override
	public boolean saveIfOldVersion() throws IOException {
		boolean hasBeenUpgraded = false;
		String fullName = this.getFullName();
		// A loaded version other than the current default triggers a rewrite. saveMetadata resets
		// the version to the default, so a second call returns false.
		if (this.version != DEFAULT_VIEW_VERSION) {
			LOGGER.info("Saving metadata for view " + fullName);
			saveMetadata();
			hasBeenUpgraded = true;
		}
		return hasBeenUpgraded;
	}

	@Override
	public long unload() {
		return 0L;
	}

	@Override
	public synchronized Table getMain() {
		return this.vTable == null ? null : this.vTable.getMain();
	}

	@Override
	public List<Table> getTables() {
		return this.vTable == null ? Collections.emptyList() : this.vTable.getTables();
	}

	@Override
	public List<Filter> getFilters() {
		return this.vTable == null ? Collections.emptyList() : this.vTable.getFilters();
	}

	/**
	 * Only privilege codes 1 and 16 are checked. Any other code is granted without looking at the
	 * source table. Aggregate columns are replaced by the source columns in their expression, so
	 * SUM(b) exposed as col0 is checked as b. With no source table the answer is false.
	 */
	@Override
	public boolean isGranted(String user, int priv, Set<String> columns) {
		// only privileges 1 and 16 are checked against the underlying table
		if (priv != 1 && priv != 16)
			return true;

		// aggregate columns are replaced by the source columns they are built from
		Set<String> newColumns = new HashSet<String>();
		for (String column : columns) {
			Tree tree = this.compositeFields.get(column);
			if (tree != null) {
				for (Set<String> cols : tree.getFieldsName().values()) {
					newColumns.addAll(cols);
				}
			} else
				newColumns.add(column);

		}
		return this.vTable != null && this.vTable.isGranted(user, priv, newColumns);
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public String getColMapping(String colName) {
		// With no mapping, names pass through unchanged. Otherwise an unknown name gives null.
		if (colsMapping.isEmpty())
			return colName;
		return colsMapping.get(colName);
	}

	@Override
	public void save() throws IOException {
		saveMetadata();
	}

	@Override
	public void saveMetadata(boolean includeDictionary) throws IOException {
		// The version is set before the cluster check, so it becomes the default even when nothing
		// is written.
		this.version = DEFAULT_VIEW_VERSION;
		if (!Cluster.needSaveMetadata())
			return;
		String viewMetaData = this.dirPath + FILE_EXTENSION;
		try (JsonGenerator generator = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(viewMetaData, false)))) {
			generator.writeStartObject();
			generator.write("version", version);
			saveCreationDate(generator);
			generator.write("statement", statement);
			// Needs a resolved source table, because its schema and name are stored so that load
			// can find it again.
			generator.write("vtable.schema", vTable.getSchema().getName());
			generator.write("vtable.name", vTable.getName());

			generator.writeStartArray("columns");
			if (columns != null)
				for (Field field : columns)
					field.save(generator);
			generator.writeEnd();

			// The mapped fields are saved next to the declared columns, so load can rebuild both
			// without parsing.
			generator.writeStartArray("fields");
			if (this.fields != null)
				for (Field field : this.fields)
					field.save(generator);
			generator.writeEnd();

			generator.writeEnd();
		}

	}

	public void addToVTable() {
		this.vTable.addView(this);
	}

	public static boolean isViewMetadataFile(String filename) {
		return filename.endsWith(FILE_EXTENSION);
	}

	public boolean hasParseError() {
		// Also true when the statement was never parsed, as with a view loaded from file before
		// getSQL is called.
		return this.sql == null || this.sql.error != null;
	}

	public Integer getFieldPosition(String field) {
		return this.fieldPosition.get(field);
	}

	public VTable getVTable() {
		return vTable;
	}

	private void buildSQL(String username) throws StandardException {
		Parser parser;
		// With no user, the parser skips privilege checks. This is the path getSQL takes.
		if (username == null)
			parser = new ParserNoPrivileges(this.statement, null, true);
		else
			parser = new Parser(this.statement, null, true, username);
		// unqualified names are the tables of the view's schema
		parser.setCurrentSchema(getSchema());

		parser.parse();
		SQL sqlFromSource = parser.getSql();
		if (!StringUtils.isEmpty(sqlFromSource.error))
			throw new StandardException(sqlFromSource.error);
		// sql and vTable are assigned only after the error check, so a failed parse leaves the
		// previous values in place.
		this.sql = sqlFromSource;
		this.vTable = this.sql.vtable;
	}

	@Override
	protected String getSourceKeyword() {
		return "VIEW";
	}

	@Override
	public Map<String, Field> getHFieldsMapFullName() {
		// Returns the source table's full-name map, keyed by source fields and not by view column
		// names.
		return this.vTable.getHFieldsMapFullName();
	}

}
