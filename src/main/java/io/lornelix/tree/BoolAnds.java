/*
 * AND node over any number of operand trees held in one list. Most traversal methods pass the same
 * call on to each non-null operand in list order. getSource joins the operands with AND inside one
 * pair of parentheses. pruneEmptyReferences rebuilds the list in place. evalLong stops at the
 * first operand that evaluates to 0.
 */
package io.lornelix.tree;

import io.lornelix.Table;
import io.lornelix.collection.Constants;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents AND operation.
 */
public class BoolAnds
	extends OpBool
{
	////////////////////////////////////////////////////////////////////////
	// MEMBER

	/** The list containing all operands */
	protected List<Tree> ops;

	////////////////////////////////////////////////////////////////////////
	// GETTER / SETTER

	public List<Tree> getOperands()
	{
		// Returns the live list rather than a copy, so changes made by the caller change this node
		// too.
		return ops;
	}

	public void setOps( List<Tree> ops )
	{
		this.ops = ops;
	}

	@Override
	public List<Tree> getChildren()
	{
		// Builds a fresh list without the null entries; when ops is null the result is an empty
		// list.
		List<Tree> list = new ArrayList<>();
		if ( ops != null ) ops.stream().filter( op -> op != null ).forEach( list::add );
		return list;
	}

	@Override
	public Object clone()
	{
		BoolAnds t = (BoolAnds) super.clone();
		// Clones each operand so the copy can be pruned or changed without touching this node's
		// operands; null entries stay null.
		if ( ops != null ) t.ops = ops.stream().map( op -> op == null ? null : (Tree) op.clone() ).collect( Collectors.toList() );
		return t;
	}

	////////////////////////////////////////////////////////////////////////
	// METHODS

	@Override
	public String getName()
	{
		return "AND";
	}
	
	@Override
	public void getSource( StringBuilder sb, SourceGeneration generation )
	{
		// The outer parentheses keep the conjunction as one unit inside a larger expression, e.g.
		// operands a = 1 and b = 2 give "(a = 1 AND b = 2)".
		sb.append( '(' );
		boolean first = true;
		for ( Tree op : ops )
		{
			if ( first ) first = false;
			else sb.append( " AND " );
			op.getSource( sb, generation );
		}
		sb.append( ')' );
	}

	@Override
	public void setUp( Table t, List<RefTree> notFound )
	{
		// For all elements
		ops.stream().filter( op -> op != null ).forEach( op -> op.setUp(t, notFound) );		
	}

	@Override
	public Tree pruneEmptyReferences()
	{
		// Stays true only if every operand prunes to null; an empty list also leaves it true, so
		// the node then prunes itself away.
		boolean allEmpty = true;
		// Prepare new list for non null.
		List<Tree> pruned = new ArrayList<>();

		for ( Tree op : ops )
		{
			// Recompute everything:
			Tree t = op.pruneEmptyReferences();
			if ( t != null )
			{
				pruned.add( t );
			}
			allEmpty &= t == null;
		}

		// Here, we have a new list with all op non null.
		ops.clear();
		ops.addAll( pruned );

		if ( allEmpty )
		{
			return null;
		}
		
		// Not all were null...
		return this;
	}
	
	@Override
	public void getExpressionsOrRef( List<Tree> functions )
	{
		// For all elements
		ops.stream().filter( op -> op != null ).forEach( op -> op.getExpressionsOrRef(functions) );
	}

	@Override
	public void getReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		// for all elements
		ops.stream().filter( op -> op != null ).forEach( op -> op.getReferences(vleft, vright) );
	}
	
	@Override
	public void getReferencesOrAggregates(List<Tree> vleft)
	{
		// For all elements
		ops.stream().filter( op -> op != null ).forEach( op -> op.getReferencesOrAggregates(vleft) );
	}

	@Override
	public void forceGetReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		ops.stream().filter( op -> op != null ).forEach( op -> op.forceGetReferences(vleft, vright) );
	}
	
	@Override
	public void getDimReferencesOrRef( Table table, List<RefTree> vleft, List<RefTree> vright )
	{
		ops.stream().filter( op -> op != null ).forEach( op -> op.getDimReferencesOrRef(table, vleft, vright) );
	}
	
	@Override
	public void getDeepReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		// For all elements
		ops.stream().filter( op -> op != null ).forEach( op -> op.getDeepReferences(vleft, vright) );
	}
	
	@Override
	public boolean hasToBeDelegated()
	{
		// True as soon as any one operand needs delegation; a null list needs none.
		if ( ops == null )
		{
			return false;
		}
		for ( Tree t : ops )
		{
			if ( t.hasToBeDelegated() )
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasFieldWithCircularity( Set<String> fields )
	{
		for ( Tree tree : ops )
		{
			if ( tree != null && tree.hasFieldWithCircularity( fields ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Optimized evaluation of AND using short circuit.
	 */
	@Override
	public long evalLong( Line line )
	{
		// Starts at 1, the value for true, so a list of non-zero, non-null values yields 1.
		long result = 1;
		for ( Tree op : ops )
		{
			long val = op.evalLong( line );
			// Any 0 value decides the result: (null, 0) and (0, null) both give 0. Otherwise any
			// null gives null. An empty list gives 1.
			if ( val == 0 )
			{
				return 0;
			}
			if( Constants.isNullValue(val) )
			{
				// With several null values, the last one seen is the one returned; e.g. values 1,
				// null, 1 give null.
				result = val;
			}
		}
		return result;
	}
	
	@Override
	protected long doEvalLong( Line line )
	{
		// evalLong is overridden above and combines the operands itself, so these two-operand
		// hooks are not called from it.
		throw new UnsupportedOperationException( "Not to be used." );
	}

	@Override
	protected long doEvalTimestamp( Instant l1, Instant l2 )
	{
		throw new UnsupportedOperationException( "Not to be used." );
	}
	
	@Override
	public boolean isCachable()
	{
		// Cachable only when the parent check passes and every non-null operand is cachable.
		if ( super.isCachable() == false )
		{
			return false;
		}
		for ( Tree tree : ops )
		{
			if ( tree != null && tree.isCachable() == false )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void visit( ConverterVisitor visitor )
	{
		visitor.visit( this );
	}
}
