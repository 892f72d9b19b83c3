package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.VTable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a subquery of the FROM clause brings to the query that flattens it (a subquery without
 * group or limit): its where terms, joins and select list. References it had bound to a
 * pre-join table keep that binding (restorePrejoinUpdates), since the query parses them again.
 */
public class SubQueryPushUp {
    private final boolean isAll;
    private final List<Tree> where = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<Tree> select = new ArrayList<>();
    private final List<Boolean> selectDim = new ArrayList<>();
    private final List<SQL.Type> selectType = new ArrayList<>();
    private final List<Field.Type> selectFieldType = new ArrayList<>();
    private final List<String> selectName = new ArrayList<>();
    private final List<Binding> prejoinUpdates = new ArrayList<>();

    private static final class Binding {
        final RefTree ref;
        final VTable vtable;
        final Field field;

        Binding(RefTree ref) {
            this.ref = ref;
            this.vtable = ref.getVTable();
            this.field = ref.field;
        }
    }

    public SubQueryPushUp(boolean isAll, Tree where, List<Join> joins, List<Tree> select, List<Boolean> selectDim, List<SQL.Type> selectType,
            List<Field.Type> selectFieldType, List<String> selectName, List<RefTree> prejoinUpdates) {
        this.isAll = isAll;
        if (where != null) {
            this.where.addAll(Parser.getWhereAnd(where));
        }
        if (joins != null) {
            this.joins.addAll(joins);
        }
        this.select.addAll(select);
        this.selectDim.addAll(selectDim);
        this.selectType.addAll(selectType);
        this.selectFieldType.addAll(selectFieldType);
        this.selectName.addAll(selectName);
        for (RefTree ref : prejoinUpdates) {
            this.prejoinUpdates.add(new Binding(ref));
        }
    }

    /** Adds what another flattened subquery of the same FROM brings. */
    public void add(SubQueryPushUp other) {
        where.addAll(other.where);
        joins.addAll(other.joins);
        select.addAll(other.select);
        selectDim.addAll(other.selectDim);
        selectType.addAll(other.selectType);
        selectFieldType.addAll(other.selectFieldType);
        selectName.addAll(other.selectName);
        prejoinUpdates.addAll(other.prejoinUpdates);
    }

    /** Binds again the references moved to a pre-join table. */
    public void restorePrejoinUpdates() {
        for (Binding b : prejoinUpdates) {
            b.ref.set(b.vtable, b.field);
            b.ref.setJoinIdentifier(-1);
        }
    }

    public boolean isAll() {
        return isAll;
    }

    public List<Tree> where() {
        return where;
    }

    public List<Join> joins() {
        return joins;
    }

    public List<Tree> select() {
        return select;
    }

    public List<Boolean> selectDim() {
        return selectDim;
    }

    public List<SQL.Type> selectType() {
        return selectType;
    }

    public List<Field.Type> selectFieldType() {
        return selectFieldType;
    }

    public List<String> selectName() {
        return selectName;
    }
}
