package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.RefTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The indexes that the joined tables of the proposals need so that their prejoins can be streamed:
 * on each joined table, its join keys and the columns prejoined from it, unless one of its indexes
 * already has them as keys. One request per table and columns, with the hits of the proposals.
 */
class StreamPrejoinComputer {

  private final AbstractAnalyser analyser;

  StreamPrejoinComputer(AbstractAnalyser analyser) {
    this.analyser = analyser;
  }

  List<AbstractReq> compute() {
    Map<String, AbstractReq> reqs = new LinkedHashMap<>();
    for (AbstractReq proposal : analyser.getProposals()) {
      for (Map.Entry<GenericJoin, ReqFields> entry : proposal.preJoinFields.entrySet()) {
        VTable vt = entry.getKey().getVTable().orElse(null);
        if (vt == null) {
          continue;
        }
        List<Field> keys = new ArrayList<>();
        joinKeys(entry.getKey(), vt).forEach(f -> addField(vt, f, keys));
        entry.getValue().getCols().forEach(f -> addField(vt, f, keys));
        if (keys.isEmpty() || hasIndex(vt, keys)) {
          continue;
        }
        String key = vt.getFullName() + ":" + keys.stream().map(f -> f.name).sorted().collect(Collectors.joining(","));
        AbstractReq req = reqs.computeIfAbsent(key,
            k -> Req.create(vt, keys, analyser.getParameters(), analyser.getCardinalityComputer()));
        req.nbHit += proposal.nbHit;
        req.addHit(keys);
      }
    }
    return new ArrayList<>(reqs.values());
  }

  private static List<Field> joinKeys(GenericJoin join, VTable vt) {
    List<RefTree> refs = new ArrayList<>();
    if (join.getLeft() != null) {
      join.getLeft().getReferences(refs, refs);
    }
    if (join.getRight() != null) {
      join.getRight().getReferences(refs, refs);
    }
    return refs.stream().filter(r -> r.getField() != null && AbstractReq.filterRefTree(r, vt.getName()))
        .map(RefTree::getField).collect(Collectors.toList());
  }

  /**
   * Adds the column of the table under this name, without its alias.
   */
  private static void addField(VTable vt, Field f, List<Field> keys) {
    if (f.isExpression()) {
      return;
    }
    Field own = vt.hfields.get(f.name.toLowerCase());
    if (own != null && !keys.contains(own)) {
      keys.add(own);
    }
  }

  private static boolean hasIndex(VTable vt, List<Field> keys) {
    List<String> names = keys.stream().map(f -> f.name).collect(Collectors.toList());
    for (Table t : vt.getTables()) {
      if (new ExistingIndex(t).hasKeys(names)) {
        return true;
      }
    }
    return false;
  }
}
