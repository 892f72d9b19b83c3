/*
 * Declares size, count and memory limits for queries, loads, indexes, tables and joins. Memory
 * limits are entered in megabytes but held in bytes. The static block rescales seven defaults
 * once, after all fields are initialized. The callbacks given to six of those options rescale a
 * new megabyte string the same way before storing it with setOverride. The index, table and
 * limited-table callbacks then clear a per-table flag across all schemas through
 * resetTableCurrentLoadIsTooBig.
 */
package io.lornelix.conf;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfLimitOptions {

    private static final Logger LOGGER = LogManager.getLogger(ConfLimitOptions.class);

    @Documentation(category = "Limits", subCategory = "Query", type = Integer.class)
    public static final ConfOption QUERY_MAX = new ConfOption("query.max", 100000, "Maximum character allowed for a SQL query.", true);
    /**
     * The default is a long (512L) and its callback parses with Long.parseLong. INDEX_MAX_MEM,
     * TABLE_MAX_MEM, LIMITED_MAX_MEM and JOIN_MAX_MEM use int defaults and Integer.parseInt
     * instead, so their callbacks throw NumberFormatException for inputs above Integer.MAX_VALUE
     * megabytes.
     */
    @Documentation(category = "Limits", subCategory = "Query", type = long.class)
    public static final ConfOption RESULT_MAX = new ConfOption("result.max_size.mb", 512L, "Maximum size (in Mb) for computing results of a query.", ConfLimitOptions::overrideResultMaxSize, true, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Global", type = long.class)
    public static final ConfOption GLOBAL_RESULT_MAX = new ConfOption("global.result.max_size.mb", 4096L, "Maximum size (in Mb) for computing results for all running queries.", ConfLimitOptions::overrideGlobalResultMax, true, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Load", type = long.class)
    public static final ConfOption ERROR_MAX = new ConfOption("error.max", 10000, "Maximum number of errors during a load.", true);
    @Documentation(category = "Limits", subCategory = "Load", type = long.class)
    public static final ConfOption LOAD_LOG_ERROR_MAX = new ConfOption.ConfOptionBuilder("log.load.error.max", 100, "Maximum number of log messages during a load.").withVisibleInShowConfig(false).withDynamic(true).build();

    @Documentation(category = "Limits", subCategory = "Index", type = long.class)
    public static final ConfOption INDEX_MAX_MEM = new ConfOption("index.memory.max_size.mb", 1024, "Maximum size of an index (in Mb).", ConfLimitOptions::overrideMaxIndexMem, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Table", type = long.class)
    public static final ConfOption TABLE_MAX_MEM = new ConfOption("table.memory.max_size.mb", 4096, "Maximum size of a table (in Mb), the size of all indexes of the table.", ConfLimitOptions::overrideMaxTableMem, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Table", type = long.class)
    public static final ConfOption LIMITED_MAX_MEM = new ConfOption("limited.memory.max_size.mb", 1024, "Maximum size of a limited table(in Mb).", ConfLimitOptions::overrideLimitedIndexMem, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Query", type = Integer.class)
    public static final ConfOption JOIN_MAX_MEM
            = new ConfOption("join.memory.max_size.mb", 12, "Maximum size allocated for one line join computation(in Mb).", ConfLimitOptions::overrideJoinMem, false, ConfOption::displayBytesAsMB);
    @Documentation(category = "Limits", subCategory = "Load", type = Integer.class)
    public static final ConfOption INSERT_QUEUE_MEM_SIZE
            = new ConfOption.ConfOptionBuilder("insert.queue.mem.size.mb", 256, "Maximum insert queue memory size (in Mb).").withMin(0).withMax(Integer.MAX_VALUE).withDisplayFunction(ConfOption::displayBytesAsMB).build();

    @Documentation(category = "Limits", subCategory = "Query", type = Integer.class)
    public static final ConfOption REQUEST_RESULT_CHUNK_SIZE
            = new ConfOption("request.result.max.chunk.size", 10000, "Maximum number of lines in each chunk used by disk backed request-result-output.", true);

    @Documentation(category = "Limits", subCategory = "Load", type = Integer.class)
    public static final ConfOption INSERT_QUEUE_NB_ROWS
            = new ConfOption.ConfOptionBuilder("insert.queue.nb_rows", 1000, "Semaphore value to send rows during load").withMin(0).withMax(Integer.MAX_VALUE).withVisibleInShowConfig(false).build();

    static {
        // Runs once after every field above is initialized, turning each megabyte default into
        // bytes: 512 becomes 536870912 and the join default 12 becomes 12582912. getLong returns a
        // long, so these products are computed in long arithmetic.
        INDEX_MAX_MEM.setOverride(INDEX_MAX_MEM.getLong() * 1024 * 1024);
        TABLE_MAX_MEM.setOverride(TABLE_MAX_MEM.getLong() * 1024 * 1024);
        LIMITED_MAX_MEM.setOverride(LIMITED_MAX_MEM.getLong() * 1024 * 1024);
        RESULT_MAX.setOverride(RESULT_MAX.getLong() * 1024 * 1024);
        GLOBAL_RESULT_MAX.setOverride(GLOBAL_RESULT_MAX.getLong() * 1024 * 1024);
        JOIN_MAX_MEM.setOverride(JOIN_MAX_MEM.getLong()* 1024 * 1024);
        INSERT_QUEUE_MEM_SIZE.setOverride(INSERT_QUEUE_MEM_SIZE.getLong() * 1024 * 1024);
    }

    /**
     * Multiplies in long arithmetic and stores the byte count as a decimal string, so "512" yields
     * "536870912". A non-numeric string throws NumberFormatException before any override is set.
     * The warning fires only above 10 GiB: 10240 MB stays silent, while 10241 MB warns.
     */
    private static void overrideResultMaxSize(String s) {
        long mb = Long.parseLong(s);
        long actualSize = mb * 1024L * 1024L;
        RESULT_MAX.setOverride(Long.toString(actualSize));
        // Log a warning in case maximum result size > 10GB
        if (actualSize > 10L * 1024L * 1024L * 1024L) {
            LOGGER.warn("You are gonna use a maximum of more than 10GB of memory for result size (result.max_size.mb)");
        }
    }

    /**
     * Parses an int but multiplies by 1024L, so the product is a long; "4096" gives 4294967296,
     * beyond int range. The flag reset runs only after the new byte limit is stored.
     */
    private static void overrideMaxIndexMem(String s) {
        int mb = Integer.parseInt(s);
        INDEX_MAX_MEM.setOverride(String.valueOf(mb * 1024L * 1024L));
        resetTableCurrentLoadIsTooBig();
    }

    private static void overrideMaxTableMem(String s) {
        int mb = Integer.parseInt(s);
        TABLE_MAX_MEM.setOverride(String.valueOf(mb * 1024L * 1024L));
        resetTableCurrentLoadIsTooBig();
    }

    /**
     * Follows the same steps as overrideResultMaxSize with a 20 GiB warning threshold, so 20480 MB
     * stays silent and 20481 MB warns.
     */
    private static void overrideGlobalResultMax(String s) {
        long mb = Long.parseLong(s);
        long actualSize = mb * 1024L * 1024L;
        GLOBAL_RESULT_MAX.setOverride(Long.toString(actualSize));
        if (actualSize > 20L * 1024L * 1024L * 1024L) {
            LOGGER.warn("You are gonna use a maximum of more than 20GB of memory for global results size (global.result.max_size.mb)");
        }
    }

    private static void overrideLimitedIndexMem(String s) {
        int mb = Integer.parseInt(s);
        LIMITED_MAX_MEM.setOverride(String.valueOf(mb * 1024L * 1024L));
        resetTableCurrentLoadIsTooBig();
    }

    /**
     * Unlike the index, table and limited-table callbacks, this one stores the byte value without
     * resetting any table flags.
     */
    private static void overrideJoinMem(String s) {
        int mb = Integer.parseInt(s);
        JOIN_MAX_MEM.setOverride(String.valueOf(mb * 1024L * 1024L));
    }

    /**
     * Walks every schema, then each schema's virtual tables, then each virtual table's tables,
     * calling resetCurrentLoadIsTooBig on each one; with no schemas nothing is reset.
     */
    private static void resetTableCurrentLoadIsTooBig() {
        Schemas.getAll().stream()
                .map(Schema::getAllVTables)
                .flatMap(Collection::stream)
                .map(VTable::getTables)
                .flatMap(Collection::stream)
                .forEach(Table::resetCurrentLoadIsTooBig);
    }
}
