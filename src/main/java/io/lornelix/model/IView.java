package io.lornelix.model;

/** A view: a table defined by a statement. */
public interface IView extends ITable {

    String getStatement();
}
