/*
 * A set of per-table join computations for one request, looked up by table and stopped together.
 */
package io.lornelix.joins;

import io.lornelix.Table;

import java.util.Collection;

public interface PreJoinSession {

	TableComputing tableComputing(Table table);

	boolean hasTableComputing(Table table);

	Collection<TableComputing> allTableComputing();

	void stop();
}
