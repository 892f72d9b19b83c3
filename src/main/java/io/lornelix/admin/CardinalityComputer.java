/*
 * Estimates how many distinct values a set of fields takes, using row samples of the analysed
 * table and of any joined tables added through addSampling. getCardinality builds a key from the
 * fields and returns a cached count, or computes one. To compute, it groups the fields by the
 * sampling of their table, counts distinct tuples in each and multiplies the counts.
 * isHighCardinality and isVeryHighCardinality compare a single field's count with the rows sampled
 * from its table. The samplings map is shared by all these calls, and close releases every
 * sampling's rows.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Cardinalities of the fields of a table and of the tables it joins, from their samplings. A
 * field is of high cardinality when its distinct values pass analyzer.evaluation.cardinality.big
 * percent of the rows sampled, and of very high cardinality past 90 percent. Results are kept by
 * field set.
 */
public abstract class CardinalityComputer {

  private static final int VERY_HIGH_PERCENT = 90;

  protected VTable vtable;
  protected String user;
  protected final Map<VTable, CardinalitySampling> samplings = new LinkedHashMap<>();
  /**
   * Keyed by the sorted, comma-joined field keys that getCardinality builds.
   */
  protected final Map<String, Long> cardinalities = new ConcurrentHashMap<>();

  protected CardinalityComputer() {
  }

  protected CardinalityComputer(VTable vtable, String user, CardinalitySampling main) {
    this.vtable = vtable;
    this.user = user;
    samplings.put(vtable, main);
  }

  public VTable getVTable() {
    return vtable;
  }

  public Map<VTable, CardinalitySampling> getSamplings() {
    return samplings;
  }

  /**
   * The cardinalities computed so far, by field set.
   */
  public Map<String, Long> getCardinalities() {
    return cardinalities;
  }

  protected CardinalitySampling getMainSampling() {
    return samplings.get(vtable);
  }

  /**
   * Samples a joined table too, once.
   */
  public synchronized void addSampling(VTable vt, String logPrefix) {
    // Tables are matched by full name, so a second VTable object for a table already sampled adds
    // nothing.
    if (findSampling(vt.getFullName()) == null) {
      samplings.put(vt, AnalyserFactory.createSampling(vt, logPrefix, user));
    }
  }

  private synchronized CardinalitySampling findSampling(String fullTableName) {
    for (Map.Entry<VTable, CardinalitySampling> e : samplings.entrySet()) {
      if (e.getKey().getFullName().equals(fullTableName)) {
        return e.getValue();
      }
    }
    return null;
  }

  /**
   * The sampling of the field's table, the main one by default.
   */
  protected CardinalitySampling samplingOf(Field f) {
    String table = f.getFullTableName();
    // An empty table name skips the lookup and falls back to the main sampling, as does a table
    // that was never added.
    CardinalitySampling s = table.isEmpty() ? null : findSampling(table);
    return s != null ? s : getMainSampling();
  }

  public long getNumberOfRequestedSamples() {
    CardinalitySampling main = getMainSampling();
    return main == null ? 0 : main.getNumberOfRequestedSamples();
  }

  public long getNumberOfSamples() {
    CardinalitySampling main = getMainSampling();
    return main == null ? 0 : main.getNumberOfSamples();
  }

  public int getCardinality(Field f) {
    // Narrowed to int, saturating at Integer.MAX_VALUE instead of wrapping.
    return (int) Math.min(Integer.MAX_VALUE, getCardinality(Collections.singletonList(f)));
  }

  public long getCardinality(List<Field> fields) {
    // Sorting and removing duplicates makes the same fields, in any order or repeated, share one
    // cached entry; with full table name s.t, fields B then a and fields a then B both give
    // "s.t.a,s.t.b".
    String key = fields.stream().map(CardinalityComputer::key).sorted().distinct().collect(Collectors.joining(","));
    Long c = cardinalities.get(key);
    if (c == null) {
      c = compute(fields);
      cardinalities.put(key, c);
    }
    return c;
  }

  static String key(Field f) {
    // An expression with a calcSource is keyed by that source, so two fields computing the same
    // source share one cardinality.
    String name = f.isExpression() && f.calcSource != null ? f.calcSource : f.name;
    return (f.getFullTableName() + "." + name).toLowerCase();
  }

  /**
   * Distinct tuples per table, multiplied across tables, at most the rows sampled when several
   * tables are involved.
   */
  protected long compute(List<Field> fields) {
    Map<CardinalitySampling, Set<String>> byTable = new LinkedHashMap<>();
    for (Field f : fields) {
      CardinalitySampling s = samplingOf(f);
      if (s != null) {
        // The columns of several fields on one table are merged, so distinct tuples are counted
        // over all of them together, not field by field.
        byTable.computeIfAbsent(s, k -> new LinkedHashSet<>()).addAll(columnsOf(f));
      }
    }
    long res = 0;
    for (Map.Entry<CardinalitySampling, Set<String>> e : byTable.entrySet()) {
      long c = e.getKey().getCardinality(e.getValue());
      // A table whose columns were not sampled yields 0 and is left out of the product instead of
      // zeroing it.
      if (c > 0) {
        res = res == 0 ? c : multiply(res, c);
      }
    }
    if (byTable.size() > 1) {
      // When several tables combine, the product is capped by the rows sampled from the main
      // table, at least 1: 40 and 50 distinct values give 2000, lowered to 1000 when 1000 rows
      // were sampled.
      res = Math.min(res, Math.max(1, getNumberOfSamples()));
    }
    return res;
  }

  private static long multiply(long a, long b) {
    try {
      return Math.multiplyExact(a, b);
    } catch (ArithmeticException e) {
      // Saturates at Long.MAX_VALUE instead of wrapping to a negative count.
      return Long.MAX_VALUE;
    }
  }

  /**
   * A column is itself; an expression stands for the columns it reads.
   */
  private static List<String> columnsOf(Field f) {
    Tree tree = f.calcTree;
    // Plain columns, and fields with no parsed tree, count as their own name.
    if (tree == null || !(f.isExpression() || f.isCalculatedField())) {
      return Collections.singletonList(f.name);
    }
    List<RefTree> refs = new ArrayList<>();
    tree.getReferences(refs, refs);
    // References with no resolved field are dropped, so an expression reading no column yields no
    // names and a count of 0 from its sampling.
    return refs.stream().filter(r -> r.getField() != null).map(r -> r.getField().name).collect(Collectors.toList());
  }

  /**
   * An expression holding a function of few values is of low cardinality.
   */
  private static boolean hasLowCardinalityHint(Tree tree) {
    if (tree == null) {
      return false;
    }
    // A single hinted node anywhere in the tree is enough; children are searched depth first.
    if (tree.getFunctionHint() == AnalyserFunctionHint.LOW_CARDINALITY) {
      return true;
    }
    return tree.getChildren().stream().anyMatch(CardinalityComputer::hasLowCardinalityHint);
  }

  public boolean isHighCardinality(Field f) {
    return isAbove(f, ConfAnalyserOptions.EVAL_CARDINALITY_BIG.getInt());
  }

  public boolean isVeryHighCardinality(Field f) {
    return isAbove(f, VERY_HIGH_PERCENT);
  }

  private boolean isAbove(Field f, int percent) {
    // A hinted expression is never judged high cardinality, whatever the sample holds.
    if (f == null || hasLowCardinalityHint(f.calcTree)) {
      return false;
    }
    CardinalitySampling s = samplingOf(f);
    long found = s == null ? 0 : s.getNumberOfSamples();
    // When nothing was sampled for the field's table, including after a failed sampling, the field
    // is not judged high cardinality.
    if (found == 0) {
      return false;
    }
    long c = getCardinality(f);
    // Small-table rule, when enabled: with ratio 0.5, 10000 requested and 3000 rows found (3000 ≤
    // 5000), a field of 80 values under a limit of 100 is not judged high cardinality.
    if (ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_ENABLE.getBoolean()
        && found <= ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_REQUESTED_SAMPLES_RATIO.getDouble() * s.getNumberOfRequestedSamples()
        && c <= ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_MAX_LINES.getInt()) {
      return false;
    }
    // Compared in integers without division: 950 distinct of 1000 sampled gives 95000 > 90000,
    // very high at 90 percent, while exactly 900 gives 90000 and is not.
    return c * 100 > found * percent;
  }

  public void close() {
    // Any later count samples the rows again.
    samplings.values().forEach(CardinalitySampling::close);
  }
}
