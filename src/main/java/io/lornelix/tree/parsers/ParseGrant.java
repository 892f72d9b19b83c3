/*
 * Parses GRANT and REVOKE, of roles or of privileges, and applies them when parsing on a node. The
 * text is split once into tokens, with commas as separators and parenthesized column lists kept
 * whole; peek, next and is then walk that list through pos. Privileges are collected with their
 * column sets and grouped by equal sets. Each group is checked against the grantor's rights, then,
 * off the master only, written to the table, schema or warehouse privileges and saved. Role
 * changes need admin and go to the role store.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.admin.privilege.impl.DefaultPrivilegeDriver;
import io.lornelix.server.Cluster;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GRANT|REVOKE priv[(columns)], ... [ON [TABLE|SCHEMA|DATABASE] name] TO|FROM [USER|ROLE] name, ...
 * and GRANT|REVOKE ROLE role, ... TO|FROM [USER] user. Without ON the privileges are on the
 * warehouse (CREATE_SCHEMA, MONITOR_...). The statement runs as an ALTER DDL: the master checks
 * it, then each node parses it again and changes its privileges.
 */
public class ParseGrant {
    /**
     * The comma is a separator here, so GRANT SELECT, INSERT gives two tokens.
     */
    private static final String SEP = " \r\n\t,";
    private final Parser owner;
    private final SQL sql;

    /**
     * Set from the first token; any word other than GRANT there means REVOKE.
     */
    private boolean grant;
    private final List<String> tokens = new ArrayList<>();
    /**
     * Index of the next unread token in tokens.
     */
    private int pos;

    public ParseGrant(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    /**
     * Returns null past the last token instead of failing.
     */
    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    /**
     * Running out of tokens where one is required fails with the syntax of the current statement.
     */
    private String next() throws StandardException {
        if (pos >= tokens.size()) {
            throw new StandardException("Syntax: " + (grant ? "GRANT ... TO ..." : "REVOKE ... FROM ..."));
        }
        return tokens.get(pos++);
    }

    /**
     * Case-insensitive, and false at the end because equalsIgnoreCase(null) is false.
     */
    private boolean is(String word) {
        return word.equalsIgnoreCase(peek());
    }

    public void parseGrant(String s) throws StandardException {
        sql.operation = SQL.Operation.ALTER_DDL;
        SParse src = new SParse(s);
        String t;
        // The "(" and ")" arguments keep a column list such as SELECT(a, b) in one token despite
        // its commas.
        while ((t = src.next(SEP, "(", ")")) != null) {
            tokens.add(t.trim());
        }
        grant = "grant".equalsIgnoreCase(next());
        String to = grant ? "to" : "from";
        // Roles are read up to TO or FROM, which next then consumes, followed by an optional USER
        // and one user name; a missing TO or FROM fails in next.
        if (is("role")) {
            next();
            List<String> roles = new ArrayList<>();
            while (peek() != null && !is(to)) {
                roles.add(ParserUtils.unquoteAll(next()).toLowerCase());
            }
            next();
            if (is("user")) {
                next();
            }
            String user = ParserUtils.unquoteAll(next());
            if (roles.isEmpty()) {
                throw new StandardException("No role to " + (grant ? "grant" : "revoke"));
            }
            // Every role change needs admin, checked on the master and on the nodes alike; only
            // the nodes apply it.
            checkAdmin();
            if (!owner.isMasterParsing()) {
                applyRoles(user, roles.toArray(new String[0]));
            }
            return;
        }
        List<Integer> privileges = new ArrayList<>();
        List<Set<String>> privilegeColumns = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        Set<String> allColumns = null;
        boolean all = false;
        // Reads privilege tokens until ON, or until TO or FROM for warehouse privileges.
        while (peek() != null && !is("on") && !is(to)) {
            String priv = next();
            int p = priv.indexOf('(');
            // Each token starts a fresh column set, except one made only of a parenthesized list,
            // which adds to the set of the privilege before it. So SELECT (a,b) read as two tokens
            // gives SELECT on a and b, like SELECT(a,b).
            if (p < 0 || !priv.substring(0, p).trim().isEmpty()) {
                columns = new LinkedHashSet<>();
            }
            if (p >= 0) {
                for (String c : priv.substring(p + 1, priv.lastIndexOf(')')).split(",")) {
                    columns.add(ParserUtils.unquoteAll(c).toLowerCase());
                }
                priv = priv.substring(0, p).trim();
            }
            // A bare list has no privilege name to add.
            if (priv.isEmpty()) {
                continue;
            }
            // ALL is expanded only once ON is known; its columns are kept in allColumns, and a
            // following PRIVILEGES word is skipped.
            if ("all".equalsIgnoreCase(priv)) {
                all = true;
                allColumns = columns;
                if (is("privileges")) {
                    next();
                }
                continue;
            }
            // 0 marks an unknown name.
            int value = PrivilegeNames.getByName(priv);
            if (value == 0) {
                throw new StandardException("Unknown privilege " + priv);
            }
            privileges.add(value);
            // The same set object is stored, so a bare list read afterwards still reaches this
            // privilege.
            privilegeColumns.add(columns);
        }
        VTable vtable = null;
        Schema schema = null;
        if (is("on")) {
            next();
            // Without TABLE, SCHEMA or DATABASE after ON, the name is taken as a table.
            String kind = "table";
            if (is("table") || is("schema") || is("database")) {
                kind = next().toLowerCase();
            }
            String name = next();
            if ("table".equals(kind)) {
                vtable = owner.parseTableName(name);
                sql.vtable = vtable;
                schema = vtable.getSchema();
            } else {
                schema = Schemas.get(ParserUtils.unquoteAll(name).toLowerCase());
                if (schema == null) {
                    throw new StandardException("Schema " + name + " doesn't exist");
                }
            }
            // Both kinds set the statement schema; for a table it is the table's own schema.
            sql.setSchema(schema.getName());
        }
        if (all) {
            // Without ON, ALL means the warehouse privileges; with ON, the table or schema ones.
            // All of them share the columns given to ALL.
            for (int p : schema == null ? PrivilegeEntryPoint.WH_PRIVILEGES : PrivilegeEntryPoint.PRIVILEGES) {
                privileges.add(p);
                privilegeColumns.add(allColumns);
            }
        }
        if (privileges.isEmpty()) {
            throw new StandardException("No privilege to " + (grant ? "grant" : "revoke"));
        }
        // Groups privileges by equal column sets, in order of first use. For example, SELECT(a),
        // UPDATE(a), INSERT gives {a} with SELECT and UPDATE, and {} with INSERT, so each group is
        // checked and applied once.
        Map<Set<String>, List<Integer>> byColumns = new LinkedHashMap<>();
        for (int i = 0; i < privileges.size(); i++) {
            byColumns.computeIfAbsent(privilegeColumns.get(i), k -> new ArrayList<>()).add(privileges.get(i));
        }
        for (Set<String> cols : byColumns.keySet()) {
            // Column sets are rejected for schema and warehouse privileges.
            if (!cols.isEmpty() && vtable == null) {
                throw new StandardException("Columns can only be given for a table");
            }
        }
        if (!is(to)) {
            throw new StandardException((grant ? "TO" : "FROM") + " expected");
        }
        next();
        List<String> principals = new ArrayList<>();
        while (peek() != null) {
            String principal = next();
            // USER is skipped; ROLE puts the role prefix before the name. Every principal is then
            // unquoted and lower-cased.
            if ("user".equalsIgnoreCase(principal)) {
                principal = next();
            } else if ("role".equalsIgnoreCase(principal)) {
                principal = DefaultPrivilegeDriver.ROLE_PRIVILEGE_PREFIX + next();
            }
            principals.add(ParserUtils.unquoteAll(principal).toLowerCase());
        }
        if (principals.isEmpty()) {
            throw new StandardException("No user or role to " + (grant ? "grant" : "revoke"));
        }
        // The grantor check also runs on the master, where nothing is applied.
        for (Set<String> cols : byColumns.keySet()) {
            checkGrantor(vtable, schema, cols);
        }
        // Only the nodes change privileges, once per column group.
        if (!owner.isMasterParsing()) {
            for (Map.Entry<Set<String>, List<Integer>> e : byColumns.entrySet()) {
                apply(vtable, schema, e.getValue(), e.getKey(), principals);
            }
        }
    }

    /**
     * A non-null result from isAdmin names a user who is not admin.
     */
    private void checkAdmin() throws StandardException {
        if (owner.isBypassPrivileges()) {
            return;
        }
        String notAdmin = PrivilegeEntryPoint.isAdmin(owner.getUsers());
        if (notAdmin != null) {
            throw new StandardException("User " + notAdmin + " is not in admin role");
        }
    }

    /** A table or schema privilege needs GRANT on it; a warehouse privilege needs admin. */
    private void checkGrantor(VTable vtable, Schema schema, Set<String> columns) throws StandardException {
        // Bypassed sessions and sessions whose users are all admin may grant anything.
        if (owner.isBypassPrivileges() || PrivilegeEntryPoint.isAdmin(owner.getUsers()) == null) {
            return;
        }
        // Warehouse privileges need admin, so checkAdmin fails here because the admin test above
        // has already failed.
        if (schema == null) {
            checkAdmin();
            return;
        }
        // Each user of the session must hold GRANT, either on the given columns of the table or on
        // the schema.
        for (String user : owner.getUsers()) {
            boolean granted = vtable != null ? vtable.isGranted(user, PrivilegeEntryPoint.GRANT, columns)
                    : schema.getPrivileges().isGranted(PrivilegeEntryPoint.GRANT, user);
            if (!granted) {
                throw new StandardException("User " + user + " is not allowed to grant privileges on " + (vtable != null ? vtable.getFullName() : schema.getName()));
            }
        }
    }

    /**
     * A save error from the role store is turned into a StandardException naming the user.
     */
    private void applyRoles(String user, String[] roles) throws StandardException {
        try {
            if (grant) {
                PrivilegeEntryPoint.grantUserRole(user, roles);
            } else {
                PrivilegeEntryPoint.revokeUserRole(user, roles);
            }
        } catch (IOException e) {
            throw new StandardException("Cannot save the roles of " + user + ": " + e.getMessage());
        }
    }

    /**
     * Changes the in-memory privileges for each principal and privilege, then saves once for the
     * whole group: the table's fields, the schema metadata or the cluster.
     */
    private void apply(VTable vtable, Schema schema, List<Integer> privileges, Set<String> columns, List<String> principals) throws StandardException {
        for (String principal : principals) {
            for (int p : privileges) {
                if (vtable != null) {
                    // Each call gets its own copy of the column set.
                    Set<String> cols = new HashSet<>(columns);
                    if (grant) {
                        vtable.grant(principal, p, cols);
                    } else {
                        vtable.revoke(principal, p, cols);
                    }
                } else if (schema != null) {
                    if (grant) {
                        schema.getPrivileges().grant(principal, p);
                    } else {
                        schema.getPrivileges().revoke(principal, p);
                    }
                } else if (grant) {
                    Cluster.getInstance().getHost().getPrivileges().grant(principal, p);
                } else {
                    Cluster.getInstance().getHost().getPrivileges().revoke(principal, p);
                }
            }
        }
        try {
            if (vtable != null) {
                owner.saveFields();
            } else if (schema != null) {
                schema.saveMetadata();
            } else {
                Cluster.getInstance().save();
            }
        } catch (IOException e) {
            throw new StandardException("Cannot save the privileges: " + e.getMessage());
        }
    }
}
