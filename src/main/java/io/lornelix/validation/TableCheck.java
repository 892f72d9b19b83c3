package io.lornelix.validation;

import io.lornelix.Field;
import io.lornelix.Table;

/** Integrity checks of an index (a Table). */
public class TableCheck {

    /** No field of the index is both a dimension and a value. */
    public boolean checkDimsFieldsArentValFields(Table table) {
        Field[] fields = table.getFieldArray();
        if (fields != null) {
            for (Field f : fields) {
                if (f != null && f.isDim && f.isVal) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The reason why the index is in error, or null when it is sound. */
    public FailureReason checkFailures(Table table) {
        if (table.hasFailureReason()) {
            return table.getFailureReason();
        }
        if (!checkDimsFieldsArentValFields(table)) {
            return FailureReason.CORRUPTED_FIELDS;
        }
        return null;
    }

    /** True when the index is sound; otherwise its failure reason is recorded if it had none. */
    public boolean validate(Table table) {
        FailureReason reason = checkFailures(table);
        if (reason != null && !table.hasFailureReason()) {
            table.setFailureReason(reason);
        }
        return reason == null;
    }
}
