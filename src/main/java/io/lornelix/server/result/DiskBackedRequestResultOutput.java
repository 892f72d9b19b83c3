/*
 * Buffers result rows in a list and writes the list to a new temporary file each time it reaches
 * chunkSize rows. Fetching reads the files oldest first, deleting each one once it is read, and
 * then takes over the in-memory list. Every method that touches state is synchronized, so writers
 * and fetchers can share one instance.
 */
package io.lornelix.server.result;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Rows written in chunks: the chunk being filled stays in memory, full chunks go to files in the
 * result directory and are read back in order as they are fetched.
 */
class DiskBackedRequestResultOutput implements RequestResultOutput {

    private final File directory;
    private final int chunkSize;
    private final Deque<File> chunkFiles = new ArrayDeque<>();
    private List<Object[]> current = new ArrayList<>();
    private List<Object[]> reading = Collections.emptyList();
    private int readPosition;
    private int total;
    private int fetched;
    private long memory;
    private long weight;
    private long diskBytes;
    private long chunksWritten;

    DiskBackedRequestResultOutput(File directory, int chunkSize) {
        this.directory = directory;
        // A chunk size of zero or less becomes 1, so each row is written out on its own.
        this.chunkSize = Math.max(1, chunkSize);
    }

    @Override
    public synchronized void acceptResult(Object[] line) throws IOException {
        current.add(line);
        // memory covers only the rows in memory and is reset when a chunk is written out; weight
        // keeps summing every row ever accepted.
        long size = RowSizes.size(line);
        memory += size;
        weight += size;
        total++;
        // With a chunk size of 3, the third row written triggers a write and a fresh list.
        if (current.size() >= chunkSize) {
            writeChunk();
        }
    }

    @Override
    public synchronized void acceptResults(List<Object[]> lines) throws IOException {
        for (Object[] line : lines) {
            acceptResult(line);
        }
    }

    private void writeChunk() throws IOException {
        // The directory is created only when the first chunk is written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create result directory " + directory);
        }
        File file = File.createTempFile("result-", ".chunk", directory);
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())))) {
            out.writeObject(new ArrayList<>(current));
        } catch (IOException e) {
            // On failure the partial file is removed and current is left untouched, so its rows
            // stay in memory, and the caller gets the exception.
            deleteQuietly(file);
            throw e;
        }
        // The file is queued and counted only after a successful write.
        chunkFiles.addLast(file);
        diskBytes += file.length();
        chunksWritten++;
        current = new ArrayList<>();
        memory = 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> readChunk(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            return (List<Object[]>) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized List<Object[]> fetchResults(int max) {
        // The capacity is capped at 1024, so a request for Integer.MAX_VALUE does not allocate
        // that much; a max of zero or less returns an empty page.
        List<Object[]> page = new ArrayList<>(Math.min(Math.max(max, 0), 1024));
        while (page.size() < max) {
            // Once the current source is drained, the oldest file is read next, and only when no
            // file is left is the in-memory list read, which keeps insertion order.
            if (readPosition >= reading.size()) {
                File next = chunkFiles.pollFirst();
                if (next != null) {
                    reading = readChunk(next);
                    diskBytes -= next.length();
                    deleteQuietly(next);
                } else if (!current.isEmpty()) {
                    reading = current;
                    // Rows accepted after the handover go to a new list, so the list being read is
                    // never appended to.
                    current = new ArrayList<>();
                    memory = 0;
                } else {
                    break;
                }
                readPosition = 0;
            }
            page.add(reading.get(readPosition++));
        }
        // fetched only grows and total is never reduced, so total - fetched is the number of rows
        // not yet fetched.
        fetched += page.size();
        return page;
    }

    @Override
    public synchronized List<Object[]> fetchAllResultsAndClear() {
        List<Object[]> all = fetchResults(Integer.MAX_VALUE);
        clear();
        return all;
    }

    @Override
    public synchronized List<Object[]> getResultsForCache() {
        List<Object[]> all = new ArrayList<>(total - fetched);
        // Reading files here does not consume them, so a later fetch still returns the same rows.
        forEachResult(all::add);
        return all;
    }

    @Override
    public synchronized void forEachResult(Consumer<Object[]> consumer) {
        for (int i = readPosition; i < reading.size(); i++) {
            consumer.accept(reading.get(i));
        }
        for (File file : chunkFiles) {
            readChunk(file).forEach(consumer);
        }
        current.forEach(consumer);
    }

    @Override
    public synchronized int numberOfResults() {
        return total;
    }

    @Override
    public synchronized long memoryUsage() {
        return memory;
    }

    @Override
    public synchronized long diskUsage() {
        return diskBytes;
    }

    @Override
    public synchronized long sizeOfElementOnDisk() {
        // An estimate: files on disk times chunk size times the mean row weight; for example, 2
        // files, chunks of 100 and a weight of 5000 over 50 rows give 2*100*100 = 20000.
        return chunkFiles.size() * (long) chunkSize * (total == 0 ? 0 : weight / total);
    }

    @Override
    public synchronized long numberOfEvictionOnDisk() {
        return chunksWritten;
    }

    @Override
    public synchronized long totalWeight() {
        return weight;
    }

    @Override
    public boolean isDiskBacked() {
        return true;
    }

    @Override
    public Optional<CacheMetrics> getCacheMetrics() {
        return Optional.empty();
    }

    @Override
    public synchronized void clear() {
        // Clearing drops the stored rows but keeps total, fetched, weight and chunksWritten.
        for (File file : chunkFiles) {
            deleteQuietly(file);
        }
        chunkFiles.clear();
        current = new ArrayList<>();
        reading = Collections.emptyList();
        readPosition = 0;
        memory = 0;
        diskBytes = 0;
    }

    private static void deleteQuietly(File file) {
        try {
            // A file that cannot be deleted is left behind rather than failing the caller.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignored) {
            // a leftover temporary file
        }
    }
}
