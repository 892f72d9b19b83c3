/*
 * Turns expression trees into standard SQL by appending to the sb buffer it inherits from
 * HiveConverter. Each visit writes its own keywords and visits its operands between them, and
 * those operands append in turn, so the text comes out in operand order. Literals, LIKE, null
 * tests, IF, NVL, ABS, SIGN, CONCAT_WS, DATE_TRUNC and RANDOM are rewritten here, and opCastType
 * names the types used in casts; other nodes keep the Hive behaviour.
 */
package io.lornelix.jdbc.external.sql;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Sign;

/**
 * Converter to standard SQL (the databases without a converter of their own: H2, PostgreSQL, SAP
 * HANA, SQL Server and those of supported_dbs.json): Hive syntax but for string literals, null
 * tests, conditions, casts and a few functions.
 */
public class SQLConverter extends HiveConverter {

    public SQLConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(ValStr tree) {
        // A null string value is written as the NULL keyword, not as a quoted literal.
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }
        // Quotes inside the value are doubled, so it's becomes 'it''s'.
        sb.append(quote(s.toString()));
        return true;
    }

    /**
     * Wraps the string in single quotes and doubles each quote it holds, the standard SQL escape.
     */
    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    @Override
    public boolean visit(Like t) {
        final Tree[] ops = t.getOperands();
        sb.append('(');
        ops[0].visit(this);
        sb.append(" LIKE ");
        // A second operand is a pattern expression and is converted like any other; without one,
        // the pattern kept on the node is written as a quoted literal.
        if (ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append(quote(String.valueOf(t.getPattern())));
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Isnull t) {
        sb.append('(');
        t.getOperands()[0].visit(this);
        sb.append(" IS NULL)");
        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        sb.append('(');
        t.getOperands()[0].visit(this);
        sb.append(" IS NOT NULL)");
        return false;
    }

    @Override
    public boolean visit(If t) {
        final Tree[] ops = t.getOperands();
        sb.append("CASE WHEN ");
        ops[0].visit(this);
        sb.append(" THEN ");
        ops[1].visit(this);
        // Without a third operand no ELSE is written, and a CASE without ELSE gives NULL when the
        // condition is not met.
        if (ops.length > 2 && ops[2] != null) {
            sb.append(" ELSE ");
            ops[2].visit(this);
        }
        sb.append(" END");
        return false;
    }

    @Override
    public boolean visit(Nvl t) {
        // Written through the inherited coalesce, since NVL(a, b) and COALESCE(a, b) give the same
        // value.
        return coalesce(t);
    }

    @Override
    public boolean visit(Abs t) {
        sb.append("ABS(");
        t.getOperands()[0].visit(this);
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Sign t) {
        sb.append("SIGN(");
        t.getOperands()[0].visit(this);
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Concat_ws t) {
        final Tree[] ops = t.getOperands();
        sb.append("CONCAT_WS(");
        ops[0].visit(this);
        // Operand 0 is the separator; later operands that are null trees are left out, so no empty
        // argument is written.
        for (int i = 1; i < ops.length; i++) {
            if (ops[i] != null) {
                sb.append(", ");
                ops[i].visit(this);
            }
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {
        // Operand 0 is the unit, operand 1 the value.
        final Tree[] ops = t.getOperands();
        sb.append("DATE_TRUNC(");
        ops[0].visit(this);
        sb.append(", ");
        // The value is cast to the type opCastType gives for TIMESTAMP, which falls to the default
        // case and stays TIMESTAMP.
        castFieldAs(ops[1], opCastType(Field.Type.TIMESTAMP));
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Random t) {
        sb.append("RANDOM()");
        return false;
    }

    @Override
    protected String opCastType(Field.Type type) {
        // Maps to standard SQL names where the warehouse names differ, e.g. DOUBLE becomes DOUBLE
        // PRECISION and TINYINT becomes SMALLINT; every other type is written under its own enum
        // name.
        switch (type) {
            case STRING:
                return "VARCHAR";
            case DOUBLE:
                return "DOUBLE PRECISION";
            case FLOAT:
                return "REAL";
            case TINYINT:
                return "SMALLINT";
            case INT:
                return "INTEGER";
            default:
                return type.name();
        }
    }
}
