/*
 * Keeps an in-memory journal of events in three lists, each guarded by synchronizing on itself:
 * the live list of current events, a liveHistory buffer of events waiting to be written to disk,
 * and a bounded history of events already flushed. doAdd appends to the live list, trims it to
 * HISTORY_COUNT and, when this node should save history, hands the event to an AsyncHistory.
 * addHistory buffers events and triggers flushHistory on a day change or when enough finished
 * events pile up. flushHistory moves finished events into history and writes them through the
 * EventDiskWriter, while running events stay buffered for a later flush. saveLast writes a
 * snapshot of the live list when it changed, and load reads a dated file back through events built
 * by create().
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JournalList<T extends JournalEvent> {

    private static final Logger LOGGER = LogManager.getLogger( JournalList.class );

    /**
     * Resolved once when the class loads, from the history option with the warehouse "log" path
     * passed in; EXPORT_DIR is resolved the same way with HISTORY_DIR passed in.
     */
    public static final String HISTORY_DIR = ConfHistoryOptions.HISTORY_DIR.getString( WarehouseConfiguration.getInstance().getPath( "log" ) );
    public static final String EXPORT_DIR = ConfHistoryOptions.HISTORY_EXPORT.getString( HISTORY_DIR );

    public static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern( "yyyy-MM-dd" );

    private final String fileName;
    private final String historyDir;
    private final String exportDir;

    /**
     * Live list of current events; doGetList, doAdd, clear and saveLast all lock on it.
     */
    private final LinkedList<T> list = new LinkedList<>();
    /**
     * Events waiting for the next flushHistory; running events can stay here across flushes until
     * they finish.
     */
    private final List<T> liveHistory = new LinkedList<T>();
    /**
     * Flushed events kept in memory for doGetHistory, capped by moveToHistory.
     */
    private final LinkedList<T> history = new LinkedList<>();

    /**
     * Set only inside the liveHistory lock while flushHistory moves events, so addHistory does not
     * start a second flush at the same time.
     */
    private volatile boolean flushing = false;
    private volatile boolean flushingLive = false;
    /**
     * Set by doAdd and clear, cleared by saveLast, so a heartbeat save writes the live list only
     * when it changed since the last save.
     */
    private final AtomicBoolean needSaving = new AtomicBoolean( false );
    private final AsyncHistory asyncHistory = new AsyncHistory();
    /**
     * Day of year from computeCurrentDay; addHistory compares it with today to detect a day
     * change.
     */
    private int currentDay;
    /**
     * Replaced on a day change so later writes go through a writer built for the new date's file
     * name.
     */
    private EventDiskWriter<T> writer;
    /**
     * When set, overrides the cluster host's node identifier in getDirectory.
     */
    private Integer node;

    public JournalList( String fileName, String suffixDir ) {
        this.fileName = fileName;
        this.historyDir = getHistoryDirectory( HISTORY_DIR, suffixDir );
        this.exportDir = getHistoryDirectory( EXPORT_DIR, suffixDir );
        currentDay = computeCurrentDay();
        writer = new EventDiskWriter<>( this, computeFileName() );
    }

    public static String getExportDirectory() {
        return EXPORT_DIR;
    }

    /**
     * Adds a slash only when the root lacks one, e.g. ("/var/log", "queries") and ("/var/log/",
     * "queries") both give "/var/log/queries".
     */
    public static String getHistoryDirectory( String root, String suffix ) {
        String base = root.endsWith( "/" ) ? root : root + "/";
        return base + suffix;
    }

    public Optional<Integer> getMasterNode() {
        return node == null ? Optional.empty() : Optional.of( node );
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public JournalList setMasterNode( Integer node ) {
        this.node = node;
        return this;
    }

    abstract boolean isShared();

    abstract String getCurrentName();

    abstract T create();

    abstract JournalList createList( String name );

    abstract JournalList getCurrentList();

    abstract boolean isDirectoryNodeDependent();

    public boolean useHistory() {
        return true;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Formats the current local time with DATE_FMT (yyyy-MM-dd), the same name used for dated
     * history files.
     */
    public static String computeFileName() {
        return computeFileName( LocalDateTime.now() );
    }

    public static String computeFileName( LocalDateTime localDateTime ) {
        return DATE_FMT.format( localDateTime );
    }

    public String getPath() {
        return getPath( fileName );
    }

    public String getHistoryDirectory() {
        return historyDir;
    }
    
    /**
     * For node-dependent lists, node 0 uses the directory itself and any other node a subdirectory
     * named by its number, e.g. node 3 gives dir + "/3"; the explicit master node wins over the
     * cluster host's identifier.
     */
    public String getDirectory( String dir ) {
        if ( isDirectoryNodeDependent() ) {
            int myNode = node != null ? node : Cluster.getInstance().getHost().getNodeIdentifier();
            return myNode == 0 ? dir : dir + "/" + myNode;
        }
        else
            return dir;
    }

    /**
     * Builds directory + "/" + fileName + ".log", adding the slash only when the directory does
     * not end with one.
     */
    public String getPath( String fileName ) {
        String directory = getDirectory( historyDir );
        return directory + ( directory.endsWith( "/" ) ? "" : "/" ) + fileName + ".log";
    }

    public String getExportPath() {
        return getExportPath( fileName );
    }

    public abstract String getPrefix();

    /**
     * Same layout as getPath, but under the export directory and with a ".csv" extension.
     */
    public String getExportPath( String fileName ) {
        String directory = getDirectory( exportDir );
        return directory + ( directory.endsWith( "/" ) ? "" : "/" ) + fileName + ".csv";
    }

    public String getExportFileName() {
        return fileName + ".csv";
    }

    public static String getExportFileName( String fileName ) {
        return fileName + ".csv";
    }

    public void clear() {
        clear( false );
    }

    /**
     * Running events are collected before clearLiveList empties the list and are put back unless
     * includeRunning is true; liveHistory and history are always emptied, and needSaving makes the
     * next saveLast write the cleared list.
     */
    public void clear( boolean includeRunning ) {
        synchronized ( list ) {
            List<T> runnings = list.stream().filter( q -> q.isRunning() ).collect( Collectors.toList() );
            clearLiveList();
            if ( !includeRunning ) {
                for ( T elt : runnings )
                    addElementToLiveList( elt );
            }
        }
        synchronized ( liveHistory ) {
            liveHistory.clear();
        }
        synchronized ( history ) {
            history.clear();
        }
        needSaving.set( true );
    }

    public void removeAll( List<T> events ) {
        synchronized ( list ) {
            list.removeAll( events );
        }
    }

    /**
     * The thresholds are checked before req is added, so req goes into the buffer left after any
     * flush; e.g. with HISTORY_FLUSH 100 and 101 finished events buffered, those are flushed and
     * req starts the new buffer.
     */
    protected void addHistory( T req ) {
        int hflush = ConfHistoryOptions.HISTORY_FLUSH.getInt();
        int day = computeCurrentDay();
        boolean dayChange = day != currentDay;
        // running events are not counted toward the flush threshold
        long count;
        synchronized ( liveHistory ) {
            count = liveHistory.stream().filter( e -> !e.isRunning() ).count();
        }
        // A flush already in progress suppresses this one; on a day change the writer is replaced
        // before flushing, so the buffered events are flushed through the writer built for the new
        // date.
        if ( !flushing && ( dayChange || count > hflush ) ) {
            if ( dayChange ) {
                LOGGER.info( "Day change for history @ " + LocalDateTime.now() );
                currentDay = day;
                writer = new EventDiskWriter<>( this, computeFileName() );
            }
            flushHistory( true );
        }
        synchronized ( liveHistory ) {
            liveHistory.add( req );
        }
    }

    /**
     * Under the liveHistory lock, running events are pulled out, the finished ones are copied into
     * history and the buffer is refilled with only the running ones; the disk write happens after
     * the lock is released so adders are not held up by I/O.
     */
    public void flushHistory( boolean aSync ) {
        if ( !useHistory() )
            return;
        final List<T> copyHistory;
        synchronized ( liveHistory ) {
            // An empty buffer returns without writing or touching the last-stored time.
            if ( liveHistory.isEmpty() )
                return;
            flushing = true;
            List<T> running = removeRunningFromHistory();
            copyHistory = new ArrayList<>( liveHistory );
            moveToHistory( copyHistory );
            liveHistory.clear();
            // Running events go back into the buffer so a later flush writes them once they have
            // finished.
            running.stream().forEach( liveHistory::add );
            flushing = false;
        }
        writer.flush( copyHistory, aSync );
        updateLastStored( copyHistory );
    }

    /**
     * Uses the largest end time in the batch; an empty batch gives 0, which never exceeds the
     * stored value, so nothing is updated.
     */
    private void updateLastStored( List<T> evts ) {
        long max = evts.stream().mapToLong( e -> e.getEndTime() ).max().orElse( 0L );
        if ( max > getLastStored( fileName ) )
            setLastStored( fileName, max );
    }

    /**
     * Removes running events from liveHistory in place through the iterator and returns them in
     * their original order.
     */
    private List<T> removeRunningFromHistory() {
        LinkedList<T> running = new LinkedList<>();
        Iterator<T> it = liveHistory.iterator();
        while ( it.hasNext() ) {
            T evt = it.next();
            if ( evt.isRunning() ) {
                running.add( evt );
                it.remove();
            }
        }
        return running;
    }

    /**
     * Keeps history at most HISTORY_BUFFER long by removing the oldest from the head, e.g. buffer 100 and size
     * 130 removes 30.
     */
    private void moveToHistory( List<T> events ) {
        synchronized ( history ) {
            history.addAll( events );
            int diff = history.size() - ConfHistoryOptions.HISTORY_BUFFER.getInt();
            if ( diff > 0 ) {
                IntStream.range( 0, diff ).forEach( x -> {
                    JournalEvent event = history.removeFirst();
                } );
            }
        }
    }

    protected void exportJournalHeader( CSVWriter writer ) throws IOException {
        // do nothing.
    }

    protected boolean generateJournalHeader() {
        return false;
    }

    protected boolean shouldExport() {
        return false;
    }

    /**
     * Reads events through create().load until it returns null or HISTORY_MAX events have been
     * counted, then records the largest end time through setLastStored; any exception is logged
     * and this is returned with whatever was loaded.
     */
    public JournalList load() {
        try {
            if ( IO.fileExists( getPath() ) ) {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "Loading " + getFileName() + "..." );
                }
                int historyMax = ConfHistoryOptions.HISTORY_MAX.getInt();
                try ( final InputStream in = new BufferedInputStream( IO.getInputStream( getPath() ) ); final DataInputStream ois = new DataInputStream( in ) ) {
                    T req;
                    int nb = 0;
                    long maximum = 0;
                    synchronized ( list ) {
                        while ( ( req = (T) create().load( ois ) ) != null && nb++ < historyMax ) {
                            long last = req.getEndTime();
                            if ( last > maximum )
                                maximum = last;
                            addElementToLiveList( req );
                        }
                    }
                    setLastStored( fileName, maximum );
                }
            }
        }
        catch ( Exception e ) {
            LOGGER.error( "Error loading history file.", e );
        }
        return this;
    }

    /**
     * Default hook does nothing; with getLastStored returning 0, updateLastStored calls this
     * whenever a batch has a positive end time.
     */
    protected void setLastStored( String date, long maximum ) {
        // Nothing
    }

    protected long getLastStored( String date ) {
        return 0; // Nothing
    }

    /**
     * Skips when nothing changed or another live save runs; needSaving is cleared before the
     * write, so events added during the write set it again and the next call saves them, and the
     * finally block resets flushingLive even if the write throws.
     */
    protected void saveLast() {
        List<T> liveLastList;
        synchronized ( list ) {
            if ( !needSaving.get() || flushingLive )
                return;
            flushingLive = true;
            needSaving.set( false );
            liveLastList = new ArrayList<>( list );
        }
        try {
            writer.flushLive( liveLastList );
            updateLastStored( liveLastList );
        }
        finally {
            flushingLive = false;
        }
    }

    /**
     * A list other than the current one is loaded from disk on first use when empty and returned
     * as a read-only view; the current list returns a copy taken under the lock so callers can
     * iterate while other threads add.
     */
    protected List<T> doGetList() {
        if ( this != getCurrentList() ) {
            if ( list.isEmpty() ) {
                load();
            }
            return Collections.unmodifiableList( list );
        }
        else {
            synchronized ( list ) {
                return new LinkedList<>( list );
            }
        }
    }

    /**
     * Returns a filtered copy made under the history lock.
     */
    protected List<T> doGetHistory( Predicate<? super T> predicate ) {
        synchronized ( history ) {
            return history.stream().filter( predicate ).collect( Collectors.toList() );
        }
    }

    protected List<T> doGetList( Predicate<? super T> predicate ) {
        if ( this != getCurrentList() ) {
            if ( list.isEmpty() ) {
                load();
            }
            return list.stream().filter( predicate ).collect( Collectors.toList() );
        }
        else {
            synchronized ( list ) {
                return list.stream().filter( predicate ).collect( Collectors.toList() );
            }
        }
    }

    /**
     * Sub-events do not count toward HISTORY_COUNT; e.g. with HISTORY_COUNT 50 and 52 top-level
     * events, two non-running events are removed from the head, and since removal checks only
     * running state, those may include sub-events.
     */
    protected void doAdd( T req ) {
        synchronized ( list ) {
            needSaving.set( true );
            addElementToLiveList( req );
            if ( !useHistory() )
                return;
            int historyCount = ConfHistoryOptions.HISTORY_COUNT.getInt();
            int size = (int) list.stream().filter( q -> !q.isSubEvent() ).count();
            if ( size > historyCount ) {
                removeNonRunningfromLiveList( size - historyCount );
            }
            // Only a non-shared list, or a shared one on the primary master, forwards the event to
            // the asynchronous history.
            if ( shouldSaveHistory() )
                asyncHistory.addToHistory( this, req );
        }
    }

    /**
     * Hook called for each event trimmed by removeNonRunningfromLiveList; does nothing by default.
     */
    protected void removedFromLiveList( T evt ) {

    }

    /**
     * Walks from the oldest event and stops after count removals; if fewer non-running events
     * exist, it removes all of them and returns.
     */
    private void removeNonRunningfromLiveList( int count ) {
        int nb = 0;
        Iterator<T> it = list.iterator();
        while ( it.hasNext() ) {
            T evt = it.next();
            if ( !evt.isRunning() ) {
                it.remove();
                removedFromLiveList( evt );
                if ( ++nb >= count )
                    return;
            }
        }
    }

    /**
     * Equivalent to: not shared, or this host is the primary master.
     */
    private boolean shouldSaveHistory() {
        return !isShared() || ( isShared() && Cluster.getInstance().getHost().isPrimaryMaster() );
    }

    protected void addElementToLiveList( T req ) {
        list.add( req );
    }

    protected void clearLiveList() {
        list.clear();
    }

    /**
     * Works on the current list rather than this one; shared lists save only on the primary
     * master, a heartbeat writes only the live snapshot, and a full save also flushes history
     * synchronously.
     */
    protected void doSave( boolean heartBeat ) {
        if ( getCurrentList() == null || ( isShared() && !Cluster.getInstance().getHost().isPrimaryMaster() ) )
            return;
        getCurrentList().saveLast();
        if ( !heartBeat )
            getCurrentList().flushHistory( false );
    }

    /**
     * Deletes the .log file for that date under the history directory; a missing file is a no-op
     * and I/O errors are only logged.
     */
    public synchronized void deleteHistoryFile( LocalDateTime localDateTime ) {
        String path = getPath( computeFileName( localDateTime ) );
        try {
            if ( !IO.fileExists( path ) )
                return;
            io.lornelix.file.IO.delete( path );
        }
        catch ( IOException e ) {
            LOGGER.error( "Error deleting file history", e );
        }
    }

    public void waitForSubmittedTaskCompleted( long maxWaitTimeNano ) throws InterruptedException {
        asyncHistory.waitForSubmittedTaskCompleted( maxWaitTimeNano );
    }

    /**
     * The heartBeat flag is passed straight through as flushHistory's asynchronous flag.
     */
    public static void saveAllJournals( boolean heartBeat ) {
        QueryList.getCurrent().flushHistory( heartBeat );
        EventList.getCurrent().flushHistory( heartBeat );
    }

    /**
     * Each wait is bounded by maxWaitTimeNano; an interruption is logged and saving still goes
     * ahead.
     */
    public static void waitForPendingEventsAndSaveAllJournals( long maxWaitTimeNano, boolean heartBeat ) {
        try {
            QueryList.waitForPendingQueryInfo( maxWaitTimeNano );
        }
        catch ( InterruptedException e ) {
            LOGGER.warn( "Interruption while waiting for pending query history, all executed queries may not be available.",
                    e );
        }
        try {
            EventList.waitForPendingEvents( maxWaitTimeNano );
        }
        catch ( InterruptedException e ) {
            LOGGER.warn( "Interruption while waiting for pending event history, all published events may not be available.",
                    e );
        }
        saveAllJournals( heartBeat );
    }

    /**
     * Day of year, 1 to 366, so two different dates a year apart give the same value.
     */
    private static int computeCurrentDay() {
        LocalDateTime now = LocalDateTime.now();
        return now.getDayOfYear();
    }
}
