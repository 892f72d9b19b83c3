package io.lornelix.admin;

import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.SQL;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The statements already parsed during one analysis, up to analyzer.cache.size.bytes of statement
 * text. A statement that failed to parse is kept as empty.
 */
class SQLCache {

  private final Map<String, Optional<SQL>> cache = new HashMap<>();
  private final long maxSize = ConfAnalyserOptions.ANALYZER_CACHE_SIZE.getLong();
  private long size;

  /**
   * @return null when the statement is not cached, otherwise its SQL (empty when unparsable)
   */
  Optional<SQL> get(String statement) {
    return cache.get(statement);
  }

  void put(String statement, SQL sql) {
    long length = statement.length();
    if (size + length > maxSize) {
      return;
    }
    size += length;
    cache.put(statement, Optional.ofNullable(sql));
  }

  void clear() {
    cache.clear();
    size = 0;
  }
}
