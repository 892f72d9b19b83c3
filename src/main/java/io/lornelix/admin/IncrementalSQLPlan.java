package io.lornelix.admin;

import io.lornelix.tree.SQL;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A grouped statement run on a table, as the incremental analysis stores it: the statement (with
 * the position of the subquery when it is one), when it first ran and how many times. The
 * statement is parsed again by instantiate.
 */
public class IncrementalSQLPlan extends AbstractSQLPlan implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LogManager.getLogger(IncrementalSQLPlan.class);

  private String statement;
  private int subQuery = -1;
  private long time;
  private int hits = 1;
  private transient SQL sql;
  private transient boolean instantiated;

  public void storeExecution(SQL sql, LocalDateTime start) {
    SQL root = sql;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    this.statement = root.getStatement();
    this.subQuery = root == sql ? -1 : root.getRootSubQueries().indexOf(sql);
    this.time = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /**
   * Parses the statement, once; a statement that no longer parses leaves the plan empty.
   */
  public synchronized void instantiate() {
    if (instantiated) {
      return;
    }
    instantiated = true;
    if (StringUtils.isEmpty(statement)) {
      return;
    }
    try {
      SQL root = SQL.create(statement, true);
      if (root != null && StringUtils.isEmpty(root.getError())) {
        sql = subQuery < 0 ? root : root.getRootSubQuery(subQuery);
      }
    } catch (Exception e) {
      LOGGER.warn("Stored statement no longer parses: " + e.getMessage());
    }
  }

  @Override
  protected SQL getSQL() {
    instantiate();
    return sql;
  }

  public boolean isValid() {
    SQL s = getSQL();
    return s != null && s.getVTable() != null;
  }

  /**
   * True when the statement ran at or after hour:minute, in the system zone.
   */
  public boolean isAfter(int hour, int minute) {
    LocalTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).toLocalTime();
    return !t.isBefore(LocalTime.of(hour, minute));
  }

  public void incrementHit() {
    hits++;
  }

  public int getHits() {
    return hits;
  }
}
