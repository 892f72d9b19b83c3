package io.lornelix.model;

import java.util.List;

/** A table as the metadata exports see it. */
public interface ITable {

    List<? extends IColumn> columns();
}
