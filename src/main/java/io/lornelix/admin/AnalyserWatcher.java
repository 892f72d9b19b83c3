/*
 * Tracks analyses in progress so each one's duration can be logged: start records the current
 * clock against the analysis id, and end removes that entry and logs the milliseconds elapsed
 * since.
 */
package io.lornelix.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The analyses running, by identifier, with their start time.
 */
final class AnalyserWatcher {

  private static final Logger LOGGER = LogManager.getLogger(AnalyserWatcher.class);
  private static final AnalyserWatcher INSTANCE = new AnalyserWatcher();

  private final Map<Long, Long> running = new ConcurrentHashMap<>();

  static AnalyserWatcher getInstance() {
    return INSTANCE;
  }

  void start(long analysisId) {
    running.put(analysisId, System.currentTimeMillis());
    LOGGER.debug("{} analyses running", running.size());
  }

  void end(long analysisId) {
    // An id that was never started, or has already ended, removes nothing and logs nothing.
    Long start = running.remove(analysisId);
    if (start != null) {
      LOGGER.info(AbstractAnalyser.createLogPrefix(analysisId) + "ended after " + (System.currentTimeMillis() - start) + "ms");
    }
  }

}
