package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * x IN (v1, v2, ...), or x IN (subquery) when a table receives the subquery rows: 1 when x equals
 * one of the values, 0 otherwise. Null when x is null, or when nothing matches and a value is null.
 * Dates compare to the second, as BoolEqual does.
 */
public class In extends FuncTree {
	private Table table;
	/** Keys of a list of constants, built on first use; null stands for a null value. */
	private transient volatile Set<Object> constants;
	private transient volatile Map<Object, ?> subQueryKeys;

	/** Sets the table that receives the rows of the subquery. */
	public void setTable(Table table) {
		this.table = table;
	}

	public boolean hasSubQuery() {
		return table != null;
	}

	/** The subquery, as it is delegated to an external database. */
	public SQL getSubQuery() {
		return table.getVTable().getSubQuery();
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	/** A predicate, typed as OpBool is. */
	@Override
	public Field.Type getFieldType() {
		return Field.Type.INT;
	}

	@Override
	public boolean isConstant() {
		return table == null && super.isConstant();
	}

	@Override
	public boolean isCachable() {
		return table == null && super.isCachable();
	}

	private boolean temporal() {
		Field.Type type = ops[0].getFieldType();
		return type == Field.Type.DATE || type == Field.Type.TIMESTAMP;
	}

	/** The value compared: Long seconds for dates, else Long, Double or Str as type says; null for null. */
	private static Object key(Tree t, Line line, SQL.Type type, boolean temporal) {
		if (temporal) {
			Instant i = t.evalTimestamp(line);
			return Constants.isNullValue(i) ? null : i.getEpochSecond();
		}
		switch (type) {
			case LONG: {
				long l = t.evalLong(line);
				return Constants.isNullValue(l) ? null : l;
			}
			case DOUBLE: {
				double d = t.evalDouble(line);
				// 0.0 and -0.0 are one key.
				return Double.isNaN(d) ? null : d + 0.0;
			}
			default: {
				Str s = t.evalStr(line);
				return Constants.isNullValue(s) ? null : s;
			}
		}
	}

	@Override
	public long evalLong(Line line) {
		if (table != null) {
			return inSubQuery(line);
		}
		SQL.Type type = Funcs.commonType(ops, 0);
		boolean temporal = temporal();
		Object x = key(ops[0], line, type, temporal);
		if (x == null) {
			return Long.MIN_VALUE;
		}
		Set<Object> set = constants(line, type, temporal);
		if (set != null) {
			return set.contains(x) ? 1 : (set.contains(null) ? Long.MIN_VALUE : 0);
		}
		boolean hasNull = false;
		for (int n = 1; n < ops.length; n++) {
			Object v = key(ops[n], line, type, temporal);
			if (v == null) {
				hasNull = true;
			} else if (v.equals(x)) {
				return 1;
			}
		}
		return hasNull ? Long.MIN_VALUE : 0;
	}

	private Set<Object> constants(Line line, SQL.Type type, boolean temporal) {
		Set<Object> set = constants;
		if (set == null) {
			for (int n = 1; n < ops.length; n++) {
				if (!ops[n].isConstant()) {
					return null;
				}
			}
			set = new HashSet<>();
			for (int n = 1; n < ops.length; n++) {
				set.add(key(ops[n], line, type, temporal));
			}
			constants = set;
		}
		return set;
	}

	/**
	 * Looks x up in the keys of the subquery table's first column, taken from its join cache on
	 * first use and kept for the query.
	 */
	private long inSubQuery(Line line) {
		RefTree column = new RefTree(table.getVTable(), table.getFieldArray()[0]);
		SQL.Type type = ops[0].getType() == column.getType() ? column.getType()
				: (ops[0].getType() != SQL.Type.STRING && column.getType() != SQL.Type.STRING ? SQL.Type.DOUBLE : SQL.Type.STRING);
		Object x = ops[0].evalObject(line, type);
		if (Constants.isNullValue(x)) {
			return Long.MIN_VALUE;
		}
		Map<Object, ?> keys = subQueryKeys;
		if (keys == null) {
			synchronized (this) {
				if (subQueryKeys == null) {
					try {
						table.fillJoinCache(column, type, line);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					subQueryKeys = table.getJoinCache().get(column.getSource());
				}
				keys = subQueryKeys;
			}
		}
		return keys.containsKey(x) ? 1 : 0;
	}

	/** Writes (x IN (v1,v2)), which parses back to this function. */
	@Override
	public void getSource(StringBuilder sb, SourceGeneration generation) {
		sb.append('(');
		ops[0].getSource(sb, generation);
		sb.append(" IN (");
		if (table != null) {
			sb.append('`').append(table.getVTable().getName()).append('`');
		}
		for (int n = 1; n < ops.length; n++) {
			if (n > 1) {
				sb.append(',');
			}
			ops[n].getSource(sb, generation);
		}
		sb.append("))");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
