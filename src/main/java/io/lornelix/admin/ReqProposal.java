/*
 * Turns one request's field usage into a summary proposal: a comma-separated list of column names.
 * Dimensions come first, then value columns, then aggregates. buildProposal collects dimensions
 * and values from the table fields, its expressions and pre-join tables, then orders the
 * dimensions by where-clause use, hit counts and cardinality. Each name is appended to the
 * proposal string and to proposals, and its hit or aggregate is recorded in keys, values or
 * aggregates in the same order. Joins are added and cleared separately through addJoin and
 * clearJoins.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.admin.AbstractReq.ColHit;
import io.lornelix.admin.ReqFields.AggregateInfo;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReqProposal {

    /**
     * Null until buildProposal runs, so isEmptyProposal and toString depend on that call having
     * been made.
     */
    private String proposal;
	private final List<String> proposals = new LinkedList<>();
    private final List<String> sortedPoposals = new LinkedList<>();
    private final List<GenericJoin> proposalsJoins = new ArrayList<>();

    private final List<ColHit> keys = new ArrayList<>();
    private final List<ColHit> values = new ArrayList<>();
    private final List<AggregateInfo> aggregates = new ArrayList<>();

    public String getProposal(){
        return proposal;
    }

    public List<String> getSortedProposals(){
        return sortedPoposals;
    }

    public List<GenericJoin> getProposalsJoins() {
        return proposalsJoins;
    }

    public void addJoin(GenericJoin j){
        proposalsJoins.add(j);
    }

    void clearJoins(){
        proposalsJoins.clear();
    }

    public List<String> getProposals() {
        return proposals;
    }

    public List<String> getJoinProposals() {
        List<String> list = new ArrayList<>();
        proposalsJoins.stream().forEach(j->{
            list.add(j.getSql());
        });
        return list;
    }

    public boolean isEmptyProposal(){
        return proposal.isEmpty();
    }

    /**
     * Adds a hit only if an equal ColHit is not already in the list, so repeated fields appear
     * once.
     */
    private void addHit(AbstractReq req, List<ColHit> vdims, Field f, String tableName, boolean isValue){
            ColHit h = req.createHit(f, tableName, isValue);
            if (!vdims.contains(h)){
                vdims.add(h);
            }
    }

    public List<ColHit> getKeys() {
        return keys;
    }

    public List<ColHit> getValues() {
        return values;
    }

    public List<AggregateInfo> getAggregates() {
        return aggregates;
    }

    /**
     * Skips the value when a dimension with the same quoted name exists, compared ignoring case;
     * the name is built with the vtable name, while the hit itself uses fullTableName.
     */
    private void addAllHit(AbstractReq req, List<ColHit> vdims, List<ColHit> valls, Field f, String fullTableName, String table){
            String name = f.getFullQuotedName(table);
            if (vdims.stream().filter(ch->name.equalsIgnoreCase(ch.getName())).count()>0){
                return;
            }
            addHit(req, valls, f, fullTableName, true);
    }

    /**
     * The output lists are appended to, not reset, so each call adds further entries to proposals,
     * sortedPoposals, keys, values and aggregates.
     */
    void buildProposal(AbstractReq req, ReqFields reqFields, Map<GenericJoin, ReqFields> preJoinFields, Map<String, Integer> colHits) {
        // 1. build the selection
        StringBuilder sb = new StringBuilder(reqFields.getCols().size()*8);
        List<ColHit> valls = new ArrayList<>();
        List<ColHit> vdims = new ArrayList<>();

        Set<Field> added = new HashSet<>();
        // iterate the field in declar order for stability
        for (Field fi:req.getTableFields()){
            // Fields are matched by name ignoring case. The matched request field becomes the
            // dimension, and added holds the table field so that expressions can test it.
            Optional<Field> found = reqFields.getCols().stream().filter(f->f.getName().equalsIgnoreCase(fi.getName())).findFirst();
            if (found.isPresent()){
                added.add(fi);
                addHit(req, vdims, found.get(), null, false);
            } else if (reqFields.getAlls().contains(fi)){
                addHit(req, valls, fi, null, true);
            }
        }

        // An expression becomes a dimension only if it references at least one non-expression
        // field that is not already a dimension. For a+b with a already added and b not, it is
        // added; if a and b are both added, or it references only expressions, it is left out.
        reqFields.getExpressions().stream().forEach(field->{
            if (!added.contains(field)){
                // get the refs
                List<RefTree> references = new ArrayList<>();
                boolean canAdd = false;
                field.getCalculationTree().getDeepReferences(references, null);
                for (RefTree refTree:references){
                    if (refTree.field.isExpression()){
                        continue;
                    }
                    if (!added.contains(refTree.field)){
                        canAdd = true;
                    }
                }
                if (canAdd){
                    addHit(req, vdims, field, reqFields.getTable().getName(), false);
                }
            }
        });

        for(Map.Entry<GenericJoin, ReqFields> rf : preJoinFields.entrySet()){
            ReqFields fields = rf.getValue();
            String schemaName = rf.getKey().getSchemaName();
            String tableName =  rf.getKey().getTableName();
            // Join key fields get a null table, and the others are qualified as `schema`.`table`
            // of their join.
            fields.getCols().forEach(f->addHit(req, vdims, f, f.isJoinKey()?null:("`"+schemaName+"`.`"+tableName+"`"), false));
        }

        // This runs in a second pass, after every join column has become a dimension, so
        // addAllHit's duplicate check sees all of them.
        for(Map.Entry<GenericJoin, ReqFields> rf : preJoinFields.entrySet()){
            ReqFields fields = rf.getValue();
            String schemaName = rf.getKey().getSchemaName();
            String tableName =  rf.getKey().getTableName();
            fields.getAlls().forEach(f->addAllHit(req, vdims, valls, f, f.isJoinKey()?null:("`"+schemaName+"`.`"+tableName+"`"), req.getVTable().getName()));
        }

        // Where-clause columns go first. Otherwise, if one hit count is more than twice the other,
        // the higher count wins: hits 10 and 3 give a ratio of 3.33, so the column with 10 comes
        // first. Hits 10 and 6 give 1.67, so the lower cardinality comes first.
        Collections.sort(vdims, (ColHit o1, ColHit o2)->{
            if (o1.isWhere() && !o2.isWhere()){
                return -1;
            } else if (o2.isWhere() && !o1.isWhere()){
                return 1;
            }
            // if the ratio is above 2x, take the most hit
            if (((double) Math.max(o1.getHit(), o2.getHit())/Math.min(o1.getHit(), o2.getHit()))>2){
            	return o2.getHit()-o1.getHit();
            } else {
            	// prefer to pre-sort on the one with less cardinality
            	return o1.getCardinality()-o2.getCardinality();
            }
        });
        // Aggregates returned here have been moved into vdims and are left out of the aggregate
        // section below.
        Collection<AggregateInfo> movedAggregates = MoveAggregatesToDimHelper.moveAggregatesToDim(req, reqFields, vdims);
        vdims.forEach(dim -> addDimensionToProposal(dim, sb));
        valls.forEach(all -> addValueToProposal(all, sb));

        // aggregates
        reqFields.getAggregates().keySet().stream()
                .filter(aggregate -> !movedAggregates.contains(aggregate))
                .filter(aggregate -> shouldAddToProposal(vdims, aggregate))
                .sorted()
                .forEach(aggregate -> addAggregateToProposal(aggregate, sb));
        proposal = sb.toString();
        // sortedPoposals is an alphabetical, case-sensitive copy of proposals.
        proposals.forEach(s->sortedPoposals.add(s));
        Collections.sort(sortedPoposals);
    }
    
	/**
	 * A costly function anywhere in the aggregate always keeps it. Otherwise the aggregate is kept
	 * only if some field referenced by its first operand is not a dimension, so SUM(x) with x as a
	 * key is dropped. With no references at all, anyMatch is false and the aggregate is dropped.
	 */
	private static boolean shouldAddToProposal(Collection<ColHit> dimensions, AggregateInfo aggregateInfo) {
    	if (isCostly(aggregateInfo.aggregateOp())) {
    		// we really want that aggregate in the summary
    		return true;
    	}
    	// do not add if all referenced fields are already in the summary
    	List<RefTree> references = new ArrayList<>();
    	aggregateInfo.aggregateOp().getOperand1().getReferences(references, references);
    	return references.stream()
    			.map(RefTree::getField)
    			.anyMatch(fieldName -> dimensions.stream().map(ColHit::getField).noneMatch(fieldName::equals));
	}

	/**
	 * Walks the tree depth-first and stops at the first node whose hint is COSTLY.
	 */
	private static boolean isCostly(Tree tree) {
		if (AnalyserFunctionCostHint.COSTLY == tree.getFunctionCostHint()) {
			return true;
		}
		return tree.getChildren().stream().anyMatch(ReqProposal::isCostly);
	}
	
	/**
	 * The separator is written only when the builder already holds text, so the first entry has no
	 * leading comma.
	 */
	private void addDimensionToProposal(ColHit hit, StringBuilder sb) {
		if (sb.length() > 0) {
            sb.append(", ");
        }
        String name = hit.getName();
        sb.append(name);
        proposals.add(name);
        keys.add(hit);
	}
	
	private void addAggregateToProposal(AggregateInfo aggregate, StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        String name = aggregate.source();
        sb.append(name);
        proposals.add(name);
        aggregates.add(aggregate);
	}

	private void addValueToProposal(ColHit hit, StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        String name = hit.getName();
        sb.append(name);
        proposals.add(name);
        values.add(hit);
	}

    /**
     * Takes the text between the first '(' and the next ')', trims it, drops a leading DISTINCT in
     * any case, and removes backquotes: "COUNT(DISTINCT `a`)" gives "a". Returns null when either
     * parenthesis is missing.
     */
    static String extractCol(String agg){
        int i = agg.indexOf('(');
        if (i==-1){
            return null;
        }
        int j=agg.indexOf(')', i+1);
        if (j==-1){
            return null;
        }
        String betweenParenthesis = agg.substring(i+1, j).trim();
        if (betweenParenthesis.matches("(?is)DISTINCT\\s.*")) {
        	betweenParenthesis = betweenParenthesis.substring("DISTINCT ".length());
        }
        betweenParenthesis = betweenParenthesis.replaceAll("`", "");
        return betweenParenthesis;
    }

    @Override
    public String toString(){
        return proposal;
    }
}
