/*
 * Turns SQL statements into requests on the analysed table. getReqs parses a statement at most
 * once per cache, then tries the statement and each of its root subqueries, keeping those whose
 * real table matches the given schema and names and that are valid, and counts the outcome in
 * ReqStatistics. The second create builds a request straight from a table and its keys, with no
 * plan. Each request keeps the cardinality computer it was built with.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A request on the analysed table, from one statement (or one of its subqueries), or from fields
 * of a joined table.
 */
class Req extends AbstractReq {

  private static final Logger LOGGER = LogManager.getLogger(Req.class);

  private final CardinalityComputer samp;

  Req(AnalyserParameters params, CardinalityComputer samp) {
    super(params);
    this.samp = samp;
  }

  @Override
  protected CardinalityComputer getCardinalityComputer() {
    return samp;
  }

  /**
   * A statement answered by an existing index other than the main one.
   */
  @Override
  protected boolean isFullIndex(AbstractSQLPlan plan) {
    Table t = plan.getTable();
    // True only for a plan on a non-main table that the request's table knows by that name.
    return t != null && !t.isMain() && vtable.getTable(t.getName()) != null;
  }

  static Req create(AbstractSQLPlan plan, AnalyserParameters params, CardinalityComputer samp, String logPrefix) {
    Req req = new Req(params, samp);
    // Runs after construction so that the computer is already set when the plan is parsed.
    req.parsePlan(plan, params, samp, logPrefix);
    return req;
  }

  /**
   * A request whose keys are the given fields of a table.
   */
  static Req create(VTable vt, List<Field> keys, AnalyserParameters params, CardinalityComputer samp) {
    Req req = new Req(params, samp);
    req.vtable = vt;
    // A list of its own, so adding to it leaves the table's field array unchanged.
    req.tableFields = new ArrayList<>(Arrays.asList(vt.getFields()));
    req.reqFields = new ReqFields(vt);
    req.reqFields.getCols().addAll(keys);
    return req;
  }

  /**
   * The valid requests that a statement, or its subqueries, make on the table.
   */
  static List<Req> getReqs(String schemaName, Collection<String> names, String statement, AnalyserParameters params,
      CardinalityComputer samp, SQLCache sqlCache, ReqStatistics stats, String logPrefix) {
    // Counted before parsing, so unparsable statements are part of the count.
    stats.incCount();
    Optional<SQL> cached = sqlCache.get(statement);
    SQL sql;
    // Null means never seen; an empty Optional means cached as unparsable, which is not parsed
    // again.
    if (cached != null) {
      sql = cached.orElse(null);
    } else {
      sql = parse(statement);
      // A failed parse is cached too, as empty, unless the cache is full.
      sqlCache.put(statement, sql);
    }
    if (sql == null) {
      stats.incErrors();
      return Collections.emptyList();
    }
    List<SQL> candidates = new ArrayList<>();
    candidates.add(sql);
    // The whole statement comes first, then each root subquery, since any of them may read the
    // table.
    candidates.addAll(sql.getRootSubQueries());
    List<Req> reqs = new ArrayList<>();
    boolean matched = false;
    for (SQL s : candidates) {
      if (s.getVTable() == null || !matches(s.getRealVTable(), schemaName, names)) {
        continue;
      }
      matched = true;
      try {
        Req req = create(new SQLPlan(s), params, samp, logPrefix);
        if (req.isValid()) {
          reqs.add(req);
        } else {
          stats.incNotValid();
        }
      } catch (RuntimeException e) {
        stats.incErrors();
        LOGGER.warn(logPrefix + "Unable to analyse a statement: " + e.getMessage());
      }
    }
    // Counted once per statement, however many candidates matched.
    if (matched) {
      stats.incTableMatch();
    }
    return reqs;
  }

  private static boolean matches(VTable vt, String schemaName, Collection<String> names) {
    // Schema and table names are compared ignoring case; a null table or schema never matches.
    return vt != null && vt.getSchema() != null && vt.getSchema().getName().equalsIgnoreCase(schemaName)
        && names.stream().anyMatch(n -> n.equalsIgnoreCase(vt.getName()));
  }

  private static SQL parse(String statement) {
    try {
      SQL sql = SQL.create(statement, true);
      // A reported error or a thrown exception both give null, which getReqs counts as an error.
      return sql != null && StringUtils.isEmpty(sql.getError()) ? sql : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The plan of a statement parsed now.
   */
  static final class SQLPlan extends AbstractSQLPlan {
    private final SQL sql;

    SQLPlan(SQL sql) {
      this.sql = sql;
    }

    @Override
    protected SQL getSQL() {
      return sql;
    }
  }
}
