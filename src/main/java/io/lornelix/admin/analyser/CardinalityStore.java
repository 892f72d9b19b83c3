/*
 * Keeps a table's cardinalities as JSON in its analysis directory, with loaded and saved stores
 * cached in a static map by full table name. store copies another computer's table, sample counts
 * and cardinalities; save writes them and caches the store; load returns the cached store first
 * and otherwise reads the file; invalidateCache drops both the entry and the file. Sample counts
 * fall back to the superclass while the stored ones are zero.
 */
package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.file.IO;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

/**
 * Cardinalities computed by a previous analysis, kept in the table's analysis directory. Those
 * not stored come from the default sampling.
 */
public class CardinalityStore extends CardinalityComputer {

  public static final String FILE = "cardinalities.json";
  /**
   * Shared by every analysis in the process, keyed by full table name.
   */
  private static final Map<String, CardinalityStore> CACHE = new ConcurrentHashMap<>();

  private long requested;
  private long found;

  static String getPath(VTable vt) {
    return MetricsStore.getRootDirectory(vt) + FILE;
  }

  public void initDefaultSampling(CardinalitySampling sampling) {
    samplings.put(vtable, sampling);
  }

  /**
   * Takes the table, the sample sizes and the cardinalities of another computer.
   */
  public void store(CardinalityComputer computer) {
    vtable = computer.getVTable();
    requested = computer.getNumberOfRequestedSamples();
    found = computer.getNumberOfSamples();
    cardinalities.putAll(computer.getCardinalities());
  }

  @Override
  public long getNumberOfRequestedSamples() {
    // Zero means no count was stored or loaded.
    return requested > 0 ? requested : super.getNumberOfRequestedSamples();
  }

  @Override
  public long getNumberOfSamples() {
    return found > 0 ? found : super.getNumberOfSamples();
  }

  public static boolean exists(VTable vt) {
    return CACHE.containsKey(vt.getFullName()) || IO.fileExistsSafe(getPath(vt));
  }

  public static CardinalityStore load(VTable vt) throws IOException {
    CardinalityStore cached = CACHE.get(vt.getFullName());
    if (cached != null) {
      return cached;
    }
    CardinalityStore store = new CardinalityStore();
    store.vtable = vt;
    try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(getPath(vt)))) {
      JsonObject obj = reader.readObject();
      store.requested = obj.getJsonNumber("requested").longValue();
      store.found = obj.getJsonNumber("found").longValue();
      // Each value is cast to a number; a missing key or a non-number value throws, and is
      // reported below as an IOException.
      obj.getJsonObject("cardinalities").forEach((k, v) -> store.cardinalities.put(k, ((JsonNumber) v).longValue()));
    } catch (RuntimeException e) {
      throw new IOException("Unreadable cardinalities of " + vt.getFullName(), e);
    }
    // Cached only after a complete read, so a failed read is tried again on the next load.
    CACHE.put(vt.getFullName(), store);
    return store;
  }

  /**
   * Cardinalities measured on no row are not kept.
   */
  public static void save(VTable vt, CardinalityStore store) throws IOException {
    // With no rows found, nothing is written and the store is not cached.
    if (store.found == 0) {
      return;
    }
    try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(getPath(vt), false)))) {
      gene.writeStartObject();
      gene.write("requested", store.requested);
      gene.write("found", store.found);
      gene.writeStartObject("cardinalities");
      store.cardinalities.forEach(gene::write);
      gene.writeEnd();
      gene.writeEnd();
    }
    // Later loads get this same instance without reading the file.
    CACHE.put(vt.getFullName(), store);
  }

  public static void invalidateCache(VTable vt) {
    CACHE.remove(vt.getFullName());
    // A failed delete is ignored; the cache entry is already gone, so the next analysis computes
    // again.
    try {
      if (IO.fileExists(getPath(vt))) {
        IO.delete(getPath(vt));
      }
    } catch (IOException e) {
      // computed again by the next analysis
    }
  }
}
