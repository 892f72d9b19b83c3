package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a request reads of one parsed statement: its table and the index chosen, its joins, its
 * select list, its where clause and its aggregates.
 */
public abstract class AbstractSQLPlan {

  /**
   * @return the parsed statement, or null when it can not be had
   */
  protected abstract SQL getSQL();

  public VTable getVTable() {
    return getSQL().getVTable();
  }

  public Table getTable() {
    return getSQL().getTable();
  }

  public List<GenericJoin> getJoins() {
    SQL sql = getSQL();
    if (sql.parsedJoins != null) {
      return sql.getParsedJoins();
    }
    return sql.joins == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sql.joins));
  }

  public List<Tree> getSelect() {
    Tree[] select = getSQL().getSelect();
    return select == null ? Collections.emptyList() : Arrays.asList(select);
  }

  public List<Tree> getWhere() {
    Tree where = getSQL().getWhere().getTree();
    return where == null ? Collections.emptyList() : Collections.singletonList(where);
  }

  public Map<String, AggregateOp> getAggregates() {
    return getSQL().aggSource;
  }

  public Map<String, AggregateOp> getMultiSourceAggregates() {
    return getSQL().aggMultiSource;
  }
}
