/*
 * Records scheduling and indexing events as CSV rows of time, action, table and comment, each
 * written to one file in the analysis history directory and logged. addLine is synchronized, so
 * concurrent calls on one instance write their rows one at a time.
 */
package io.lornelix.admin.analyser;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.events.JournalList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the smart scheduling did and when, appended to smart-auditing.csv in the analysis history
 * directory.
 */
public class SmartAuditing {

  private static final Logger LOGGER = LogManager.getLogger(SmartAuditing.class);
  public static final String FILE = "smart-auditing.csv";

  public static class AuditLine {

    public enum Action {
      SCHEDULING_START, SCHEDULING_END, ANALYSIS, INDEXING_START, INDEXING_END
    }

    /**
     * Set at construction, so a row shows when its line was created, not when it was written.
     */
    private final Date date = new Date();
    private final Action action;
    private final String table;
    private final String comment;

    public AuditLine(Action action, String table) {
      this(action, table, "");
    }

    public AuditLine(Action action, String table, String comment) {
      this.action = action;
      this.table = table;
      this.comment = comment;
    }

    String[] toRow() {
      return new String[] {WebUtils.TIME.format(date), action.name(), table, comment};
    }
  }

  private final String file;

  public SmartAuditing() {
    this.file = JournalList.getHistoryDirectory(JournalList.HISTORY_DIR, "analysis/") + FILE;
  }

  public synchronized void addLine(AuditLine line) {
    LOGGER.info("Smart auditing: " + String.join(" ", line.toRow()));
    // The file is opened and closed again for each line.
    try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(IO.getOutputStream(file, true), StandardCharsets.UTF_8))) {
      writer.writeNext(line.toRow());
    } catch (IOException e) {
      // A failed write is only logged; the line is lost and the caller is not told.
      LOGGER.warn("Unable to write " + file, e);
    }
  }
}
