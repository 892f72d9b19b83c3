package io.lornelix.model;

/** A column as the metadata exports see it. */
public interface IColumn {

    String getName();

    String getTypeName();
}
