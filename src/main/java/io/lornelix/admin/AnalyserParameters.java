package io.lornelix.admin;

import io.lornelix.conf.ConfAnalyserOptions;

import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

/**
 * What an analysis looks at and what it may do: the days and hits of the queries kept, the
 * columns excluded or mandatory, how functions and existing indexes are handled, how proposals
 * are merged, and whether the proposed indexes are created.
 */
public class AnalyserParameters {

  /**
   * When a function is indexed as an expression: always, only when it reads a high cardinality
   * column, or so only in the where clause.
   */
  public enum Handling {
    FUNCTIONS, HIGH_CARDINALITY, HIGH_CARDINALITY_WHERE
  }

  /**
   * TUNING keeps the existing index that answers a query whole; NEW proposes from the columns.
   */
  public enum IndexHandling {
    TUNING, NEW
  }

  /**
   * LOG only writes the proposals; CREATE also adds the new indexes; CREATE_DELETE also drops
   * the unused ones.
   */
  public enum AutomaticHandling {
    LOG, CREATE, CREATE_DELETE
  }

  /**
   * COEF merges two proposals when the merged cardinality stays within coefMerge times the
   * bigger one; MAX_INDEX merges the closest proposals until maxExpectedIndexes are left.
   */
  public enum MergePolicy {
    COEF, MAX_INDEX
  }

  public static final class MergeStrategy {
    private final MergePolicy mergePolicy;
    private final int coefMerge;
    private final int maxExpectedIndexes;

    public MergeStrategy(MergePolicy mergePolicy, int coefMerge, int maxExpectedIndexes) {
      this.mergePolicy = mergePolicy;
      this.coefMerge = coefMerge;
      this.maxExpectedIndexes = maxExpectedIndexes;
    }

    public MergePolicy mergePolicy() {
      return mergePolicy;
    }

    public int coefMerge() {
      return coefMerge;
    }

    public int maxExpectedIndexes() {
      return maxExpectedIndexes;
    }
  }

  private int minHit = ConfAnalyserOptions.ANALYZER_HITS.getInt();
  private int nbDays = ConfAnalyserOptions.ANALYZER_DAYS.getInt();
  private boolean prejoin = true;
  private Handling handling = Handling.HIGH_CARDINALITY_WHERE;
  private IndexHandling indexHandling = IndexHandling.TUNING;
  private AutomaticHandling automatic = AutomaticHandling.LOG;
  private MergeStrategy mergeStrategy = new MergeStrategy(defaultMergePolicy(),
      ConfAnalyserOptions.ANALYZER_CARDINALITY.getInt(),
      ConfAnalyserOptions.ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.getInt());
  private int allowedAllFields = ConfAnalyserOptions.ANALYZER_EXTERNAL_ALL_COLUMNS.getInt();
  private final Set<String> excludes = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
  private final Set<String> mandatories = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  private String user = "";
  private String host = "";

  /**
   * analyser.default-merge-policy, COEF when it names no policy.
   */
  private static MergePolicy defaultMergePolicy() {
    try {
      return MergePolicy.valueOf(ConfAnalyserOptions.ANALYSER_DEFAULT_MERGE_POLICY.getString().trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      return MergePolicy.COEF;
    }
  }

  public int getMinHit() {
    return minHit;
  }

  public int getNbDays() {
    return nbDays;
  }

  public void setNbDays(int nbDays) {
    this.nbDays = nbDays;
  }

  public boolean isPrejoin() {
    return prejoin;
  }

  public Handling getHandling() {
    return handling;
  }

  /**
   * @param isWhere whether the function stands in the where clause
   * @return true when the function is indexed only if it reads a high cardinality column
   */
  public boolean handleIfHighCard(boolean isWhere) {
    switch (handling) {
      case FUNCTIONS:
        return false;
      case HIGH_CARDINALITY:
        return true;
      default:
        return isWhere;
    }
  }

  public IndexHandling getIndexHandling() {
    return indexHandling;
  }

  public AutomaticHandling getAutomatic() {
    return automatic;
  }

  public void setAutomatic(AutomaticHandling automatic) {
    this.automatic = automatic;
  }

  public MergeStrategy getMergeStrategy() {
    return mergeStrategy;
  }

  public int getAllowedAllFields() {
    return allowedAllFields;
  }

  public Set<String> getExcludes() {
    return excludes;
  }

  public void addExlude(String name) {
    excludes.add(name);
  }

  public Set<String> getMandatories() {
    return mandatories;
  }

  public String getUser() {
    return user;
  }

  public String getHost() {
    return host;
  }

  /**
   * Writes the parameters as members of the object being written.
   */
  public void write(JsonGenerator gene) {
    gene.write("minHit", minHit);
    gene.write("nbDays", nbDays);
    gene.write("prejoin", prejoin);
    gene.write("handling", handling.name());
    gene.write("indexHandling", indexHandling.name());
    gene.write("automatic", automatic.name());
    gene.write("mergePolicy", mergeStrategy.mergePolicy().name());
    gene.write("coefMerge", mergeStrategy.coefMerge());
    gene.write("maxExpectedIndexes", mergeStrategy.maxExpectedIndexes());
    gene.write("allowedAllFields", allowedAllFields);
    gene.writeStartArray("excludes");
    new TreeSet<>(excludes).forEach(gene::write);
    gene.writeEnd();
    gene.writeStartArray("mandatories");
    mandatories.forEach(gene::write);
    gene.writeEnd();
    gene.write("user", user);
    gene.write("host", host);
  }

  /**
   * Reads back what write wrote; absent members keep their value.
   */
  public void read(JsonObject obj) {
    minHit = obj.getInt("minHit", minHit);
    nbDays = obj.getInt("nbDays", nbDays);
    prejoin = obj.getBoolean("prejoin", prejoin);
    handling = Handling.valueOf(obj.getString("handling", handling.name()));
    indexHandling = IndexHandling.valueOf(obj.getString("indexHandling", indexHandling.name()));
    automatic = AutomaticHandling.valueOf(obj.getString("automatic", automatic.name()));
    mergeStrategy = new MergeStrategy(MergePolicy.valueOf(obj.getString("mergePolicy", mergeStrategy.mergePolicy().name())),
        obj.getInt("coefMerge", mergeStrategy.coefMerge()), obj.getInt("maxExpectedIndexes", mergeStrategy.maxExpectedIndexes()));
    allowedAllFields = obj.getInt("allowedAllFields", allowedAllFields);
    if (obj.containsKey("excludes")) {
      excludes.clear();
      obj.getJsonArray("excludes").getValuesAs(JsonString.class).forEach(s -> excludes.add(s.getString()));
    }
    if (obj.containsKey("mandatories")) {
      mandatories.clear();
      obj.getJsonArray("mandatories").getValuesAs(JsonString.class).forEach(s -> mandatories.add(s.getString()));
    }
    user = obj.getString("user", user);
    host = obj.getString("host", host);
  }

  public String toFormattedJson() {
    Map<String, Object> config = new LinkedHashMap<>();
    config.put(JsonGenerator.PRETTY_PRINTING, true);
    JsonGeneratorFactory factory = Json.createGeneratorFactory(config);
    StringWriter sw = new StringWriter();
    try (JsonGenerator gene = factory.createGenerator(sw)) {
      gene.writeStartObject();
      write(gene);
      gene.writeEnd();
    }
    return sw.toString();
  }
}
