package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers shared by the functions: null tests by operand type, operand values as Java values and
 * the date patterns (Java SimpleDateFormat letters, as Hive takes them).
 */
final class Funcs {
	private static final int MAX_FORMATTERS = 256;
	private static final Map<String, DateTimeFormatter> FORMATTERS = new ConcurrentHashMap<>();

	private Funcs() {
	}

	/** True when the operand is null in the kind of value its type gives. */
	static boolean isNull(Tree t, Line line) {
		if (t == null) {
			return true;
		}
		switch (t.getType()) {
			case LONG:
				return Constants.isNullValue(t.evalLong(line));
			case DOUBLE:
				return Constants.isNullValue(t.evalDouble(line));
			default:
				return Constants.isNullValue(t.evalStr(line));
		}
	}

	/** Operand i as a String, or null when it is missing or null. */
	static String string(Tree[] ops, int i, Line line) {
		if (i >= ops.length || ops[i] == null) {
			return null;
		}
		Str s = ops[i].evalStr(line);
		return Constants.isNullValue(s) ? null : s.toString();
	}

	static Str toStr(String s) {
		return s == null ? Constants.NULL_STR : new Str(s);
	}

	/** The operand as a date-time in the default zone, or null when it is null or not a date. */
	static ZonedDateTime zoned(Tree t, Line line) {
		try {
			Instant i = t.evalTimestamp(line);
			return Constants.isNullValue(i) ? null : i.atZone(Constants.DEFAULT_ZONE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The formatter of a pattern; the last patterns used are kept, as most are constants. */
	static DateTimeFormatter formatter(String pattern) {
		DateTimeFormatter f = FORMATTERS.get(pattern);
		if (f == null) {
			f = DateTimeFormatter.ofPattern(pattern, Constants.DEFAULT_LOCALE).withZone(Constants.DEFAULT_ZONE);
			if (FORMATTERS.size() >= MAX_FORMATTERS) {
				FORMATTERS.clear();
			}
			FORMATTERS.put(pattern, f);
		}
		return f;
	}

	/**
	 * The common type of the operands from index from on, skipping missing ones and untyped nulls:
	 * one type when they agree, DOUBLE for mixed numbers, else STRING.
	 */
	static SQL.Type commonType(Tree[] ops, int from) {
		SQL.Type res = null;
		for (int i = from; i < ops.length; i++) {
			if (ops[i] == null || ops[i] instanceof io.lornelix.tree.ValNull) {
				continue;
			}
			SQL.Type type = ops[i].getType();
			if (res == null) {
				res = type;
			} else if (res != type) {
				res = res != SQL.Type.STRING && type != SQL.Type.STRING ? SQL.Type.DOUBLE : SQL.Type.STRING;
			}
		}
		return res == null ? SQL.Type.STRING : res;
	}
}
