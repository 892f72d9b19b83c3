/*
 * Parses the text of an ALTER TABLE statement into the owner parser's shared SQL object. It
 * resolves the target VTable, then dispatches on the verb (ADD, FORCE, DROP, SET, COMPACT) and on
 * a following keyword to a handler that sets sql.operation and validates the request. Handlers
 * that change table metadata do so only when the owner is not master parsing, so on the master
 * node the same code only validates. ADD INDEX is the longest path: it reserves a name, builds or
 * fetches the index definition, rejects duplicates, picks an existing source index or delegates
 * for EXTERNAL tables, and records which source dimensions and columns feed each new field.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.google.common.collect.Sets;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.SmartOptimizer;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.find.IndexChecker;
import io.lornelix.tree.find.IndexFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParseAlter {
  private static final Logger LOGGER = LogManager.getLogger(ParseAlter.class);

  /** The Parser. */
  private final Parser owner;

  /** The structure of the sql query. */
  private final SQL sql;

  /**
   * Holds the SQL instance the owner returns at construction time; every handler writes its result
   * into that same object, so a later replacement of the owner's SQL is not seen here.
   */
  public ParseAlter(Parser owner) {
    this.owner = owner;
    this.sql = owner.getSql();
  }

  /**
   * Parse ALTER TABLE
   */
  public void parseAlter(String s) throws StandardException, IOException {
    final SParse src = new SParse(s);
    final String sep = " \r\n\t";

    // The first token is consumed without checking its value, so only ALTER statements should be
    // routed here.
    src.next(sep); // skip ALTER

    // retrieve the object of operation (currently only TABLE)
    String what = src.next(sep);
    // equalsIgnoreCase on the literal tolerates null, so a statement that ends after ALTER fails
    // with "Alter not supported on null".
    if (!"table".equalsIgnoreCase(what)) {
      throw new StandardException("Alter not supported on " + what);
    }

    // retrive the table
    String name = src.next(sep).replace("`", "");

    // NONE is the starting value; each handler overwrites it, so a failure before dispatch leaves
    // the operation as NONE.
    sql.operation = SQL.Operation.NONE;
    sql.vtable = owner.parseTableName(name);
    // A dummy VTable is rejected the same way as a table that cannot be found.
    if (sql.vtable == null || sql.vtable.isDummy()) {
      throw new StandardException("Unknown table " + name);
    }

    // parse the sub query of ALTER TABLE
    String op = src.next(sep);
    // FORCE reads the same clause forms as ADD; forceIndex only changes the outcome for the INDEX
    // form.
    if ("add".equalsIgnoreCase(op)) {
      parseAlterAdd(src, sep, false);
    } else if ("force".equalsIgnoreCase(op)) {
      parseAlterAdd(src, sep, true);
    } else if ("drop".equalsIgnoreCase(op)) {
      parseAlterDrop(src, sep);
    } else if ("set".equalsIgnoreCase(op)) {
      parseAlterSet(src, sep);
    } else if ("compact".equalsIgnoreCase(op)) {
      parseAlterCompact(src, sep);
    } else {
      throw new StandardException("Alter table with " + op + " not supported");
    }
  }

  /**
   * Parse ALTER TABLE...ADD operation
   */
  private void parseAlterAdd(
      final SParse src, final String sep, final boolean forceIndex)
      throws StandardException {

    // INDEX | [MAIN INDEX] | COLUMNS | FILTER
    final String colDef = src.next(",)", "(", ")");
    // colDef is the next chunk up to ',' or ')', with '(' and ')' given as grouping characters;
    // '(' is also a separator here, so "index(a,b)" yields the keyword "index".
    final SParse col = new SParse(colDef);
    String colName = col.next(sep + "(").toLowerCase();
    // A limited VTable always produces a main index; MAIN INDEX can force the flag on but nothing
    // here can turn it off.
    boolean isMainIndex = sql.vtable.isLimited();
    // MAIN must be followed by INDEX, so "MAIN COLUMNS" is rejected instead of being read as ADD
    // COLUMNS.
    if ("main".equalsIgnoreCase(colName)) {
      colName = col.next(sep + "(").toLowerCase();
      if (!"index".equalsIgnoreCase(colName)) {
        throw new StandardException("Alter table , expected 'INDEX' after 'MAIN'");
      }
      isMainIndex = true;
    }
    if ("index".equalsIgnoreCase(colName)) {
      // Each sub-handler receives the whole chunk, keyword included, and parses it again.
      parseAlterAddIndex(colDef, isMainIndex, forceIndex);
    } else if ("columns".equalsIgnoreCase(colName)) {
      parseAlterAddColumns(colDef);
    } else if ("filter".equalsIgnoreCase(colName)) {
      parseAlterAddFilter(colDef);
    } else {
      throw new StandardException("Alter table with " + colName + " not supported");
    }
  }

  /**
   * Parse ALTER TABLE...ADD INDEX operation
   */
  private void parseAlterAddIndex(String colDef, boolean isMainIndex, boolean forceIndex)
      throws StandardException {
    sql.operation = SQL.Operation.ADD_INDEX;
    if (sql.getVTable().isTemporaryTable()) {
      throw new StandardException("You can't add index on a temporary table");
    }

    // Name precedence: the owner's main index to use, then a name given in the definition, then a
    // generated name; the last two are reserved on the VTable.
    final Optional<String> indexToUse = owner.getMainIndexToUse();
    if (indexToUse.isPresent()) {
      sql.nameInsert = indexToUse.get();
    } else {
      String userNameForIndex = ParseIndex.extractIndexName(colDef);

      if (userNameForIndex != null) {
        sql.nameInsert = sql.getVTable().reserveNewTablename(userNameForIndex);
      } else {
        sql.nameInsert = sql.getVTable().reserveNewTablename();
      }
    }

    // A copy, so removing the target index below does not alter the VTable's own list.
    final List<Table> tablesToCheck = new ArrayList<>(sql.getVTable().tables);
    Table tableInsert = null;
    final List<RefTree> vref =
        new ArrayList<RefTree>();
    // parse the index and try to use it
    final ParseIndex indexParser =
        new ParseIndex(owner, sql.getVTable(), sql.vtable.hfields, new ArrayList<>());
    try {
      // When the owner is adding the definition, the index is built and created here; otherwise it
      // already exists under nameInsert and is removed from the candidates so it is not compared
      // with itself.
      if (owner.isAddIndexDefinition()) {
        tableInsert = indexParser.addIndex(colDef, sql.nameInsert, isMainIndex, forceIndex);
        // The name is read back from the table because addIndex may settle on a different one than
        // the reserved name.
        sql.nameInsert = tableInsert.getName();
        tableInsert.create();
      } else {
        // index already done when parsing the request so get the tableToInsert
        tableInsert = sql.getVTable().getTable(sql.nameInsert);
        sql.nameInsert = tableInsert.getName();
        tablesToCheck.remove(tableInsert);
      }
      // Any candidate that deepEquals the new index blocks creation; the first match is named in
      // the error.
      final Optional<Table> alreadyHasIndex = alreadyHasIndex(tablesToCheck, tableInsert);
      if (alreadyHasIndex.isPresent()) {
        throw new StandardException(
            "Index won't be created because it already exists with the name "
                + alreadyHasIndex.get().getFullName());
      }

      sql.setTableInsert(tableInsert);

      // retrieve the table used to create it
      for (final Field fi : sql.getTableToInsert().fields) {
        if (StringUtils.isEmpty(fi.getTableName()) || fi.belongsTo(sql.getVTable())) {
          final RefTree ref = new RefTree(sql.getVTable(), fi);
          vref.add(ref);
        }
      }
      // EXTERNAL tables with joins skip the source-index search entirely and go to delegation.
      final boolean forceDelegate =
          sql.getVTable().hasFlag(VTable.Flag.EXTERNAL)
              && !sql.getTableToInsert().getJoins().isEmpty();
      if (forceDelegate && SynchronizeHelper.supportStreamSynchronization(sql.getVTable())) {
        checkSynchronizationCondition();
      }
      // The finder chooses, among the existing indexes, one able to supply every collected
      // reference.
      sql.table = forceDelegate ? null : new IndexFinder(owner, vref).find(tablesToCheck, new HashSet<>());
      // Delegation can also trigger when a source index was found, for example an aggregate it
      // cannot compute; the early return skips the field mapping below, but the finally block
      // still runs.
      if (forceDelegation(sql.table)) {
        sql.table = null;
        endParsing();
        return;
      } else if (sql.table == null) {
        throw new StandardException("There is no index available to create a new index");
      } else if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Using index " + sql.table.name + " in order to create the new one");
      }

    } finally {
      // Runs on success, on a throw and on the early return: when ParseIndex recorded an index
      // name, the master drops that table silently while other nodes release the reserved name.
      if (indexParser.getIndexName() != null) {
        if (owner.isMasterParsing()) {
          final Table t = sql.getVTable().getTable(indexParser.getIndexName());
          if (t != null) {
            t.dropSilently(false);
          }
        } else {
          sql.getVTable().releaseReservedTableName(indexParser.getIndexName(), false);
        }
      }
    }

    // The master returns here after validation, so endParsing is not called on the master in this
    // path.
    if (owner.isMasterParsing()) {
      // master node doesn't need the rest
      return;
    }

    // add references for indexing
    for (final RefTree ref : vref) {
      // References without a resolved field get it, and its SQL type, from the owner.
      if (ref.field == null) {
        ref.field = owner.getField(ref);
        ref.type = SQL.getType(ref.field.type);
      }
    }

    // Each source dimension identifier and column id is registered once, with the position of the
    // first new field that uses it; if fields 0 and 2 both map to dimension 7, only (7, 0) is
    // added.
    final Set<Integer> dims = new HashSet<Integer>();
    final Set<Integer> cols = new HashSet<Integer>();
    for (int n = 0; n < sql.getTableToInsert().fields.length; n++) {
      final Field insFi = sql.getTableToInsert().fields[n];
      if (insFi.getTableName() == null || insFi.getTableName().equals(sql.vtable.getName())) {
        final Field sourceFi = sql.table.getField(insFi);
        if (sourceFi != null) {
          if (sourceFi.isDim) {
            if (!dims.contains(sourceFi.getDimIdentifier())) {
              dims.add(sourceFi.getDimIdentifier());
              owner.addDimId(sourceFi, n);
            }
          } else {
            if (!cols.contains(sourceFi.columnId)) {
              cols.add(sourceFi.columnId);
              owner.addColumnId(sourceFi, n);
            }
          }
        }
      }
    }
    endParsing();
  }

  /**
   * Returns the first table that deepEquals toCheck; an empty list gives an empty Optional.
   */
  private Optional<Table> alreadyHasIndex(final List<Table> tables, final Table toCheck) {
    return tables.stream().filter(index -> index.deepEquals(toCheck)).findFirst();
  }

  /**
   * Only the first join is examined; when there are no joins the method returns without any check.
   */
  private void checkSynchronizationCondition() throws StandardException {

    final Iterator i = sql.getTableToInsert().getJoins().iterator();
    if (i.hasNext()) {
      final Join j = (Join) i.next();
      final VTable vt =
          j.getVTable()
              .orElseThrow(() -> new StandardException("No table found for cheking pre-join conditions"));
      // Warning -> vt is the table to join with, not the one we are trying to create
      if (vt.getTables().isEmpty()) {
        throw new StandardException(
            String.format(
                "Table %s does not have indexes, it cannot be used in a pre-join index.",
                vt.getFullName()));
      }
      final Table newTable = sql.getTableToInsert();
      // The first index of the joined table that satisfies every condition ends the check; if none
      // does, the statement is rejected.
      for (final Table joinTable : vt.getTables()) {
        if (checkSynchronizationCondition(j, newTable, joinTable)) {
          return;
        }
      }
      throw new StandardException(
          String.format(
              "Table %s does not have an index that may be used in the pre-join computation.",
              vt.getFullName()));
    }
  }

  /**
   * An index qualifies when both sides of the join, every dimension of the new index that belongs
   * to the joined VTable, and every aggregate on that VTable can be served by it; fields of other
   * tables are not checked.
   */
  private boolean checkSynchronizationCondition(final Join j, final Table newTable, final Table joinTable) {
    if (!IndexChecker.canUseTree(j.getRight(), joinTable)) return false;
    if (!IndexChecker.canUseTree(j.getLeft(), joinTable)) return false;
    // All fields belonging to this table should be usable in the join table
    for (final Field f : newTable.getDimFieldArray()) {
      if (f.belongsTo(joinTable.getVTable()) && !IndexChecker.canUseField(f, joinTable))
        return false;
    }
    for (final AggregateOp o : newTable.getAggregates()) {
      if (o.isInTable(joinTable.getVTable()) && !IndexChecker.canUseAggregate(o, joinTable))
        return false;
    }
    return true;
  }

  /**
   * Return true if the index cannot be created locally, which happens only for an EXTERNAL table
   * when: the new index has joins, no source index was found, a calculated dimension is missing
   * from the source index, or an aggregate cannot be computed from the source index.
   */
  private boolean forceDelegation(final Table table) {
    if (!sql.getVTable().hasFlag(VTable.Flag.EXTERNAL)) {
      return false;
    }

    final Table newTable = sql.getTableToInsert();
    if (!newTable.getJoins().isEmpty()) {
      return true;
    }

    if (table == null) {
      return true;
    }

    // Only calculated dimensions are checked; a plain dimension missing from the source does not
    // by itself force delegation here.
    for (final Field f : newTable.getDimFieldArray()) {
      final Field fromSource = table.getField(f);
      if (f.calcSource != null && fromSource == null) {
        return true;
      }
    }

    for (final AggregateOp op : newTable.getAggregates()) {
      if (!IndexChecker.canUseAggregate(op, table)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finalizes the SQL through the owner; needStore is true only when at least one column id was
   * registered, so an index mapped only to dimensions gives false.
   */
  private void endParsing() {
    owner.initSQL(sql);

    sql.needStore = owner.getColumnIds().size > 0;
  }

  private void parseAlterAddColumns(final String columns) throws StandardException {
    sql.operation = SQL.Operation.ALTER_DDL;

    final String sep = " \r\n\t";

    final SParse index = new SParse(columns);
    // Skips past the opening parenthesis, consuming the COLUMNS keyword, so each loop step reads
    // one "name AS expression" entry until none is left.
    index.next("(");

    final ArrayList<Field> vfields = new ArrayList<>();
    String colDef;
    while ((colDef = index.next(",)", "(", ")")) != null) {
      final SParse col = new SParse(colDef);
      final String colName = col.next(sep).toLowerCase();

      if (sql.vtable.getField(colName.toLowerCase()) != null) {
        throw new StandardException("Column " + colName + " already exists");
      }
      // Only calculated columns can be added, so the second token must be AS and the rest of the
      // entry is the expression.
      final String as = col.next(sep);
      if (!as.equalsIgnoreCase("as")) {
        throw new StandardException("Cannot add column if it is not a calculated field");
      }
      final String calc = col.nextEnd();

      // check the expression
      final Tree tree = owner.parseExpression(calc, sql.vtable);
      // An expression containing any aggregate is refused.
      if (tree.getAggregates(sql.vtable.getName(), new HashMap<>()) > 0) {
        throw new StandardException("You can't add aggregates in calculated field");
      }
      // The canonical source text is the key into hcalcs, so the same expression is refused even
      // under a different column name.
      final String calcSource = tree.getSource(sql.vtable.getName(), true, false);

      // refuse an expression already present in the table
      if (sql.vtable.hcalcs.get(calcSource) != null) {
        throw new StandardException("There is already an expression or a calculated field with the same expression in the table");
      }

      // parsing is ok, we can create the field
      final Field field = new Field().init(colName, Field.Type.valueOf("STRING"), false, false);
      field.setCalculationSource(calcSource);
      field.setCalcTree(tree);
      vfields.add(field);
    }

    // Called before any change, on the master as well, so validation and storage use the current
    // VTable definition.
    owner.ensureVTableOnLatestVersion();

    // not done on master
    if (!owner.isMasterParsing()) {
      // Only non-master nodes store the fields; the new names are then granted to the current user
      // under the two codes that DROP COLUMN revokes.
      sql.vtable.addCalculatedFields(vfields);

      final Set<String> fieldsName = vfields.stream().map(Field::getName).collect(Collectors.toSet());

      // grant the new columns to the current user
      sql.vtable.grant(owner.getUser(), 15, fieldsName);
      sql.vtable.grant(owner.getUser(), 16, fieldsName);
      owner.saveFields();
    }
  }

  private void parseAlterAddFilter(final String filterDef) throws StandardException {
    sql.operation = SQL.Operation.ALTER_DDL;

    final VTable.Filter filter = ParserUtils.addFilter(filterDef, sql.vtable);
    // The filter is parsed with a fresh Parser against the VTable before anything is stored, so
    // parsing errors surface on the master as well.
    new Parser().parseFilter(filter, sql.vtable);

    owner.ensureVTableOnLatestVersion();

    // nothing else todo on master
    if (!owner.isMasterParsing()) {
      sql.vtable.addFilter(filter);
      owner.saveFields();
    }
  }

  private void parseAlterSet(SParse src, String sep) throws StandardException, IOException {
    String op = src.next(sep);
    if (op.equalsIgnoreCase("synchronize")) {
      parseAlterSetSync(src, sep);
    } else if (op.equalsIgnoreCase("alias")) {
      parseAlterSetAlias(src, sep);
    } else if (op.equalsIgnoreCase("optimizer")) {
      parseAlterSetOptimizer(src);
    } else {
      throw new StandardException("Alter table with SET " + op + " not supported");
    }
  }

  /**
   * DROP ALIAS performs no validation; non-master nodes clear the alias and save the metadata.
   */
  private void parseAlterDropAlias() throws IOException {
    sql.operation = SQL.Operation.ALTER_DDL;

    if (!owner.isMasterParsing()) {
      sql.vtable.removeAliasName();
      sql.vtable.saveMetadata(false);
    }
  }

  private void parseAlterSetOptimizer(SParse src) throws StandardException, IOException {
    sql.operation = SQL.Operation.ALTER_DDL;

    // Everything after OPTIMIZER is unquoted and used as the name, and it is checked on every node
    // before being stored.
    String optimizer = ParserUtils.unquoteAll(src.nextEnd());
    if (!SmartOptimizer.isValidOptimizer(optimizer)) {
      throw new StandardException(
          "Optimizer " + optimizer + " doesn't exist or is misspelled.");
    }

    if (!owner.isMasterParsing()) {
      sql.vtable.setSmartOptimizer(optimizer);
      sql.vtable.saveMetadata(false);
    }
  }

  private void parseAlterSetAlias(SParse src, String sep) throws StandardException, IOException {
    sql.operation = SQL.Operation.ALTER_DDL;

    // The alias is trimmed and lowercased; a trailing ';' is stripped next, so "sales_v;" becomes
    // "sales_v".
    String aliasName = src.nextTrim(sep).toLowerCase();
    Schema s = sql.getVTable().getSchema();
    if (StringUtils.isEmpty(aliasName)) {
      throw new StandardException("Missing the alias name");

    } else {
      if (aliasName.charAt(aliasName.length() - 1) == ';') {
        aliasName = aliasName.substring(0, aliasName.length() - 1);
      }

      if (aliasName.contains(".")) {
        throw new StandardException(
            "Alias name do not support schema specfication : "
                + "'"
                + aliasName
                + "'"
                + " is not a valid alias.");
      }

      // The alias is looked up as a table of the same schema, so it cannot shadow an existing
      // table there.
      Schemas.SchemaTable aliasTbl = new Schemas.SchemaTable(s.getName(), aliasName);
      if (Schemas.getVTable(aliasTbl) != null) {
        throw new StandardException(
            "Alias " + "'" + aliasName + "'" + " can't have the same name as an existing table");
      }
    }

    if (!owner.isMasterParsing()) {
      sql.vtable.setAliasName(aliasName.toLowerCase());
      sql.vtable.saveMetadata(false);
    }
  }

  private void parseAlterSetSync(SParse src, String sep) throws StandardException, IOException {
    sql.operation = SQL.Operation.ALTER_DDL;

    // The form is SYNCHRONIZE FROM name IN location; FROM NONE clears the link instead.
    src.testNext(sep, "from");
    String fromName = src.next(sep);
    String jdbc = null;
    if (fromName == null) {
      throw new StandardException("Missing from table name");

    } else if (fromName.equalsIgnoreCase("none")) {
      jdbc = null;
      fromName = null;

    } else {

      src.testNext(sep, "in");
      jdbc = src.next(sep);
      // enleve le quotes si necessaire
      if (jdbc.startsWith("'") && jdbc.endsWith("'")) {
        jdbc = jdbc.substring(1, jdbc.length() - 1);
      }
    }

    if (!owner.isMasterParsing()) {
      if (fromName != null) {
        // The existing link is loaded first, so only the table name and URI are replaced before
        // saving.
        sql.vtable.loadLink();
        sql.vtable.setJdbcTableName(fromName);
        sql.vtable.setJdbcUri(jdbc);
        sql.vtable.saveLink();
      } else {
        sql.vtable.deleteLink();
      }
    }
  }

  private void parseAlterDrop(SParse src, String sep) throws StandardException, IOException {
    String what = src.next(sep);
    if ("index".equalsIgnoreCase(what)) {
      parseAlterDropIndex(src, sep);
    } else if ("column".equalsIgnoreCase(what)) {
      parseAlterDropColumn(src, sep);
    } else if ("filter".equalsIgnoreCase(what)) {
      parseAlterDropFilter(src, sep);
    } else if ("alias".equalsIgnoreCase(what)) {
      parseAlterDropAlias();
    } else if ("analytics".equalsIgnoreCase(what)) {
      parseAlterDropAnalytics();
    } else {
      throw new StandardException("Alter table with " + what + " not supported");
    }
  }

  /**
   * DROP ANALYTICS only sets the operation; nothing is validated here.
   */
  private void parseAlterDropAnalytics() {
    sql.operation = SQL.Operation.DROP_ANALYTICS;
  }

  private void parseAlterDropIndex(SParse src, String sep) throws StandardException {
    sql.operation = SQL.Operation.DROP_INDEX;

    String name = src.next(sep);
    sql.table = sql.vtable.getTable(name);
    // The reserved name is released before the existence check, so this happens even when the
    // index is unknown.
    sql.vtable.releaseReservedTableName(name, true);
    if (sql.table == null) {
      throw new StandardException("Unknown index " + name);
    }
    // An index without fields is accepted without the main-index check.
    if (sql.table.fields == null) {
      return;
    }

    final List<Table> tables = sql.vtable.getMains();
    // The last remaining main index of a non-EXTERNAL table cannot be dropped; with two mains
    // either one can go.
    if (tables.contains(sql.table) && tables.size() == 1 && !sql.vtable.hasFlag(VTable.Flag.EXTERNAL)) {
      throw new StandardException("You can't drop the main index");
    }
  }

  private void parseAlterDropFilter(SParse src, String sep) throws StandardException {
    sql.operation = SQL.Operation.ALTER_DDL;

    String name = src.next(sep).toLowerCase();

    // verify the filter exists
    final int ifilter = sql.vtable.getFilter(name);
    if (ifilter == -1) {
      throw new StandardException("Unknown filter " + name);
    }

    owner.ensureVTableOnLatestVersion();

    if (!owner.isMasterParsing()) {
      sql.getVTable().getFilters().remove(ifilter);
      owner.saveFields();
    }
  }

  private void parseAlterDropColumn(SParse src, String sep) throws StandardException {
    sql.operation = SQL.Operation.ALTER_DDL;

    String name = src.next(sep).toLowerCase();

    // check the field exists
    final Field fi = sql.vtable.getField(name);
    if (fi == null) {
      throw new StandardException("Unknown column " + name);
    }
    // Only calculated columns can be dropped; stored columns are refused.
    if (fi.calcSource == null) {
      throw new StandardException("Only calculated field can be dropped");
    }

    owner.ensureVTableOnLatestVersion();

    // check the field is not used in an index
    for (Table table : sql.vtable.tables) {
      if (table.getField(name) != null) {
        throw new StandardException("Column " + name + " is used in index " + table.name);
      }
    }

    // check if this field is not used in a filter
    sql.vtable.parseFilters();
    for (VTable.Filter filter : sql.getVTable().getFilters()) {
      if (filter.where == null) {
        continue;
      }
      List<RefTree> references = new ArrayList<>();
      // The same list is passed as both arguments, so every kind of reference collected lands in
      // one list.
      filter.where.getDeepReferences(references, references);

      for (RefTree refTree : references) {
        if (refTree.field != null && refTree.isInTable(sql.vtable)) {
          if (refTree.field.equals(fi)) {
            throw new StandardException(
                "You can't drop column " + name + " because it's used in filter " + filter.name);
          }
        }
      }
    }

    if (!owner.isMasterParsing()) {
      Set<String> columns = Sets.newHashSet(name);
      // remove GRANT
      sql.vtable.revoke(owner.getUser(), 15, columns);
      sql.vtable.revoke(owner.getUser(), 16, columns);

      sql.vtable.removeField(name);
      owner.saveFields();
    }
  }

  /**
   * Parse ALTER TABLE...COMPACT
   */
  private void parseAlterCompact(SParse src, String sep) throws StandardException, IOException {
    sql.operation = SQL.Operation.COMPACT;
  }
}
