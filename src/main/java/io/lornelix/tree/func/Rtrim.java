package io.lornelix.tree.func;

/** rtrim(x): x without its trailing spaces. */
public class Rtrim extends Trim {
	@Override
	protected boolean leading() {
		return false;
	}
}
