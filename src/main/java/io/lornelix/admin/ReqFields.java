package io.lornelix.admin;

import io.lornelix.AliasField;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The fields one request asks of one table: the columns it reads (keys of the proposed index),
 * the values kept whole ("all"), the expressions, the columns of its where clause and its
 * aggregates with their hits.
 */
public class ReqFields {

  /**
   * An aggregate of a request, identified by its source.
   */
  public static final class AggregateInfo implements Comparable<AggregateInfo> {
    private final String source;
    private final AggregateOp aggregateOp;

    public AggregateInfo(String source, AggregateOp aggregateOp) {
      this.source = source;
      this.aggregateOp = aggregateOp;
    }

    public String source() {
      return source;
    }

    public AggregateOp aggregateOp() {
      return aggregateOp;
    }

    @Override
    public int compareTo(AggregateInfo o) {
      return source.compareTo(o.source);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AggregateInfo && source.equals(((AggregateInfo) o).source);
    }

    @Override
    public int hashCode() {
      return source.hashCode();
    }

    @Override
    public String toString() {
      return source;
    }
  }

  private final VTable table;
  /** Columns referenced, before selectFields sorts them into keys and values. */
  private final List<Field> refs = new ArrayList<>();
  private final List<Field> cols = new ArrayList<>();
  private final List<Field> alls = new ArrayList<>();
  private final List<Field> expressions = new ArrayList<>();
  private final Set<Field> mandatories = new HashSet<>();
  private final Set<Field> whereCols = new HashSet<>();
  private final Map<AggregateInfo, Integer> aggregates = new HashMap<>();

  public ReqFields(VTable table) {
    this.table = table;
  }

  public VTable getTable() {
    return table;
  }

  public List<Field> getCols() {
    return cols;
  }

  public List<Field> getAlls() {
    return alls;
  }

  public List<Field> getExpressions() {
    return expressions;
  }

  public Set<Field> getWhereCols() {
    return whereCols;
  }

  public Map<ReqFields.AggregateInfo, Integer> getAggregates() {
    return aggregates;
  }

  public void addColumn(Field field) {
    if (field != null && !refs.contains(field)) {
      refs.add(field);
    }
  }

  /**
   * The mandatory columns of the table are always keys.
   */
  public void selectMandatories(VTable vtable, Set<String> names) {
    for (String name : names) {
      Field f = vtable.hfields.get(name.toLowerCase());
      if (f != null) {
        mandatories.add(f);
        addColumn(f);
      }
    }
  }

  /**
   * Sorts the referenced columns: expressions and low cardinality columns become keys, high
   * cardinality ones of the main table values; then the functions on this table become keys.
   *
   * @param withJoins the request joins other tables
   * @param isJoinTable these are the fields of a joined table, prejoined as keys
   */
  public void selectFields(CardinalityComputer samp, Map<String, Field> functions, boolean withJoins, boolean isJoinTable) {
    for (Field f : refs) {
      if (f.isExpression() && f.calcSource != null && functions.containsKey(f.calcSource)) {
        addKey(f, true);
      } else if (!isJoinTable && !mandatories.contains(f) && !f.isJoinKey() && samp.isHighCardinality(f)) {
        if (!contains(alls, f)) {
          alls.add(f);
        }
      } else {
        addKey(f, f.isExpression());
      }
    }
    for (Field f : functions.values()) {
      if (isOnThisTable(f) && !contains(cols, f)) {
        addKey(f, true);
      }
    }
  }

  private void addKey(Field f, boolean isExpression) {
    if (!contains(cols, f)) {
      cols.add(f);
    }
    if (isExpression && !contains(expressions, f)) {
      expressions.add(f);
    }
  }

  /**
   * A function belongs to this table when all its references do.
   */
  private boolean isOnThisTable(Field f) {
    if (f.calcTree == null) {
      return false;
    }
    List<RefTree> refTrees = new ArrayList<>();
    f.calcTree.getReferences(refTrees, refTrees);
    if (refTrees.isEmpty()) {
      return false;
    }
    for (RefTree ref : refTrees) {
      VTable vt = ref.getVTable();
      if (vt != null && vt.isView()) {
        vt = ((View) vt).getVTable();
      }
      if (vt == null || !vt.getFullName().equals(table.getFullName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Records the columns of this table in the where clause.
   *
   * @return those of them that are excluded (high cardinality)
   */
  public List<Field> buildWhereColumns(Set<String> excludes, List<Tree> where) {
    List<Field> highs = new ArrayList<>();
    List<RefTree> refTrees = new ArrayList<>();
    where.forEach(t -> t.getReferences(refTrees, refTrees));
    for (RefTree ref : refTrees) {
      Field f = ref.getField();
      if (f == null || !AbstractReq.filterRefTree(ref, table.getName())) {
        continue;
      }
      whereCols.add(f);
      cols.stream().filter(c -> c.getName().equalsIgnoreCase(f.getName())).forEach(whereCols::add);
      if (excludes.contains(f.name) && !contains(highs, f)) {
        highs.add(f);
      }
    }
    return highs;
  }

  /**
   * High cardinality columns filtered on become keys; the others become values.
   *
   * @return true while the request keeps a high cardinality key
   */
  public boolean handleHighCardinality(CardinalityComputer samp, List<Field> whereHighCols, List<Field> highs) {
    boolean high = false;
    for (Field f : highs) {
      if (contains(whereHighCols, f)) {
        addKey(f, f.isExpression());
        whereCols.add(f);
        high = true;
      } else if (!contains(alls, f) && !contains(cols, f)) {
        alls.add(f);
      }
    }
    return high;
  }

  public boolean sameColumns(ReqFields other) {
    return cols.size() == other.cols.size() && cols.stream().allMatch(c -> contains(other.cols, c));
  }

  /**
   * Adds these fields to other, under the given alias when there is one.
   */
  public void mergeInto(ReqFields other, TableAlias alias) {
    for (Field f : cols) {
      Field g = realias(f, alias);
      if (!contains(other.cols, g)) {
        other.cols.add(g);
      }
      if (expressions.contains(f) && !contains(other.expressions, g)) {
        other.expressions.add(g);
      }
      if (whereCols.contains(f)) {
        other.whereCols.add(g);
      }
    }
    for (Field f : alls) {
      Field g = realias(f, alias);
      if (!contains(other.alls, g) && !contains(other.cols, g)) {
        other.alls.add(g);
      }
    }
    // a value that became a key of the merged request is no longer a value
    other.alls.removeIf(f -> contains(other.cols, f));
    aggregates.forEach((k, v) -> other.aggregates.merge(k, v, Integer::sum));
  }

  private static Field realias(Field f, TableAlias alias) {
    if (alias == null || !(f instanceof AliasField)) {
      return f;
    }
    return AliasField.createFrom(f, alias);
  }

  private static boolean contains(List<Field> list, Field f) {
    return list.stream().anyMatch(c -> checkWithoutAlias(c, f));
  }

  /**
   * Same column of the same table, whatever the alias it is reached through.
   */
  public static boolean checkWithoutAlias(Field a, Field b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || !Objects.equals(a.name, b.name)) {
      return false;
    }
    String ta = a.getFullTableName();
    String tb = b.getFullTableName();
    return ta.isEmpty() || tb.isEmpty() || ta.equals(tb);
  }
}
