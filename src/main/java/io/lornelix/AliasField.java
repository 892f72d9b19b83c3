package io.lornelix;

import io.lornelix.tree.TableAlias;

import java.io.IOException;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

/**
 * A field of a joined table reached through a table alias: its name is alias.field, so the same
 * column joined twice under two aliases gives two fields.
 */
public class AliasField extends Field {

    private TableAlias alias;

    public AliasField(TableAlias alias) {
        this.alias = alias;
    }

    /**
     * @return a copy of the field, with its table, under the alias.
     */
    public static AliasField createFrom(Field f, TableAlias alias) {
        AliasField af = new AliasField(alias);
        af.init(f.name, f.type, f.isDim, f.isVal);
        af.initFrom(f, true);
        af.setDimIdentifier(f.getDimIdentifier());
        af.setColumnId(f.columnId);
        return af;
    }

    public TableAlias getAlias() {
        return alias;
    }

    /**
     * @return schema.table.field, the name without the alias.
     */
    public String getFullOriginalName() {
        return super.getFullName();
    }

    /**
     * @return alias.field, or the full name without alias.
     */
    public String getFullPath() {
        return alias != null && alias.getAlias() != null ? alias.getAlias() + '.' + name : super.getFullName();
    }

    @Override
    public String getFullName() {
        return getFullPath();
    }

    @Override
    public String getFullName(String table) {
        return alias != null && alias.getAlias() != null ? getFullPath() : super.getFullName(table);
    }

    @Override
    public Field clone(boolean copyTable) {
        return createFrom(super.clone(copyTable), alias);
    }

    @Override
    protected void saveExtra(JsonGenerator gene) throws IOException {
        gene.write("alias", alias != null && alias.getAlias() != null ? alias.getAlias() : "");
    }

    @Override
    protected Field doLoad(int version, JsonObject object) {
        super.doLoad(version, object);
        String a = object.getString("alias", "");
        alias = a.isEmpty() ? null : new TableAlias(getVTable(), a);
        return this;
    }
}
