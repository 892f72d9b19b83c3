package io.lornelix;

/**
 * An index built while the master parses a statement: it gives the structure of the index, but
 * holds no data and is never saved.
 */
public class TableParseArtefact extends Table {

    public TableParseArtefact(VTable vtable, String name) {
        super(vtable, name);
    }

    @Override
    public void create() {
        // no partition to create
    }

    @Override
    public void save() {
        // nothing to save
    }

    @Override
    public void saveMetadata() {
        // nothing to save
    }
}
