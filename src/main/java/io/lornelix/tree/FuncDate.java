package io.lornelix.tree;

import io.lornelix.Field;

/**
 * Function that gives a date or a timestamp: its string form is the formatted date, evalTimestamp
 * gives the instant and evalLong its epoch milliseconds.
 */
public abstract class FuncDate extends FuncTree {

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public boolean isDateFunction() {
        return true;
    }

    @Override
    public Field.Type getFieldType() {
        return Field.Type.TIMESTAMP;
    }
}
