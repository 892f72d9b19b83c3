package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.util.Locale;

/**
 * hex(x): a number as its hexadecimal digits (two's complement for negatives), a string as the
 * hexadecimal of its UTF-8 bytes; upper case.
 */
public class Hex extends StrFunc {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	@Override
	protected String compute(Line line) {
		if (ops[0].getType() != SQL.Type.STRING) {
			long v = ops[0].evalLong(line);
			return Constants.isNullValue(v) ? null : Long.toHexString(v).toUpperCase(Locale.ROOT);
		}
		Str s = ops[0].evalStr(line);
		if (Constants.isNullValue(s)) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			int b = s.byteAt(i) & 0xFF;
			sb.append(DIGITS[b >> 4]).append(DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
