/*
 * Value object naming the files of a dictionary from its field and its partition range. equals and
 * hashCode use all three parts, so two names with the same field but different ranges stay
 * distinct as map keys. toString gives the same text as getFileName.
 */
package io.lornelix.collection;

import java.util.Objects;

/** Name of the files of a dictionary: its field and the range of partitions that it serves. */
public class DicoFileName {

  private final String fieldName;
  private final int minPartition;
  private final int maxPartition;

  public DicoFileName(String fieldName, int minPartition, int maxPartition) {
    this.fieldName = fieldName;
    this.minPartition = minPartition;
    this.maxPartition = maxPartition;
  }

  /** For example field "city" on partitions 0 to 7 gives "city_0_7". */
  public static String getFileName(String fieldName, int minPartition, int maxPartition) {
    return fieldName + "_" + minPartition + "_" + maxPartition;
  }

  public String getFileName() {
    return getFileName(fieldName, minPartition, maxPartition);
  }

  public String getFieldName() {
    return fieldName;
  }

  public int getMinPartition() {
    return minPartition;
  }

  public int getMaxPartition() {
    return maxPartition;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DicoFileName)) {
      return false;
    }
    DicoFileName d = (DicoFileName) o;
    // Objects.equals lets two null field names compare equal instead of throwing.
    return minPartition == d.minPartition && maxPartition == d.maxPartition && Objects.equals(fieldName, d.fieldName);
  }

  @Override
  public int hashCode() {
    // Uses the same three parts as equals, so equal names always hash alike.
    return Objects.hash(fieldName, minPartition, maxPartition);
  }

  @Override
  public String toString() {
    return getFileName();
  }
}
