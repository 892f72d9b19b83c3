/*
 * Holds the name of an external table or view in up to three parts and converts between text and
 * parts: from() parses a dotted, possibly quoted name, and format() writes it back with a chosen
 * quote. Ordering compares database, schema and table with nulls first and ignores isView, while
 * equals and hashCode include it, so a table and a view of the same name compare as 0 yet are not
 * equal.
 */
package io.lornelix.jdbc.external;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A table (or view) of an external database: database, schema and table, each possibly null but
 * the table.
 */
public class ExternalShowTable implements Comparable<ExternalShowTable> {

  /**
   * Puts a null part before any name, so names without a database sort first.
   */
  private static final Comparator<String> NULL_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

  private final String database;
  private final String schema;
  private final String table;
  private final boolean isView;

  public ExternalShowTable(final String database, final String schema, final String table) {
    this(database, schema, table, false);
  }

  public ExternalShowTable(final String database, final String schema, final String table, final boolean isView) {
    this.database = database;
    this.schema = schema;
    this.table = table;
    this.isView = isView;
  }

  /**
   * Reads a name such as table, schema.table or database.schema.table, whose parts may be quoted
   * with double quotes, back quotes or brackets (a doubled quote inside stands for one). Null for a
   * null or empty name.
   */
  public static ExternalShowTable from(final String fullName) {
    if (fullName == null || fullName.trim().isEmpty()) {
      return null;
    }
    final List<String> parts = new ArrayList<>();
    final String s = fullName.trim();
    final StringBuilder part = new StringBuilder();
    int i = 0;
    while (i < s.length()) {
      final char c = s.charAt(i);
      // Inside quotes, dots and spaces belong to the name, and a doubled closing mark gives one:
      // [a]]b] reads as a]b.
      if (c == '"' || c == '`' || c == '[') {
        final char close = c == '[' ? ']' : c;
        i++;
        while (i < s.length()) {
          final char d = s.charAt(i);
          if (d == close) {
            if (i + 1 < s.length() && s.charAt(i + 1) == close) {
              part.append(close);
              i += 2;
              continue;
            }
            break;
          }
          part.append(d);
          i++;
        }
        // Steps past the closing mark; an unclosed quote takes the rest of the name.
        i++;
      } else if (c == '.') {
        parts.add(part.toString());
        part.setLength(0);
        i++;
      } else {
        // Unquoted whitespace is dropped, so my table reads as mytable.
        if (!Character.isWhitespace(c)) {
          part.append(c);
        }
        i++;
      }
    }
    // The last part is added even when empty, so s. gives schema s and an empty table name.
    parts.add(part.toString());
    final int n = parts.size();
    final String table = parts.get(n - 1);
    final String schema = n >= 2 ? parts.get(n - 2) : null;
    // Beyond three parts, the last two are schema and table and the rest is joined back into the
    // database: a.b.c.d gives database a.b.
    final String database = n >= 3 ? String.join(".", parts.subList(0, n - 2)) : null;
    return new ExternalShowTable(database, schema, table);
  }

  /**
   * The full name, each part between the given quotes (none for an empty quote).
   */
  public String format(final String quote) {
    final StringBuilder sb = new StringBuilder();
    for (String p : new String[] {database, schema, table}) {
      if (p == null) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append('.');
      }
      if (quote == null || quote.isEmpty()) {
        sb.append(p);
      } else {
        // A quote inside a part is doubled: quote ` and part a`b give `a``b`.
        sb.append(quote).append(p.replace(quote, quote + quote)).append(quote);
      }
    }
    return sb.toString();
  }

  public String getDatabase() {
    return database;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public boolean isView() {
    return isView;
  }

  @Override
  public int compareTo(final ExternalShowTable o) {
    int c = NULL_FIRST.compare(database, o.database);
    if (c == 0) {
      c = NULL_FIRST.compare(schema, o.schema);
    }
    if (c == 0) {
      c = NULL_FIRST.compare(table, o.table);
    }
    return c;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof ExternalShowTable)) {
      return false;
    }
    final ExternalShowTable t = (ExternalShowTable) o;
    return Objects.equals(database, t.database) && Objects.equals(schema, t.schema) && Objects.equals(table, t.table)
        && isView == t.isView;
  }

  @Override
  public int hashCode() {
    return Objects.hash(database, schema, table, isView);
  }

  @Override
  public String toString() {
    // Written without quotes, e.g. db, s and t give db.s.t.
    return format("");
  }
}
