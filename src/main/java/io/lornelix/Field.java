/*
 * Describes one column of a table: its name, type, dimension or value role, calculation source and
 * tree, join and timestamp precision. The constructor reads the default timestamp precision from
 * configuration and falls back to DAY. save writes the field as one JSON object, and load with
 * doLoad read it back, packing the role booleans into one "flags" integer at bit positions 0, 1,
 * 6, 7 and 8. clone builds a copy through init and then initFrom. equals, hashCode and compareTo
 * depend on the name alone.
 */
package io.lornelix;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.file.JsonExportable;
import io.lornelix.model.IColumn;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.Tree;

import java.io.IOException;
import java.util.Objects;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Field implements IColumn, Comparable<Field>, JsonExportable {
  private static final Logger LOGGER = LogManager.getLogger(Field.class);

  public enum TimeStampPrecision {
    YEAR,
    MONTH,
    DAY,
    HOUR,
    MINUTE,
    SECOND,
    MILLISECOND;

    public static boolean isDate(TimeStampPrecision val) {
      return val == YEAR || val == MONTH || val == DAY;
    }

    /**
     * Compares case-insensitively with the constant names, so "second" or "Millisecond" give true;
     * val must not be null.
     */
    public static boolean isSecondOrMS(String val) {
      return val.equalsIgnoreCase(SECOND.name()) || val.equalsIgnoreCase(MILLISECOND.name());
    }
  }

  public enum Type { 
  STRING, TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, TIMESTAMP, DATE, BOOLEAN;
    public static boolean isFloating(Type type) {
      return type == DOUBLE || type == FLOAT;
    }
  }

  /**
   * tableName and schemaName are set by setTable, initFrom or doLoad; an empty or null tableName
   * makes every name getter return the unqualified name.
   */
  private String tableName;
  private String schemaName;
  public String name;
  /** Name shown to the outside; when null, the internal name is used. */
  private String externalName;
  public Type type;
  public boolean isDim, isVal;
  private boolean isExpression = false;
  private boolean isJoinKey = false;
  private boolean isAggregateField = false;
  private int dimId;
  public int columnId;
  public int size;
  public String calcSource;
  public Tree calcTree;
  /**
   * -1 means unset; save writes precision and scale only when precision is not -1.
   */
  public int precision = -1;
  public int scale = -1;
  private int jdbcColumnType = -1;
  /**
   * Only doLoad sets this; -1 means no join, and ensureLoaded turns a non-negative id into a Join
   * object.
   */
  private int joinId = -1;
  private Join join;
  private String comment;
  private TimeStampPrecision tsPrecision;


  /**
   * An invalid configured value is logged and replaced by DAY rather than thrown, so building a
   * Field never fails on bad configuration.
   */
  public Field() {
    String ts = ConfOtherOptions.TIMESTAMP_PRECISION.getString();
    if (ts != null) {
      try {
        tsPrecision = TimeStampPrecision.valueOf(ts);
      } catch (IllegalArgumentException e) {
        LOGGER.warn("Invalid default value for " + ConfOtherOptions.TIMESTAMP_PRECISION.getKey()
            + " : " + ts);
        tsPrecision = TimeStampPrecision.DAY;
      }
    } else {
      tsPrecision = TimeStampPrecision.DAY;
    }
  }

  /**
   * Get the comment of the field.
   * 
   * @return the comment
   */
  public String getComment() {

    return this.comment;
  }

  /**
   * Set the comment of the field.
   * 
   * @param comment the comment to set
   */
  public void setComment(final String comment) {

    this.comment = comment;
  }

  public String getExternalName() {
    if (externalName == null) {
      return name;
    }
    return externalName;
  }

  public void setExternalName(String externalName) {
    this.externalName = externalName;
  }

  public int getColumnIdentifier() {
    return columnId;
  }

  public int getDimIdentifier() {
    return dimId;
  }

  public void setDimIdentifier(int dimId) {
    this.dimId = dimId;
  }

  public Tree getCalculationTree() {
    return calcTree;
  }

  public String getCalculationSource() {
    return calcSource;
  }

  public int getJdbcColumnType() {
    return jdbcColumnType;
  }

  public void setJdbcColumnType(int jdbcColumnType) {
    this.jdbcColumnType = jdbcColumnType;
  }

  /**
   * True for measure or dimension.
   */
  public boolean isIndexField() {
    return isDim || isVal;
  }

  /**
   * The two roles are exclusive, and picking either one also clears the aggregate flag.
   */
  public void setAsDimension() {
    isDim = true;
    isVal = false;
    isAggregateField = false;
  }

  public void setAsValue() {
    isDim = false;
    isVal = true;
    isAggregateField = false;
  }

  public void setAggregateField(boolean b) {
    this.isAggregateField = b;
  }

  public boolean isAggregateField() {
    return isAggregateField;
  }

  /**
   * Resolves the join from the loaded join id, if any.
   */
  public void ensureLoaded(final Table table) {
    // With no loaded join id, a join already set through setJoin is kept.
    if (joinId < 0) {
      return;
    }
    // When no join of the table has this id, join becomes null.
    join = table.getJoins().stream().filter(j -> j.getIdentifier() == joinId).findFirst()
        .orElse(null);
  }

  public int getJoinId() {
    return joinId;
  }

  /**
   * Can return null
   */
  public Join getJoin() {
    return join;
  }

  /**
   * A join can also be resolved later from its id with ensureLoaded().
   */
  public void setJoin(Join join) {
    this.join = join;
  }

  public void setTable(VTable vtable) {
    tableName = vtable.getName();
    schemaName = vtable.getSchema().getName();
  }

  /**
   * The table's own names are compared with equals, so a field with no table just returns false
   * here.
   */
  public boolean belongsTo(VTable table) {
    return table.getSchema().getName().equals(schemaName)
        && table.getName().equals(tableName);
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getFullTableName() {
    if (StringUtils.isEmpty(tableName)) {
      return "";
    }
    return schemaName + "." + tableName;
  }

  public VTable getVTable() {
    return Schemas.getVTable(schemaName, tableName);
  }

  public Field init(String name, Type type, boolean isDim, boolean isVal) {
    this.name = name;
    this.isDim = isDim;
    this.isVal = isVal;
    setType(type);
    return this;
  }

  public TimeStampPrecision getTimestampPrecision() {
    return tsPrecision;
  }

  public void setTimestampPrecision(TimeStampPrecision tsPrecision) {
    this.tsPrecision = tsPrecision;
  }

  /**
   * With schema "s", table "t" and name "c" the result is "s.t.c"; with no table it is just "c".
   */
  public String getFullName() {
    if (StringUtils.isEmpty(tableName)) {
      return name;
    }
    return schemaName + "." + tableName + "." + name;
  }

  /**
   * Each part gets its own backticks, for example `s`.`t`.`c`.
   */
  public String getFullQuotedName() {
    if (StringUtils.isEmpty(tableName)) {
      return "`" + name + "`";
    }
    return "`" + schemaName + "`.`" + tableName + "`.`" + name + "`";
  }

  /**
   * Return the full name if the table parameter is not the field's table, else the plain name.
   */
  public String getFullName(String table) {
    // Only the table name is compared, not the schema, so a same-named table in another schema
    // also yields the plain name.
    if (StringUtils.isEmpty(tableName) || table.equals(tableName)) {
      return name;
    }
    return schemaName + "." + tableName + "." + name;
  }

  /**
   * Return the full quoted name if the table parameter is not the field's table, else the
   * quoted plain name.
   */
  public String getFullQuotedName(String table) {
    if (StringUtils.isEmpty(tableName) || table.equals(tableName)) {
      return "`" + name + "`";
    }
    return "`" + schemaName + "`.`" + tableName + "`.`" + name + "`";
  }

  @Override
  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String getTypeName() {
    return type.name();
  }

  /**
   * A null type is ignored and keeps the previous type and size. size holds the byte width of
   * fixed-width types and 0 for DATE, STRING and TIMESTAMP.
   */
  public void setType(Type type) {
    if (type == null) {
      return;
    }
    this.type = type;
    switch(type) {
      case BOOLEAN:
      case TINYINT: size = 1; break;
      case SMALLINT: size = 2; break;
      case INT:
      case FLOAT: size = 4; break;
      case BIGINT:
      case DOUBLE: size = 8; break;
      case DATE:
      case STRING:
      case TIMESTAMP: size = 0; break;
    }
  }

  public void setCalculationSource(String calcSource) {
    this.calcSource = calcSource;
  }

  /**
   * The tree's result type overrides any type set earlier.
   */
  public void setCalcTree(Tree tree) {
    this.calcTree = tree;
    if (tree != null) {
      setType(tree.getFieldType());
    }
  }

  public boolean isPlainField() {
    return !isCalculatedField() && !isExpression() && !isAggregateField();
  }

  public boolean isDimension() {
    return isDim;
  }

  public boolean isValue() {
    return isVal;
  }

  public boolean isCalculatedField() {
    // A field with a calculation source that is flagged as an expression counts as an expression,
    // not as a calculated field.
    return calcSource != null && !isExpression();
  }

  public boolean isExpression() {
    return isExpression;
  }

  public void setExpression(boolean b) {
    isExpression = b;
  }

  public boolean isJoinKey() {
    return isJoinKey;
  }

  public void setIsJoinKey(boolean b) {
    isJoinKey = b;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public void setColumnId(int columnId) {
    this.columnId = columnId;
  }

  @Override
  public Field clone() {
    return clone(true);
  }

  /**
   * clone copies name, type and role through init, but never dimId or columnId; this copy takes
   * those, plus role and JDBC type, from valued.
   */
  public Field fullClone(Field valued) {
    final Field fi = clone(true);
    fi.dimId = valued.dimId;
    fi.columnId = valued.columnId;
    fi.isDim = valued.isDim;
    fi.isVal = valued.isVal;
    fi.jdbcColumnType = valued.jdbcColumnType;
    return fi;
  }

  /**
   * Copies everything except name, type, role, dimId, columnId and joinId. calcTree and join are
   * assigned by reference, so both fields share those objects.
   */
  public void initFrom(Field fi, boolean copyTable) {
    if (copyTable) {
      this.schemaName = fi.schemaName;
      this.tableName = fi.tableName;
    }
    this.externalName = fi.externalName;
    this.isExpression = fi.isExpression;
    this.isAggregateField = fi.isAggregateField;
    this.isJoinKey = fi.isJoinKey;
    this.calcSource = fi.calcSource;
    this.calcTree = fi.calcTree;
    this.precision = fi.precision;
    this.scale = fi.scale;
    this.comment = fi.comment;
    this.tsPrecision = fi.tsPrecision;
    this.join = fi.join;
    this.jdbcColumnType = fi.jdbcColumnType;
  }

  /**
   * new Field() sets tsPrecision from configuration first; initFrom then overwrites it with this
   * field's value.
   */
  public Field clone(boolean copyTable) {
    final Field fi = new Field().init(name, type, isDim, isVal);
    fi.initFrom(this, copyTable);
    return fi;
  }

  /**
   * Needs a non-null calcTree. Results are narrowed by a cast to the declared type, so for TINYINT
   * a tree value of 300 comes back as the byte 44.
   */
  public Object evalObject(Line line) {
    switch(type) {
    case BOOLEAN:
    case TINYINT:
      return (byte) calcTree.evalLong(line);
    case DATE:
    case STRING:
    case TIMESTAMP:
      return calcTree.evalStr(line).toString();
    case BIGINT:
      return calcTree.evalLong(line);
    case INT:
      return (int) calcTree.evalLong(line);
    case SMALLINT:
      return (short) calcTree.evalLong(line);
    case DOUBLE:
      return calcTree.evalDouble(line);
    case FLOAT:
      return (float) calcTree.evalDouble(line);
    }
    return null;
  }

  @Override
  public void save(JsonGenerator gene) throws IOException {
    gene.writeStartObject();
    if (schemaName != null) {
      gene.write("schema", schemaName != null ? schemaName : "");
    }
    if (tableName != null) {
      gene.write("table", tableName != null ? tableName : "");
    }
    gene.write("name", name);
    if (externalName != null) {
      gene.write("ext_name", externalName);
    }
    gene.write("type", type.name());
    // A resolved join's identifier wins over the stored joinId, so a join set through setJoin is
    // what gets saved.
    gene.write("join", join != null ? join.getIdentifier() : joinId);
    // doLoad reads each boolean back with IO.toBool at the same position, so the two methods must
    // use identical positions.
    gene.write("flags", IO.toInt(isDim, 0) | IO.toInt(isVal, 1)
        | IO.toInt(isExpression, 6) | IO.toInt(isJoinKey, 7) | IO.toInt(isAggregateField, 8));
    gene.write("dimId", dimId);
    gene.write("columnId", columnId);
    if (calcSource != null) {
      gene.write("calc", calcSource);
    }
    if (precision != -1) {
      gene.write("precision", precision);
      gene.write("scale", scale);
    }
    if (comment != null) {
      gene.write("comment", comment);
    }
    // DAY is left out, and doLoad restores DAY when "ts" is absent.
    if (tsPrecision != TimeStampPrecision.DAY) {
      gene.write("ts", tsPrecision.name());
    }
    gene.write("jdbcColumnType", jdbcColumnType);
    saveExtra(gene);
    gene.writeEnd();
  }

  /**
   * Subclasses add their own keys here, inside the same JSON object, before it is closed.
   */
  protected void saveExtra(JsonGenerator gene) throws IOException {}

  /**
   * An "alias" key selects AliasField, whose doLoad then restores the object; version is passed
   * through.
   */
  public static Field load(int version, JsonObject object) {
    Field f = object.containsKey("alias") ? new AliasField(null) : new Field();
    f.doLoad(version, object);
    return f;
  }

  protected Field doLoad(int version, JsonObject object) {
    schemaName = object.containsKey("schema") ? object.getString("schema") : null;
    tableName = object.containsKey("table") ? object.getString("table") : null;
    name = object.getString("name");
    externalName = object.containsKey("ext_name") ? object.getString("ext_name") : null;
    // Type.valueOf throws IllegalArgumentException on an unknown type name.
    type = Type.valueOf(object.getString("type"));
    joinId = object.getInt("join");
    int flags = object.getInt("flags");
    isDim = IO.toBool(flags, 0);
    isVal = IO.toBool(flags, 1);
    isExpression = IO.toBool(flags, 6);
    isJoinKey = IO.toBool(flags, 7);
    isAggregateField = IO.toBool(flags, 8);
    // Calling init runs setType, which recomputes size, since size itself is not stored in the
    // JSON.
    init(name, type, isDim, isVal);
    dimId = object.getInt("dimId");
    columnId = object.getInt("columnId");
    calcSource = object.containsKey("calc") ?object.getString("calc") : null;
    precision = object.containsKey("precision") ? object.getInt("precision") : -1;
    scale = object.containsKey("scale") ? object.getInt("scale") : -1;
    comment = object.containsKey("comment") ? object.getString("comment") : null;
    // Without a "ts" key, the precision is DAY, which save leaves out.
    if (object.containsKey("ts")) {
      // An unknown name throws here, unlike the constructor, which falls back to DAY.
      tsPrecision = TimeStampPrecision.valueOf(object.getString("ts"));
    } else {
      tsPrecision = TimeStampPrecision.DAY;
    }
    jdbcColumnType = object.containsKey("jdbcColumnType") ? object.getInt("jdbcColumnType") : -1;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class must match, so a Field and an AliasField with the same name are not equal.
    if (o == null || getClass() != o.getClass()) return false;
    Field field = (Field) o;
    return Objects.equals(name, field.name);
  }

  @Override
  public int hashCode() {

    return Objects.hash(name);
  }

  @Override
  public int compareTo(Field o) {
    // Plain string order of names; a field with a null name throws NullPointerException here.
    return name.compareTo(o.name);
  }

  @Override
  public String toString() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
