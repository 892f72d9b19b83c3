package io.lornelix.tree.func;

/** ltrim(x): x without its leading spaces. */
public class Ltrim extends Trim {
	@Override
	protected boolean trailing() {
		return false;
	}
}
