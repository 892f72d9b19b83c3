/*
 * Backs a file held in cloud object storage with local temporary files and a shared worker pool.
 * Writes go to a temp file through CloudStorageOutputStream; closing that stream submits this
 * object to the pool, whose execute dispatches on the pending operation and, for CREATE, calls the
 * subclass putObject. delete follows the same submit-and-wait path for DELETE or
 * DELETE_RECURSIVELY, and finish marks the work done and removes the temp file. Static counters,
 * shared by every instance, track how many wrapped input streams are opened and closed, for debug
 * stats.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exec.Executor;
import io.lornelix.exec.TaskExecutor;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CloudStorage extends Executor {

  private static final Logger LOGGER = LogManager.getLogger(CloudStorage.class);
  /**
   * Retry budget passed to putObject and open; onRetry gives up once the remaining count reaches
   * zero.
   */
  protected static final int RETRY = 3;
  private static final long RETRY_WAITING_TIME = 300; // ms

  /**
   * Updated only by CloudStorageInputStream; OPENED minus CLOSED is the number of wrapped streams
   * still open.
   */
  private static final AtomicLong OPENED_STREAMS = new AtomicLong();
  private static final AtomicLong CLOSED_STREAMS = new AtomicLong();
  private static final AtomicLong MAX_CONCURRENT_STREAMS = new AtomicLong();
  /**
   * One fixed pool shared by all instances and sized from the CLOUD_WRITERS option, so at most
   * that many uploads and deletes run at once across the process; callers block on the returned
   * Future.
   */
  private static final ExecutorService ASYNC_OPERATION_THREAD_POOL = Executors.newFixedThreadPool(
          ConfBaseOptions.CLOUD_WRITERS.getInt(),
          new NamedThreadFactory("CloudStorageFile"));
  String bucket;
  @SuppressWarnings("checkstyle:VisibilityModifier")
  String key;
  /**
   * Set by finish and read by waitExecute, both under this object's monitor.
   */
  private boolean done = false;
  /**
   * Pending operation chosen by create, append or delete; execute switches on it, so one of these
   * must be called first.
   */
  private Operation op;
  /**
   * Temporary file holding written data before upload; finish deletes it.
   */
  protected File local;

  public CloudStorage(final String fullPath) {
  }

  public abstract void rename(String dst) throws IOException;

  public abstract boolean exists() throws IOException;

  public abstract boolean isDirectory() throws IOException;

  public abstract OutputStream doAppend() throws IOException;

  public abstract void listFiles(IO.Listing listing, List<IO.FileSpec> files) throws IOException;

  public abstract void putObject(int retry) throws IOException;

  public abstract void deleteObject() throws IOException;

  public abstract void deleteRecursively() throws IOException;

  protected abstract boolean mayRetry(Exception e);

  protected abstract InputStream open(int retry) throws IOException;

  public abstract String getTempPrefix();

  public OutputStream create() throws IOException {
    op = Operation.CREATE;
    local = createTemporaryFile();
    return new CloudStorageOutputStream(this, local, false);
  }

  /**
   * Records CREATE so the later upload goes through putObject, and makes the temp file before the
   * subclass builds the stream, so doAppend can use local.
   */
  public OutputStream append() throws IOException {
    op = Operation.CREATE;
    local = createTemporaryFile();
    return doAppend();
  }

  public File createTemporaryFile() throws IOException {
    return File.createTempFile(getTempPrefix(), getTempSuffix());
  }

  public InputStream open() throws IOException {
    return open(RETRY);
  }

  /**
   * Returns whether the caller should try again. With retry at zero or below it logs the failure
   * and stream stats and returns false; otherwise it pauses 300 ms and lets the subclass decide
   * from the exception. An interrupt during the pause restores the interrupt flag and stops
   * retrying.
   */
  public boolean onRetry(int retry, String key, Exception exception) {
    if (retry <= 0) {
      LOGGER.warn("Fail accessing cloudstorage resource after '" + RETRY + "' retries. "
              + "Path is : " + key);
      showStats();
      return false;
    } else {
      try {
        Thread.sleep(RETRY_WAITING_TIME);
      } catch (InterruptedException e) {
        LOGGER.warn(e);
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return mayRetry(exception);
  }

  /**
   * Runs the delete on the shared pool and blocks until it ends, so the call is synchronous; a
   * failure inside the task comes back as an IOException wrapping the ExecutionException.
   */
  public void delete(boolean recurse) throws IOException {
    op = recurse ? Operation.DELETE_RECURSIVELY : Operation.DELETE;
    try {
      Future result = ASYNC_OPERATION_THREAD_POOL.submit(new TaskExecutor(this, 0));
      result.get();
    } catch (ExecutionException e) {
      throw new IOException(e);
    } catch (InterruptedException e) {
      LOGGER.error("Interrupted delete.", e);
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted delete.");
    }
  }

  public String getTempSuffix() {
    return ".tmp";
  }

  @Override
  public void execute(int iCore) throws IOException, InterruptedException {
    // Dispatches on op; the CREATE branch starts the upload with the full RETRY budget.
    switch (op) {
      case CREATE:
        putObject(RETRY);
        break;
      case DELETE:
        deleteObject();
        break;
      case DELETE_RECURSIVELY:
        deleteRecursively();
        break;
      default:
    }
  }

  @Override
  public synchronized CloudStorage waitExecute(long timeout) {
    // Loops until finish sets done; timeout limits each wait, not the total, and an interrupt is
    // only logged before waiting again.
    while (!done) {
      try {
        wait(timeout);
      } catch (InterruptedException e) {
        LOGGER.error("Interrupted execute.", e);
      }
    }
    return this;
  }

  @Override
  public synchronized void finish() {
    done = true;
    if (local != null) {
      local.delete();
    }
    end();
  }

  /**
   * Ensures a prefix ends with a slash, e.g. "logs/a" becomes "logs/a/", while "logs/a/" and the
   * empty string are returned as they are.
   */
  protected String maybeAddTrailingSlash(final String key) {
    if (!key.isEmpty() && !key.endsWith("/")) {
      return key + '/';
    } else {
      return key;
    }
  }

  /**
   * Buffers writes into the local temp file; close uploads it through the owning CloudStorage and
   * removes the temp file afterwards.
   */
  protected static class CloudStorageOutputStream extends BufferedOutputStream {

    private boolean closed = false;
    private final CloudStorage file;
    private final File local;

    CloudStorageOutputStream(final CloudStorage file,
                             final File local,
                             final boolean append) throws FileNotFoundException {
      super(new FileOutputStream(local, append));
      this.file = file;
      this.local = local;
    }

    @Override
    public void close() throws IOException {
      // Makes close idempotent, so a second call neither uploads again nor throws.
      if (closed) {
        return;
      }
      closed = true;

      try {
        // Flushes the buffer to the local file first, so the upload sees every written byte.
        super.close();
      } catch (IOException e) {
        LOGGER.error(
                "An error occurs during closing stream for file "
                        + local.getAbsolutePath(), e);
        local.delete();
        throw new CloudStorageException(e);
      }

      try {
        // Runs the upload on the shared pool and waits, so close returns only after putObject has
        // finished or failed.
        final Future result = ASYNC_OPERATION_THREAD_POOL.submit(
                new TaskExecutor(file, 0));
        result.get();
      } catch (ExecutionException e) {
        LOGGER.error(file.error);
        throw new CloudStorageException(file.error);
      } catch (InterruptedException e) {
        LOGGER.error("Interrupted close.", e);
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted close.");
      } finally {
        local.delete();
        // An error recorded on the owning object is raised here even when the task itself
        // completed; an exception thrown here replaces any thrown from the catch blocks.
        if (StringUtils.isNotEmpty(file.error)) {
          LOGGER.error(file.error);
          throw new CloudStorageException(file.error);
        }
      }
    }
  }

  /**
   * Delegates every call to the wrapped stream while counting opens in the constructor and closes
   * in close.
   */
  protected static class CloudStorageInputStream extends InputStream {
    private final InputStream wrapped;

    public CloudStorageInputStream(final InputStream wrapped) {
      this.wrapped = wrapped;
      final long opened = OPENED_STREAMS.incrementAndGet();
      // Streams open right now; e.g. 5 opened with 2 closed gives 3, and the maximum is raised to
      // 3 if it was lower.
      final long concurrent = opened - CLOSED_STREAMS.get();
      MAX_CONCURRENT_STREAMS.updateAndGet(x -> x > concurrent ? x : concurrent);
    }

    @Override
    public boolean markSupported() {
      return wrapped.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
      wrapped.reset();
    }

    @Override
    public synchronized void mark(final int readlimit) {
      wrapped.mark(readlimit);
    }

    @Override
    public int available() throws IOException {
      return wrapped.available();
    }

    @Override
    public long skip(final long n) throws IOException {
      return wrapped.skip(n);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
      return wrapped.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
      return wrapped.read();
    }

    @Override
    public void close() throws IOException {
      wrapped.close();
      CLOSED_STREAMS.getAndIncrement();
    }
  }

  protected String getName(final String name, final int begin) {
    final String[] names = name.split("/");

    // Returns the segment at index begin, e.g. "a/b/c" with begin 1 gives "b"; an index past the
    // last segment throws ArrayIndexOutOfBoundsException.
    return names[begin];
  }

  protected static void showStats() {
    if (LOGGER.isDebugEnabled()) {
      // LEAK is opened minus closed at the moment of logging, so it also counts streams still in
      // use.
      LOGGER.debug("S3 streams OPENED=" + OPENED_STREAMS.get() + ", CLOSED="
              + CLOSED_STREAMS.get() + ", MAX CONCURRENT=" + MAX_CONCURRENT_STREAMS.get()
              + ", LEAK=" + (OPENED_STREAMS.get() - CLOSED_STREAMS.get()));
    }

  }

  protected enum Operation {
    CREATE, DELETE, DELETE_RECURSIVELY
  }
}
