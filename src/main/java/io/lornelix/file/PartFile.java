/*
 * Describes one data file by path, time, size and a list of partition key/value pairs, and writes
 * and reads it in a fixed binary layout. save writes path, time, size, then the partition as one
 * comma-joined "field=value" string; load reads the same order and parses that string back with
 * parsePartition. Partition and KeyValue compare by content so records can be grouped by
 * partition.
 */
package io.lornelix.file;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PartFile implements Savable {

  private String path;
  private long time;
  private long size;
  private Partition partition;

  /**
   * Used before load, which fills every field.
   */
  public PartFile() {
  }

  public PartFile(String path, long time, long size, List<KeyValue> partition) {
    this.path = path;
    this.time = time;
    this.size = size;
    this.partition = new Partition(partition);
  }

  public String getPath() {
    return path;
  }

  public long getTime() {
    return time;
  }

  public long getSize() {
    return size;
  }

  public Partition getPartition() {
    return partition;
  }

  /**
   * Reads fields in the same order save writes them; changing one side without the other breaks
   * reading of stored records.
   */
  public PartFile load(DataInputStream in) throws IOException {
    path = IO.loadString(in);
    time = in.readLong();
    size = in.readLong();
    String p = IO.loadString(in);
    partition = new Partition(parsePartition(p, ","));
    return this;
  }

  @Override
  public void save(DataOutputStream out) throws IOException {
    IO.save(out, path);
    out.writeLong(time);
    out.writeLong(size);
    IO.save(out, buildPartition());
  }

  /**
   * Joins pairs with commas, e.g. [(region, eu), (year, 5)] gives "region=eu,year=5"; an empty
   * list gives the empty string.
   */
  private String buildPartition() {
    StringBuilder sb=new StringBuilder();
    for (KeyValue kv : partition.getPartition()) {
        if(sb.length()>0) sb.append(",");
        sb.append(kv.getField()).append("=").append(kv.getValue());
    }
    return sb.toString();
  }

  public static List<KeyValue> parsePartition(String partition, String split) {
    List<KeyValue> parts = new ArrayList<>();
    // The -1 limit keeps empty trailing pieces, which the '=' check then drops; e.g. "a=1,,=x,b=2"
    // keeps only a=1 and b=2, since "=x" has no name before '='.
    String tab[] = partition.split(split, -1);
    for (String s : tab) {
      int ieq = s.indexOf('=');
      if (ieq > 0) {
        parts.add(new KeyValue(s));
      }
    }
    return parts;
  }

  public static void orderBySize(List<PartFile> parts) {
    // Sorts largest size first, e.g. sizes 5, 10, 7 become 10, 7, 5; equal sizes keep their order
    // because the sort is stable.
    Collections.sort(parts, (o1, o2) -> {
      long val = o1.size - o2.size;
      if (val < 0) {
        return 1;
      } else if (val > 0) {
        return -1;
      } else {
        return 0;
      }
    });
  }

  /**
   * Equality and hash follow the list, so two partitions match only with the same pairs in the
   * same order.
   */
  public static class Partition {

    private final List<KeyValue> partition;

    public Partition(List<KeyValue> partition) {
      this.partition = partition;
    }

    public List<KeyValue> getPartition() {
      return partition;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(this.partition);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (!(obj instanceof Partition)) {
        return false;
      } else {
        return Objects.equals(partition, ((Partition) obj).partition);
      }
    }
  }

  public static class KeyValue {

    private final String field;
    private final String value;

    /**
     * Splits at the first '=' and trims both sides; the value is unquoted and then has every
     * single quote removed. Text with no '=' or with '=' first yields a null field and value.
     */
    public KeyValue(String partition) {
      int ieq = partition.indexOf('=');
      if (ieq > 0) {
        field = partition.substring(0, ieq).trim();
        String part2 = partition.substring(ieq + 1, partition.length()).trim();
        value = ParserUtils.unquote(part2).replaceAll("'", "");
      } else {
        field = null;
        value = null;
      }
    }

    public KeyValue(String field, String value) {
      this.field = field;
      this.value = value;
    }

    public String getField() {
      return field;
    }

    /**
     * Looks the field up in the table by its exact name, then lower-cased, and falls back to the
     * raw name when neither matches.
     */
    public String getFieldFullName(VTable table) {
      Field fieldFromTable = table.getFieldCopy(field);
      if (fieldFromTable != null) {
        return fieldFromTable.getFullName();
      }

      fieldFromTable = table.getFieldCopy(field.toLowerCase());
      if (fieldFromTable != null) {
        return fieldFromTable.getFullName();
      }

      return field;
    }

    public String getValue() {
      return value;
    }

    @Override
    public int hashCode() {
      int hash = 7;
      hash = 47 * hash + Objects.hashCode(this.field);
      hash = 47 * hash + Objects.hashCode(this.value);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final KeyValue other = (KeyValue) obj;
      if (!Objects.equals(this.field, other.field)) {
        return false;
      }
      if (!Objects.equals(this.value, other.value)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return field + '=' + value;
    }

  }

}
