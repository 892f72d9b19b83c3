package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

/**
 * unhex(str): the bytes that the hexadecimal digits of str give, read as a string; an odd count of
 * digits reads as if led by 0. Null when str holds a non-hexadecimal character.
 */
public class Unhex extends StrFunc {
	@Override
	public Str evalStr(Line line) {
		String s = arg(0, line);
		if (s == null) {
			return Constants.NULL_STR;
		}
		int n = (s.length() + 1) / 2;
		byte[] res = new byte[n];
		int off = s.length() % 2;
		for (int i = 0; i < s.length(); i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0) {
				return Constants.NULL_STR;
			}
			int pos = i + off;
			res[pos / 2] |= (byte) (pos % 2 == 0 ? d << 4 : d);
		}
		return new Str(res);
	}

	@Override
	protected String compute(Line line) {
		Str s = evalStr(line);
		return Constants.isNullValue(s) ? null : s.toString();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
