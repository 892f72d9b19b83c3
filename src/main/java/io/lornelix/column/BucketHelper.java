package io.lornelix.column;

import io.lornelix.Table;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Some internal states associated with the bucket save/load management.
 */
public enum BucketHelper {
  /**
   * No constants: a non-instantiable holder for static helpers.
   */
  ;

  /**
   * Reads a path from the index and makes it relative:
   * - Strips the absolute root or a URL prefix from the path
   * - Converts windows separators to '/'
   *
   * @param absoluteRoot Where is the root of the column/index
   * @param indexIn      Where to find the paths in the index
   * @param ipart        What's the part you are reading right now
   * @return Relative path from the index
   */
  public static String loadPath(String absoluteRoot, DataInputStream indexIn, int ipart) throws IOException {

    // The regex "\\\\" matches one backslash, so both sides compare with '/' separators.
    absoluteRoot = absoluteRoot.replaceAll("\\\\", "/");
    String path = IO.loadString(indexIn);

    // Normalize the path read, replacing backslashes with slashes
    if (path.contains("\\")) {
      path = path.replaceAll("\\\\", "/");
    }

    if (path.startsWith(absoluteRoot)) { // Absolute path are a big nono
      // Only a textual prefix is removed, so the result may start with '/'.
      path = path.substring(absoluteRoot.length());
    }
    else if (path.matches("[\\w]+://.*")) {
      // A URL: keep only the bucket folder, after checking the part folder
      File pathAsFile = new File(path);
      // For a URL, the last element is the bucket folder and its parent must be part-<ipart>.
      // Otherwise loading fails.
      String bucketFolder = pathAsFile.getName();
      String partFolder = pathAsFile.getParentFile().getName();
      String expectedPartFolder = "part-" + ipart;

      if (!partFolder.equals(expectedPartFolder)) {
        throw new IllegalStateException("We expected to find " + expectedPartFolder + " in " + path);
      }

      path = bucketFolder; // No absolute path, we want to walk up
    }

    // Map from core-node- to part- for new version
    String core = IO.findFolderName(path, "core");
    String node = IO.findFolderName(path, "node");
    if (core != null && node != null) {
      // The node folder with its trailing slash is dropped and the core folder becomes
      // part-<ipart>.
      path = path.replace(node + "/", "").replace(core, "part-" + ipart);
    }

    return path;
  }

  /**
   * @param bucket The bucket whom size we want to check.
   * @return Returns true if the bucket needs to split or not
   */
  static public boolean needSplit(Bucket bucket) {
    long maxAllowedSize = computeMaxAllowedSize(bucket);
    // Strictly greater: a bucket exactly at the limit does not split.
    return maxAllowedSize < bucket.getSize();
  }

  /**
   * @param bucket The bucket whom size we want to check.
   * @return How many splits are need to get ride of
   * the current bucket.
   */
  static public long computeNeededSplitCount(Bucket bucket) {
    long bucketSize = bucket.getSize();
    long maxAllowedSize = computeMaxAllowedSize(bucket);
    long splitCount = (bucketSize / maxAllowedSize);
    // Ceiling division. Example: size 250, limit 100 gives 3 splits; size 200 gives 2.
    return (0 != (bucketSize % maxAllowedSize))
            ? splitCount + 1 : splitCount;
  }

  private static long computeMaxAllowedSize(Bucket bucket) {
    Table table = bucket.getTable();
    // At least 1, so an empty table still gets one per-column allowance.
    long valueCount = Math.max(1, table.getValueCount());
    long maxSizeForColumns =
        ConfStorageOptions.BUCKET_PER_COLUMN_MAX_SIZE_MB.getLong() * valueCount;
    long totalMaxSize = ConfStorageOptions.BUCKET_TOTAL_MAX_SIZE_MB.getLong();
    // Example: per-column 100 and 5 values gives 500, capped by a total of 300 to 300.
    return Math.min(maxSizeForColumns, totalMaxSize);
  }
}
