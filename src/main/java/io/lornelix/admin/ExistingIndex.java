package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.tree.GenericJoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * An index of the analysed table, as fields and joins to compare with a proposal. Names compare
 * without back quotes nor case.
 */
class ExistingIndex {

  private final String name;
  private final boolean main;
  private final Set<String> fields;
  private final Set<String> keys;
  private final Set<String> joins;

  ExistingIndex(Table table) {
    this.name = table.getName();
    // the main index of the table, not every index that holds all its fields as ADD INDEX builds
    this.main = table == table.vtable.getMain();
    this.fields = normalize(safe(table::getFieldRepresentations));
    this.keys = normalize(safe(table::getDimFieldRepresentations));
    this.joins = normalize(safe(() -> table.getJoins().stream().map(GenericJoin::getSql).collect(Collectors.toList())));
  }

  private interface Source {
    List<String> get();
  }

  private static List<String> safe(Source source) {
    try {
      List<String> list = source.get();
      return list == null ? Collections.emptyList() : list;
    } catch (RuntimeException e) {
      return Collections.emptyList();
    }
  }

  static String normalize(String s) {
    return s == null ? "" : s.replace("`", "").trim().toLowerCase();
  }

  private static Set<String> normalize(List<String> list) {
    return list.stream().map(ExistingIndex::normalize).collect(Collectors.toCollection(TreeSet::new));
  }

  private boolean sameJoins(List<GenericJoin> proposalJoins) {
    List<String> sqls = new ArrayList<>();
    proposalJoins.forEach(j -> sqls.add(j.getSql()));
    return joins.equals(normalize(sqls));
  }

  String getName() {
    return name;
  }

  boolean isEqual(List<String> proposal, List<GenericJoin> proposalJoins) {
    return fields.equals(normalize(proposal)) && sameJoins(proposalJoins);
  }

  /**
   * The index holds every field of the proposal, a value "all(x)" being held by a key x too. The
   * main index contains no proposal.
   */
  boolean contains(List<String> proposal, List<GenericJoin> proposalJoins) {
    if (main || !sameJoins(proposalJoins)) {
      return false;
    }
    for (String f : normalize(proposal)) {
      if (!fields.contains(f) && !(f.startsWith("all(") && f.endsWith(")") && keys.contains(f.substring(4, f.length() - 1)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The index has all these columns as keys.
   */
  boolean hasKeys(List<String> names) {
    return keys.containsAll(normalize(names));
  }
}
