/*
 * Analyses the queries on one table, appends the proposed and existing indexes as rows of a CSV
 * history file, and can turn the proposals into ALTER TABLE ADD/DROP INDEX statements that run in
 * the background. execute writes the report first. In LOG mode it stops there. In the other modes
 * it builds the command lists, checks the resulting index count against the configured limit,
 * takes a permit from a semaphore shared by every instance, and submits runIndexing to a shared
 * thread pool. The permit limits how many indexing runs happen at once, and runIndexing releases
 * it when it finishes.
 */
package io.lornelix.admin.analyser;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AbstractAnalyser;
import io.lornelix.admin.AbstractReq;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.events.JournalList;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartIndexer {

  private static final Logger LOGGER = LogManager.getLogger(SmartIndexer.class);

  /**
   * writeIndex fills the row array in exactly this column order, so a column added or moved here
   * must be changed there too.
   */
  private static final String[] HEADERS = new String[] {
    "DATE",
    "TYPE",
    "STATUS",
    "NAME",
    "MAIN",
    "HITS",
    "SIZE",
    "COUNT",
    "BEWARE",
    "SPEC",
    "PREJOIN",
    "TUNING",
    "ACTION",
    "MIN_HIT",
    "COEF_MERGE",
    "NB_DAYS",
    "FIELDS",
    "JOINS",
    "MERGE_STRATEGY",
    "MAX_EXPECTED_INDEXES"
  };

  public static enum IndexingUsage {
    SMART,
    AUTO;
  }

  private final String file;
  private final VTable table;
  private final AnalyserParameters parameters;
  private IndexingUsage usage = IndexingUsage.SMART;

  /**
   * Volatile because runIndexing clears it on a pool thread while other threads poll isRunning.
   */
  private volatile boolean isRunning = false;

  /**
   * Grows with every execution that reaches submission, and is never cleared here.
   */
  private final List<String> commandsLaunched = new ArrayList<>();

  /**
   * A permit is taken in execute and released only in runIndexing's finally block, so it stays
   * held from the moment it is acquired until the background run ends.
   */
  private static final Semaphore INDEXINGS = new Semaphore(ConfAnalyserOptions.ANALYSER_SMART_THREADS.getInt());
  private static final ExecutorService INDEXERS = Executors.newCachedThreadPool(new NamedThreadFactory("SmartIndexer"));

  private SmartAuditing auditing;

  public SmartIndexer(VTable table) {
    this(table, new AnalyserParameters());
  }

  public SmartIndexer(VTable table, AnalyserParameters parameters) {
    // The report path is the analysis history directory, followed by the table's full name and
    // ".csv".
    this.file = getAnalysisPath() + table.getFullName() + getAnalysisFileExtension();
    this.table = table;
    this.parameters = parameters;
  }

  public SmartIndexer(VTable table, AnalyserParameters parameters, String filePath) {
    this.file = filePath;
    this.table = table;
    this.parameters = parameters;
  }

  private static String getAnalysisPath() {
    return JournalList.getHistoryDirectory(JournalList.HISTORY_DIR, "analysis/");
  }

  public static String getAnalysisFileExtension() {
    return ".csv";
  }

  public static Optional<String> getAnalysisOuputDirectory() {
    final String analysePath = getAnalysisPath();
    return (IO.fileExistsSafe(analysePath) ? Optional.of(analysePath) : Optional.empty());
  }

  /**
   * @param auditing the auditing to set
   */
  public void setAuditing(SmartAuditing auditing) {
    this.auditing = auditing;
  }

  /**
   * @return the table
   */
  public VTable getTable() {
    return table;
  }

  /**
   * @param usage the usage to set
   */
  public void setUsage(IndexingUsage usage) {
    this.usage = usage;
  }

  /**
   * @return the isRunning
   */
  public boolean isRunning() {
    return isRunning;
  }

  /**
   * @return the parameters
   */
  public AnalyserParameters getParameters() {
    return parameters;
  }

  /**
   * @return the commandsLaunched
   */
  public List<String> getCommandsLaunched() {
    return commandsLaunched;
  }

  /**
   * Returns the future of the background indexing run. It returns empty in LOG mode, when the
   * index limit would be exceeded, when the wait for a permit times out, or on an I/O error or
   * interruption. A maxWaitMinutes of zero or less waits for a permit with no time limit.
   */
  public Optional<Future<?>> execute(final long maxWaitMinutes) {
    LOGGER.info("Running scheduled analysis for '" + table.getFullName() + "'");
    this.isRunning = true;
    // Checked before the writer opens the file, so the header row is written only when the file
    // did not exist yet.
    final boolean append = IO.fileExistsSafe(file);
    try (final CSVWriter writer = new CSVWriter(new OutputStreamWriter(IO.getOutputStream(file, true)))) {
      if (!append) {
        writer.writeNext(HEADERS);
      }
      final AbstractAnalyser res = AnalyserFactory.analyse(table.getFullName(), parameters);
      final List<AbstractReq> proposals = res.getProposals();
      // print proposed indexes
      this.dumpProposal(writer, proposals);
      // Names of the indexes the proposals refer to; proposals without a name are left out, so
      // they never protect an index from being reported as outdated or dropped.
      final Set<String> usedIndexes = proposals.stream().filter((r) -> r.getIndexName() != null).map(AbstractReq::getIndexName).collect(Collectors.toSet());
      // print non used indexes
      this.dumpOtherIndexes(writer, usedIndexes);
      LOGGER.info("Analysis completed for '" + table.getFullName() + "'");
      // In LOG mode the CSV report is the only output.
      if (parameters.getAutomatic() == AnalyserParameters.AutomaticHandling.LOG) {
        this.isRunning = false;
        return Optional.empty();
      }
      else {
        final Master master = Master.get();
        // run indexing
        final List<String> commandsToLaunchAndWait = new LinkedList<>();
        final List<String> commandsToLaunchAndLeave = new LinkedList<>();
        proposals.stream().forEach((proposal) -> createIndex(proposal, commandsToLaunchAndWait));
        if (parameters.getAutomatic() == AnalyserParameters.AutomaticHandling.CREATE_DELETE) {
          // Drop commands are built only in CREATE_DELETE mode, for each non-main index of this
          // table that no proposal uses.
          table.getTables().stream().forEach((indexTable) -> dropIndex(indexTable, commandsToLaunchAndLeave, usedIndexes));
          LOGGER.info("Automatic analyzer, suggested '" + commandsToLaunchAndWait.size() + "' ADD INDEX and '" + commandsToLaunchAndLeave.size() + "' DROP INDEX ...");
        }
        else {
          LOGGER.info("Automatic analyzer, suggested '" + commandsToLaunchAndWait.size() + "' ADD INDEX ...");
        }
        // check max indexes
        final int indexesAfter = table.getIndexCount() + commandsToLaunchAndWait.size() - commandsToLaunchAndLeave.size();
        if (indexesAfter > ConfAnalyserOptions.ANALYSER_SMART_MAX_INDEXES.getInt()) {
          LOGGER.warn(String.format("Automatic analyzer, number of indexes %d will exceed index limit (%d)", indexesAfter, ConfAnalyserOptions.ANALYSER_SMART_MAX_INDEXES.getInt()));
          this.isRunning = false;
          return Optional.empty();
        }
        // wait for a free indexing slot
        if (maxWaitMinutes > 0) {
          // On timeout nothing is submitted and the commands are not recorded.
          if (!INDEXINGS.tryAcquire(maxWaitMinutes, TimeUnit.MINUTES)) {
            this.isRunning = false;
            return Optional.empty();
          }
        }
        else {
          INDEXINGS.acquire();
        }
        // Commands are recorded once a slot is held, just before they are submitted.
        commandsLaunched.addAll(commandsToLaunchAndWait);
        commandsLaunched.addAll(commandsToLaunchAndLeave);
        // From here the submitted task owns the permit.
        return Optional.of(INDEXERS.submit(() -> runIndexing(master, commandsToLaunchAndWait, commandsToLaunchAndLeave)));
      }
    }
    catch (IOException ex) {
      LOGGER.error("Scheduled analyse failure.", ex);
    }
    catch (InterruptedException ie) {
      LOGGER.warn("Scheduled analyse interruption.", ie);
      Thread.currentThread().interrupt();
    }
    // Reached only after a caught exception; every other path has already returned.
    this.isRunning = false;
    return Optional.empty();
  }

  private void runIndexing(Master master, List<String> createIndexes, List<String> deleteIndexes) {
    if (auditing != null) {
      auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.INDEXING_START, table.getFullName()));
    }
    LOGGER.info("Automatic analyzer, running " + table.getFullName());
    try {
      boolean gotErrors = false;
      for (String line : createIndexes) {
        final Request request = master.createRequest(line, parameters.getUser(), "", parameters.getHost(), true);
        // A true result from executeAndCleanRequest is counted as an error, and any single error
        // sets the flag.
        gotErrors |= master.executeAndCleanRequest(request);
      }
      // When any creation fails, the drops are skipped so that indexes are not removed while their
      // replacements are missing; the metrics are reset only when every create succeeded and the
      // drops ran.
      if (gotErrors) {
        LOGGER.error("Errors during index creation, drop commands will not be perfomed.");
      }
      else {
        for (String line : deleteIndexes) {
          final Request request = master.createRequest(line, parameters.getUser(), "", parameters.getHost(), true);
          master.executeAndCleanRequest(request);
        }
        IncrementalService.getInstance().resetMetrics(table);
      }
      if (auditing != null) {
        auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.INDEXING_END, table.getFullName()));
      }
      LOGGER.info("Automatic analyzer, ending " + table.getFullName());
    }
    finally {
      // The finally block releases the permit and clears the flag even if a request throws, so the
      // other indexers waiting for a slot are not blocked.
      this.isRunning = false;
      INDEXINGS.release();
    }
  }

  private void createIndex(AbstractReq proposal, List<String> toRun) {
    final String name = proposal.getIndexName();
    final VTable vt = proposal.getVTable();
    final Table index = vt.getTable(name);
    if (index != null) {
      // already exists
      return;
    }
    // indexes on other tables go first, those on this table are appended
    final int whereToAdd = table.getName().equals(vt.getName()) ? toRun.size() : 0;
    final List<String> fields = proposal.getProposal().getProposals();
    final List<String> sqls = proposal.getProposal().getProposalsJoins().stream().map((join) -> join.getSql()).collect(Collectors.toList());
    toRun.add(whereToAdd, createAddSQL(vt, fields, sqls));
  }

  private void dropIndex(Table indexTable, List<String> toRun, Set<String> activeIndexes) {
    if (indexTable.isMain()) {
      return;
    }
    final String name = indexTable.getName();
    // The drop statement always names this indexer's table, not the table the index belongs to.
    if (!activeIndexes.contains(name)) {
      toRun.add(createDropSQL(table, name));
    }
  }

  /**
   * Field and join strings are inserted as given; for example, fields [a, b] with join J give
   * "ALTER TABLE `s`.`t` ADD INDEX (a, b) J " with a trailing space.
   */
  private String createAddSQL(VTable vtable, List<String> fields, List<String> joins) {
    final StringBuilder ret = new StringBuilder();

    ret.append("ALTER TABLE `").append(vtable.getSchema()).append("`.`").append(vtable.getName()).append("` ADD INDEX (");
    boolean addComma = false;
    for (String field : fields) {
      if (addComma) {
        ret.append(", ");
      }
      else {
        addComma = true;
      }
      ret.append(field);
    }
    ret.append(") ");
    joins.stream().forEach((join) -> ret.append(join).append(" "));
    return ret.toString();
  }

  private String createDropSQL(VTable vtable, String indexName) {
    final StringBuilder ret = new StringBuilder();
    ret.append("ALTER TABLE `").append(vtable.getSchema()).append("`.`").append(vtable.getName()).append("` DROP INDEX ").append(indexName);
    return ret.toString();
  }

  private void dumpProposal(CSVWriter writer, List<AbstractReq> proposals) {
    final Date d = new Date();
    // One timestamp and one row array serve all rows; the array can be reused because writeIndex
    // overwrites every column before each writeNext.
    final String[] line = new String[HEADERS.length];
    for (AbstractReq proposal : proposals) {
      final String name = proposal.getIndexName();
      final Table index = proposal.getVTable().getTable(name);
      // An existing index is reported with its real fields, and a new one with the proposed
      // fields.
      final List<String> fields = (index == null ? proposal.getProposal().getProposals() : index.getFieldRepresentations());
      final List<String> sqls = proposal.getProposal().getProposalsJoins().stream().map((join) -> join.getSql()).collect(Collectors.toList());
      final int hits = proposal.getNbHit();
      final boolean beware = proposal.isBeware();
      writeIndex(d, line, fields, sqls, hits, beware, index, true);
      writer.writeNext(line);
    }
  }

  private void dumpOtherIndexes(CSVWriter writer, Set<String> usedIndexes) {
    final Date d = new Date();
    final String[] line = new String[HEADERS.length];
    for (final Table index : table.getTables()) {
      // Skips main tables and indexes already written as proposals, so each index appears once in
      // the report.
      if (index.isMain() || usedIndexes.contains(index.name)) {
        continue;
      }
      final List<String> fields = index.getFieldRepresentations();
      final List<String> sqls = index.getJoins().stream().map((join) -> join.getSql()).collect(Collectors.toList());
      // These rows get zero hits, no beware flag and the status OUTDATED.
      writeIndex(d, line, fields, sqls, 0, false, index, false);
      writer.writeNext(line);
    }
  }

  private void writeIndex(Date d, String[] line, List<String> fields, List<String> sqls, int hits, boolean beware, Table index, boolean isUsed) {
    String name = "";
    long size = 0;
    long count = 0;
    boolean main = false;
    // With no index (a new proposal), the name stays "", size and count stay 0, and main stays
    // false.
    if (index != null) {
      name = index.getName();
      size = index.getMemorySize();
      count = index.getCount();
      main = index.vtable.hasAllMainFields(index);
    }
    int colId = 0;
    line[colId++] = WebUtils.TIME.format(d);
    line[colId++] = usage.name();
    // NEW means no such index exists yet, EXISTING means a proposal uses it, and OUTDATED means no
    // proposal uses it.
    line[colId++] = (index == null ? "NEW" : (isUsed ? "EXISTING" : "OUTDATED"));
    line[colId++] = name;
    line[colId++] = String.valueOf(main);
    line[colId++] = String.valueOf(hits);
    line[colId++] = String.valueOf(size);
    line[colId++] = String.valueOf(count);
    line[colId++] = String.valueOf(beware);
    // From this column on, the row records the analyser settings used, so rows from different runs
    // can be compared.
    line[colId++] = parameters.getHandling().name();
    line[colId++] = String.valueOf(parameters.isPrejoin());
    line[colId++] = parameters.getIndexHandling().name();
    line[colId++] = parameters.getAutomatic().name();
    line[colId++] = String.valueOf(parameters.getMinHit());
    line[colId++] = String.valueOf(parameters.getMergeStrategy().coefMerge());
    line[colId++] = String.valueOf(parameters.getNbDays());
    line[colId++] = fields.stream().collect(Collectors.joining(","));
    line[colId++] = sqls.stream().collect(Collectors.joining(","));
    line[colId++] = String.valueOf(parameters.getMergeStrategy().mergePolicy());
    line[colId++] = String.valueOf(parameters.getMergeStrategy().maxExpectedIndexes());
  }
}
