package io.lornelix.admin.analyser;

import io.lornelix.conf.ConfAnalyserOptions;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

/**
 * The executions of one table, counted by day over the last analyser.smart.metrics.days days.
 */
public class SmartMetrics {

  private final Map<LocalDate, Metric> days = new TreeMap<>();

  /**
   * Counts of executions: how many, how many read buckets (not only an index), were delegated
   * to the external database, were slow.
   */
  public static class Metric {
    private long count;
    private long bucketHits;
    private long delegated;
    private long slow;

    /**
     * Adds the days of metrics within the window.
     */
    public void add(SmartMetrics metrics) {
      LocalDate first = LocalDate.now().minusDays(ConfAnalyserOptions.ANALYSER_SMART_WINDOW.getInt());
      metrics.days.forEach((day, m) -> {
        if (!day.isBefore(first)) {
          add(m);
        }
      });
    }

    void add(Metric m) {
      count += m.count;
      bucketHits += m.bucketHits;
      delegated += m.delegated;
      slow += m.slow;
    }

    public long getCount() {
      return count;
    }

    public long getBucketHits() {
      return bucketHits;
    }

    public long getDelegated() {
      return delegated;
    }

    public long getSlow() {
      return slow;
    }

    void save(JsonGenerator jg) {
      jg.write("count", count);
      jg.write("bucketHits", bucketHits);
      jg.write("delegated", delegated);
      jg.write("slow", slow);
    }

    void load(JsonObject jo) {
      count = jo.getJsonNumber("count").longValue();
      bucketHits = jo.getJsonNumber("bucketHits").longValue();
      delegated = jo.getJsonNumber("delegated").longValue();
      slow = jo.getJsonNumber("slow").longValue();
    }
  }

  /**
   * Counts one execution of today.
   *
   * @param writeHit it read buckets
   * @param delegatedHit it was delegated
   * @param delegatedResult its duration in ms
   * @param unitHits whether each of its subqueries read buckets (no score uses it)
   */
  public void addHit(boolean writeHit, boolean delegatedHit, long delegatedResult, List<Boolean> unitHits) {
    Metric m = days.computeIfAbsent(LocalDate.now(), d -> new Metric());
    m.count++;
    if (writeHit) {
      m.bucketHits++;
    }
    if (delegatedHit) {
      m.delegated++;
    }
    if (delegatedResult > ConfAnalyserOptions.ANALYSER_SMART_SLOW.getLong()) {
      m.slow++;
    }
    LocalDate first = LocalDate.now().minusDays(ConfAnalyserOptions.ANALYSER_SMART_WINDOW.getInt());
    days.keySet().removeIf(d -> d.isBefore(first));
  }

  public void clear() {
    days.clear();
  }

  public void save(JsonGenerator jg) {
    jg.writeStartObject();
    jg.writeStartArray("days");
    days.forEach((day, m) -> {
      jg.writeStartObject();
      jg.write("date", day.toString());
      m.save(jg);
      jg.writeEnd();
    });
    jg.writeEnd();
    jg.writeEnd();
  }

  public void load(JsonObject jo) {
    days.clear();
    if (!jo.containsKey("days")) {
      return;
    }
    for (JsonValue v : jo.getJsonArray("days")) {
      JsonObject day = v.asJsonObject();
      Metric m = new Metric();
      m.load(day);
      days.put(LocalDate.parse(day.getString("date")), m);
    }
  }
}
