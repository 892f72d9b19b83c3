package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.file.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sampling kept in the table's analysis directory, so that the next analyses need not sample
 * again. Loaded stores are cached by table.
 */
public class SamplingStore extends CardinalitySampling {

  public static final String FILE = "sampling.bin";
  private static final Map<String, SamplingStore> CACHE = new ConcurrentHashMap<>();

  static String getPath(VTable vt) {
    return MetricsStore.getRootDirectory(vt) + FILE;
  }

  @Override
  protected void sample() {
    // the rows were stored or loaded
  }

  /**
   * Takes the rows of another sampling.
   */
  public void store(CardinalitySampling sampling) {
    vtable = sampling.getVTable();
    columns = sampling.getColumns();
    rows = new ArrayList<>(sampling.rows());
    requested = sampling.getNumberOfRequestedSamples();
  }

  public static boolean exists(VTable vt) {
    return CACHE.containsKey(vt.getFullName()) || IO.fileExistsSafe(getPath(vt));
  }

  /**
   * @return the stored sampling, empty when there is none
   */
  @SuppressWarnings("unchecked")
  public static Optional<SamplingStore> load(VTable vt) throws IOException {
    SamplingStore cached = CACHE.get(vt.getFullName());
    if (cached != null) {
      return Optional.of(cached);
    }
    String path = getPath(vt);
    if (!IO.fileExists(path)) {
      return Optional.empty();
    }
    SamplingStore store = new SamplingStore();
    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(IO.getInputStream(path)))) {
      store.columns = (String[]) in.readObject();
      store.rows = (List<String[]>) in.readObject();
      store.requested = in.readLong();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException("Unreadable sampling " + path, e);
    }
    store.vtable = vt;
    CACHE.put(vt.getFullName(), store);
    return Optional.of(store);
  }

  /**
   * An empty sampling is not kept, so that the next analysis samples again.
   */
  public static void save(VTable vt, SamplingStore store) throws IOException {
    if (store.rows().isEmpty()) {
      return;
    }
    try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(IO.getOutputStream(getPath(vt), false)))) {
      out.writeObject(store.columns);
      out.writeObject(new ArrayList<>(store.rows()));
      out.writeLong(store.requested);
    }
    CACHE.put(vt.getFullName(), store);
  }

  /**
   * Forgets the stored sampling, in memory and on disk.
   */
  public static void invalidateCache(VTable vt) {
    CACHE.remove(vt.getFullName());
    try {
      if (IO.fileExists(getPath(vt))) {
        IO.delete(getPath(vt));
      }
    } catch (IOException e) {
      // the next analysis samples again anyway
    }
  }

  @Override
  public synchronized void close() {
    // kept: the rows are the store
  }
}
