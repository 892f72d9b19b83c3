package io.lornelix.tree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The aggregates of one group, one Result per aggregate of the query (AggregateOp.resultId). The
 * SQL keeps an empty one as a model; copy() gives a new group.
 */
public class Results implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Result> results;

    private Results(List<Result> results) {
        this.results = results;
    }

    public static Results build(List<Result> results) {
        return new Results(new ArrayList<>(results));
    }

    /** Empty results of the same aggregates. */
    public Results copy() {
        return new Results(Result.copyAll(results));
    }

    public int size() {
        return results.size();
    }

    public Result getResult(int i) {
        return results.get(i);
    }

    /** True when there are aggregates and none received a value. */
    public boolean isEmpty() {
        if (results.isEmpty()) {
            return false;
        }
        for (Result r : results) {
            if (r.isTouched()) {
                return false;
            }
        }
        return true;
    }

    /** Aggregates the current line of line, standing for count lines. */
    public void calc(Line line, long count) {
        for (Result r : results) {
            r.calc(line, count);
        }
    }

    /** Merges the results of the same group computed elsewhere. */
    public void addResults(Results other) {
        for (int i = 0; i < results.size(); i++) {
            results.get(i).addResults(other.results.get(i));
        }
    }

    public void save(DataOutputStream out) throws IOException {
        for (Result r : results) {
            r.save(out);
        }
    }

    /** Reads the values written by save into these results; returns this. */
    public Results load(DataInputStream in) throws IOException {
        for (Result r : results) {
            r.load(in);
        }
        return this;
    }

    public long getEstimatedSizeInMemory() {
        long size = 32;
        for (Result r : results) {
            size += r.getEstimatedSizeInMemory();
        }
        return size;
    }
}
