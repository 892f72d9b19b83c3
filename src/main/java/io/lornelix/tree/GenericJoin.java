package io.lornelix.tree;

import io.lornelix.AbstractTable;
import io.lornelix.VTable;
import io.lornelix.util.SafeCast;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a generic join, it can be a join with a schema
 * table or a subquery. It contains all the material to generate the join
 * part of a query.
 * 
 * It supports cross, inner and left joins.
 */
public class GenericJoin {

    public static String GENERATED_ALIAS_NAME = "idxma_join_";

    protected String sql;

    protected Tree joinTree;
    
    protected Tree left;

    protected Tree right;

    protected VTable table;

    protected String tableName;

    protected String schemaName;

    protected TableAlias alias;

    private String originalAlias;

    protected boolean isRight = false;

    protected boolean isInner = true;

    protected boolean isCross = false;
    
    protected boolean isSubquery = false;

    public String getSql() {
        return sql;
    }
    
    public Tree getLeft() {
        return left;
    }
    
    public Tree getRight() {
        return right;
    }
    
    public void setLeft(Tree left) {
        this.left = left;
    }
    
    public void setRight(Tree right) {
        this.right = right;
    }

    public boolean isRight() {
        return isRight;
    }

    public void setIsRight(boolean isRight) {
        this.isRight = isRight;
    }
    
    public boolean isInner() {
        return isInner;
    }

    public void setIsInner(boolean isInner) {
        this.isInner = isInner;
    }
    
    public boolean isCross() {
        return isCross;
    }

    public void setIsCross(boolean isCross) {
        this.isCross = isCross;
    }

    public boolean isSubQuery() {
        return isSubquery;
    }

    public void setIsSubQuery(boolean isSubquery) {
        this.isSubquery = isSubquery;
    }
    
    public Optional<VTable> getVTable() {
        // Empty when no table is set or the table is not a VTable.
        return table != null && table.isVTable() ? Optional.of(table) : Optional.empty();
    }
    
    public boolean isSameTable(VTable vt) {
        // Matches on names only, so a different VTable instance with the same schema and table
        // name counts as the same.
        return vt.getName().equals(tableName) && vt.getSchema().getName().equals(schemaName);
    }


    /**
     * Return the canonical table name `<schema>`.`<table>`.
     *
     * @return the fully-qualified table name
     */
    public String getQuotedTableName() {
        StringBuilder sb = new StringBuilder();
        addQuotedName(sb);
        return sb.toString();
    }

    /**
     * Return the current table name.
     *
     * @return the table name
     */
    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void addQuotedName(StringBuilder sb) {
        // Gives `schema`.`table`, with both names backquoted.
        sb.append("`").append(schemaName).append("`.`").append(tableName).append("`");
    }

    /**
     * Set the joined table, with its schema name and subquery flag.
     *
     * @param table the new table
     */
    public void setTable(VTable table) {
        this.schemaName = table.getSchema().getName();
        this.tableName = table.getName();
        this.table = table;
        // The subquery flag is overwritten from the table, so a setIsSubQuery call made before
        // setTable does not survive.
        this.isSubquery = table.isSubQuery();
    }

    /**
     * Set the generated SQL phrase of this join.
     *
     * @param sql the SQL phrase
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Set the table alias, if any.
     *
     * @param alias the new alias.
     */
    public void setAlias(TableAlias alias) {
        this.alias = alias;
    }

    /**
     * Get the node table alias, if any.
     *
     * @return the alias, or null
     */
    public TableAlias getAlias() {
        return alias;
    }
    
    /**
     * Get the original table node alias, before the first rename.
     * 
     * @return null if there has been no rename.
     */
    public String getOriginalAlias() {
        return originalAlias;
    }

    /**
     * Rename the current table alias, keeping the original one.
     *
     * @param alias the new node alias
     */
    public void renameAlias(String alias) {
        // Without an alias there is nothing to rename, and the call does nothing.
        if (this.alias == null)
            return;
        String oldAlias = this.alias.getAlias();
        // Only the first rename records the original alias. Later renames keep it.
        if (originalAlias == null)
            originalAlias = oldAlias;
        this.alias.renameAlias(alias);
    }

    /**
     * Return the join kind for the current join.
     *
     * @return the SQL join keyword
     */
    public String getJoinOperation() {
        // CROSS takes precedence over INNER. isRight does not change the keyword, so any join that
        // is neither cross nor inner gives LEFT JOIN.
        if( isCross )return " CROSS JOIN ";
        if( isInner )return " INNER JOIN ";
        return " LEFT JOIN ";
    }

    /**
     * Test if the current join is cachable, i.e. if the left side (when set)
     * and the right side are cachable.
     *
     * @return true if the join is cachable
     */
    public boolean isCachable() {
        // A null left side is ignored, but a null right side makes the join not cachable.
        if( left != null && !left.isCachable() )return false;
        return right != null && right.isCachable();
    }

    /**
     * Generate the SQL phrase of this join, with its on clause if any.
     */
    public void generatetOnClause(AbstractTable t) {
        if (joinTree != null) {
            // Without a joinTree the phrase gets no ON clause.
            Tree.SourceGeneration gen = new Tree.SourceGeneration(t != null ? t.getName() : null, true, true, false,
                    true);
            createSqlPhrase(joinTree.getSource(gen));
        }
        else 
            createSqlPhrase(null);
    }

    private void createSqlPhrase(String clause) {
        StringBuilder sb =new StringBuilder();
        sb.append(getJoinOperation());
        // Both the schema and the table names are backquoted here, e.g. " INNER
        // JOIN `s`.`t` `a` ON <clause> ".
        addQuotedName(sb);
        sb.append(" ");
        if (alias != null)
            sb.append("`").append(alias.getAlias()).append("` ");
        // A null or empty clause leaves out ON entirely.
        if( !StringUtils.isEmpty(clause) )
            sb.append("ON ").append(clause).append(" ");
        sql = sb.toString();
    }

    /**
     * Test if current join is the same as the one passed in argument.
     *
     * @param j the join to compare with
     * @return true if they match
     */
    public boolean match(GenericJoin j) {
        // Makes the same checks as equalsWithoutAlias, but j, left and right must all be non-null.
        if( this.isRight != j.isRight )return false;
        if( this.isInner != j.isInner )return false;
        if( this.isCross != j.isCross )return false;
        if( !Objects.equals(tableName, j.tableName) )return false;
        if( !Objects.equals(schemaName, j.schemaName) )return false;
        if (!left.getSource().equals(j.left.getSource()))
            return false;
        if (!right.getSource().equals(j.right.getSource()))
            return false;
        return true;
    }

    /**
     * Combine the hashcodes of the joined sides, table
     * informations (schema, table), alias and join flags.
     *
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        int hash = 7;

        // Includes the alias, so it agrees with equals. Both left and right must be set, or the
        // call throws.
        hash = 29 * hash + Objects.hashCode(left.getSource());
        hash = 29 * hash + Objects.hashCode(right.getSource());
        hash = 29 * hash + Objects.hashCode(tableName);
        hash = 29 * hash + Objects.hashCode(schemaName);
        hash = 29 * hash + Objects.hashCode(alias);

        hash = 29*hash+ (isRight ? 1 : 0);
        hash = 29 * hash + (isInner ? 1 : 0);
        hash = 29 * hash + (isCross ? 1 : 0);

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return equals(obj, true);
    }

    public boolean equalsWithoutAlias(Object obj) {
        return equals(obj, false);
    }
    
    private boolean equals(Object obj, boolean checkAlias) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        final GenericJoin other;
        // A null result means obj is not a GenericJoin.
        if ( (other =SafeCast.as(GenericJoin.class,obj) ) ==null )
            return false;

        if( this.isRight != other.isRight )return false;
        if( this.isInner != other.isInner )return false;
        if( this.isCross != other.isCross )return false;
        if( !Objects.equals(tableName, other.tableName) )return false;
        if( !Objects.equals(schemaName, other.schemaName) )return false;
        if( checkAlias && !Objects.equals(alias, other.alias)) return false;
        // Sides are compared by their generated source text, so distinct trees that print the same
        // are equal.
        if (!Objects.equals(left.getSource(), other.left.getSource()))
            return false;
        if (!Objects.equals(right.getSource(), other.right.getSource()))
            return false;
        return true;
    }

}
