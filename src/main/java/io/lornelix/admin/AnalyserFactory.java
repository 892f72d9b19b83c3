/*
 * Chooses between the parsing and the incremental analyser from configuration and dispatches the
 * analyse calls to the chosen one. It also stores request executions in the background, but only
 * in incremental mode. It builds cardinality computers and samplings, preferring stores already
 * saved for the table and otherwise falling back to fresh sampling picked by the table's external
 * flag. AnalyseWindow carries the date range plus an optional hour/minute cutoff that the parsing
 * analyser uses to filter queries.
 */
package io.lornelix.admin;

import io.lornelix.VTable;
import io.lornelix.admin.analyser.CardinalityStore;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.analyser.SamplingStore;
import io.lornelix.admin.sampling.ExternalSample;
import io.lornelix.admin.sampling.ExternalTableSampling;
import io.lornelix.admin.sampling.Sample;
import io.lornelix.admin.sampling.TableSampling;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.Request;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyserFactory {

	/**
	 * The pool size is read from configuration once, when the class loads, and every
	 * storeExecution submission shares this pool.
	 */
	private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(
			ConfAnalyserOptions.ANALYZER_STORE_THREADS.getInt(), 
			new NamedThreadFactory("AnalysisStore"));
	
	private static final Logger LOGGER = LogManager.getLogger(AnalyserFactory.class);

	public static enum Mode {
		PARSING,
		INCREMENTAL
	}
	
	/**
	 * The mode is read again on each call. Enum valueOf is case-sensitive, so any value other than
	 * the exact constant names is logged and treated as PARSING.
	 */
	public static Mode getMode() {
		try {
			return Mode.valueOf(ConfAnalyserOptions.ANALYZER_MODE.getString());
		} catch (IllegalArgumentException e) {
			LOGGER.error("Unexpected mode '" + ConfAnalyserOptions.ANALYZER_MODE.getString() + "'", e);
			return Mode.PARSING;
		}
	}
	

	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters)throws IOException{
		if (getMode() == Mode.PARSING) {
	    	return Analyser.analyse(tableName, parameters);
	    } else {
	    	return IncrementalAnalyser.analyse(tableName, parameters);
	    }
    }

	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters, LocalDate startDate, LocalDate endDate)throws IOException{
		AnalyseWindow w = new AnalyseWindow(startDate, endDate);
		if (getMode() == Mode.PARSING) {
            return Analyser.analyse(tableName, parameters, w);
        } else {
        	return IncrementalAnalyser.analyse(tableName, parameters, w);
        }
    }
	
	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters, AnalyseWindow w)throws IOException{
		if (getMode() == Mode.PARSING) {
            return Analyser.analyse(tableName, parameters, w);
        } else {
        	return IncrementalAnalyser.analyse(tableName, parameters, w);
        }
	}
	
	/**
	 * In PARSING mode this does nothing; in INCREMENTAL mode the caller does not wait for the
	 * store to finish.
	 */
	public static void storeExecution(Request request) {
		if (getMode() == Mode.INCREMENTAL) {
			THREAD_POOL.submit(() -> doStore(request));
		}
	}
	
	private static void doStore(Request request) {
		IncrementalService.getInstance().storeExecution(request);
	}

	/**
	 * When a cardinality store exists, it is loaded and given a default sampling, which may itself
	 * be a saved one. If loading throws IOException, the error is logged and a fresh sample is
	 * built instead. EXTERNAL tables get the user-aware sample.
	 */
	public static CardinalityComputer createSample(VTable vtable, String logPrefix, String user) {
		if (CardinalityStore.exists(vtable)) {
			try {
				CardinalitySampling cs = createSampling(vtable, logPrefix, user);
								
				CardinalityStore store = CardinalityStore.load(vtable);
				store.initDefaultSampling(cs);
				
				return store;
			} catch (IOException ex) {
				LOGGER.error("Fail loading exiting cardinalities for " + vtable.getFullName(), ex);
			}
		}
		return vtable.hasFlag(VTable.Flag.EXTERNAL) ? new ExternalSample(vtable, logPrefix, user) : new Sample(vtable, logPrefix);
	}
	
	/**
	 * Falls back to a new sampling when no store exists, when loading throws IOException, or when
	 * the load returns an empty Optional.
	 */
	public static CardinalitySampling createSampling(VTable vtable, String logPrefix, String user) {
		if (SamplingStore.exists(vtable)) {
			try {
				LOGGER.info(logPrefix + "Loading sampling for " + vtable.getFullName());
				Optional<SamplingStore> read = SamplingStore.load(vtable);
				if (read.isPresent()) {
					return read.get();
				}
			} catch (IOException ex) {
				LOGGER.error("Fail loading exiting sampling for " + vtable.getFullName(), ex);
			}
		}
		return vtable.hasFlag(VTable.Flag.EXTERNAL) ? new ExternalTableSampling(vtable, logPrefix, user) : new TableSampling(vtable, logPrefix);
	}
	
	public static void dropTable(VTable vtable) {
		IncrementalService.invalidateTable(vtable);
	}
	
	public static void notifyTableDroppped(VTable vtable) {
		IncrementalService.notifyTableInvalidate(vtable);
	}
	
	/**
	 * The two-argument constructor leaves hour and minute null, which turns off the time-of-day
	 * cutoff in Analyser. minute is only compared when the query's hour equals hour.
	 */
	public static class AnalyseWindow {
	    private final LocalDate start;
	    private final LocalDate end;
	    private final Integer hour;
	    private final Integer minute;
	    public AnalyseWindow(LocalDate start, LocalDate end) {
	        this.start = start;
	        this.end = end;
	        this.hour = null;
	        this.minute = null;
	    }
	    public AnalyseWindow(LocalDate start, LocalDate end, Integer hour, Integer minute) {
	        this.start = start;
	        this.end = end;
	        this.hour = hour;
	        this.minute = minute;
	    }
	    public LocalDate getStart() {
	        return start;
	    }
	    public LocalDate getEnd() {
	        return end;
	    }
	    public Integer getHour() {
	        return hour;
	    }
	    public Integer getMinute() {
	        return minute;
	    }
	}
}
