package io.lornelix.monitor.services.memory;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The tables a SHOW command looks at on a node.
 */
public final class ShowCommandsHelper {

	private ShowCommandsHelper() {
	}

	/**
	 * @param tableName "schema.table", or empty for every table
	 * @return the tables, without dummy ones, on which the user may run the operation (all of them
	 *         when privileges are bypassed); empty for an unknown or refused table
	 */
	public static List<VTable> getTables(SQL.Operation op, String user, String tableName, boolean bypassPrivileges) {
		if (StringUtils.isEmpty(tableName)) {
			final List<VTable> tables = new ArrayList<>();
			for (VTable vt : bypassPrivileges ? Schemas.getAllVTables() : Schemas.getAllowedVTables(user, op)) {
				if (!vt.isDummy()) {
					tables.add(vt);
				}
			}
			return tables;
		}
		final VTable vt = Schemas.getVTable(Schemas.getTableFromName(tableName));
		if (vt == null || (!bypassPrivileges && PrivilegeEntryPoint.checkRights(user, op, vt) != null)) {
			return Collections.emptyList();
		}
		return Collections.singletonList(vt);
	}
}
