package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.func.If;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Aggregate node. Its value is not computed from the line but read from line.results at resultId.
 */
public class AggregateOp extends OpTree
{
	////////////////////////////////////////////////////////////////////////
	// STATIC VALUES

	/** Specific marker for using sumIf with MAX_VALUE */
	public static final long IF_LONG_MARKER = Long.MAX_VALUE;
	/** Specific marker for using sumIf with MAX_VALUE */
	public static final double IF_DOUBLE_MARKER = Double.MAX_VALUE;	
	/** Specific marker for using sumIf with a specific value (for String aggregation) */
	public static final String IF_STRING_MARKER = "SumIfMarker";

	////////////////////////////////////////////////////////////////////////
	// ENUM
	
	public static enum Funct
	{
		COUNT,
		SUM,
		MIN,
		MAX,
		FIX,
		DISTINCT,
		// We do not allow SUM_IF AGGREGATE on return table. SUM used instead!!!
		// But in the inner aggregation, we must use SUM_IF.
		SUM_IF;
	}

	////////////////////////////////////////////////////////////////////////
	// MEMBER
	
	/** The aggregate function */
	private Funct func;
	/**
	 * Code from getResultOp. With the no-arg constructor, func stays null and algo stays 0, the
	 * same code as COUNT.
	 */
	private byte algo;
	/** The result id contain result values. Usually, 1 per op. but ... */
	private int resultId;
	/** SQL.Type of input! (ex. : min(tick) -> input is double...) */
	private SQL.Type typeIn;
	/** The condition associated with that aggregate if it is a SUM_IF */
	private If condition;
	/** The condition to evaluate. It creates the draft for SUM_IF comparaison */
	private If evaluation;
	
	////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	
	public AggregateOp()
	{
		super();
	}
	
	@Override
	public boolean isConstant()
	{
		// An aggregate is not constant
		return false;
	}
	
	public AggregateOp( Funct f )
	{
		func = f;
		algo = getResultOp( f );
	}

	public void setResultId( int resultId )
	{
		this.resultId = resultId;
	}
	
	public boolean is( Funct f )
	{
		return func == f;
	}
	
	public boolean is( byte algo )
	{
		return this.algo == algo;
	}
	
	public Funct getAggregateFunction()
	{
		return func;
	}
	
	public void setFunc( Funct func )
	{
		this.func = func;
		this.algo = getResultOp( func );
	}

	public byte getAlgorithm()
	{
		return algo;
	}
	
	public SQL.Type getTypeIn()
	{
		return typeIn;
	}
	
	public void setTypeIn( SQL.Type typeIn )
	{
		this.typeIn = typeIn;
	}
	
	public If getCondition()
	{
		return condition;
	}

	
	/**
	 * Returns the condition to evaluate for aggregate.
	 * @return
	 */
	public If getConditionToEvaluate()
	{
		// Built lazily; setCondition clears it so that it is rebuilt from the new condition.
		if ( condition != null && evaluation == null )
		{
			createEvaluation();
		}
		return evaluation;
	}

	@Override
	public AggregateOp clone()
	{
		AggregateOp result = (AggregateOp)super.clone();
		result.func = func;
		result.algo = algo;
		result.resultId = resultId;
		result.typeIn = typeIn;
		if ( condition != null )
		{
			result.condition = (If) condition.clone();
		}
		if ( evaluation != null )
		{
			result.evaluation = (If) evaluation.clone();
		}
		return result;
	}
	
	private synchronized void createEvaluation()
	{
		// Rechecked under the lock so that callers racing past the check in getConditionToEvaluate
		// build it once.
		if ( evaluation != null )
		{
			// race condition
			return;
		}
		If eval = (If) condition.clone();
		List<RefTree> refs = new ArrayList<RefTree>();
		// Operand 1 is replaced by the marker when it refers to columns; otherwise operand 2 is
		// replaced, whatever it holds.
		if ( eval.getOperand(1).hasRefTree( refs ) )
		{
			eval.setOperand(1, getMarkerConstant());
		}
		else
		{
			eval.setOperand(2, getMarkerConstant());
		}
		evaluation = eval;
	}
	
	public void setCondition( If f )
	{
		condition = f;
		// Reset the evaluation
		evaluation = null;
	}

	private Tree getMarkerConstant()
	{
		// Types other than LONG, DOUBLE and STRING give null.
		switch ( condition.getType() )
		{
			case LONG:
				return new ValNum( IF_LONG_MARKER, SQL.Type.LONG );
			case DOUBLE:
				return new ValNum( IF_DOUBLE_MARKER, SQL.Type.DOUBLE );
			case STRING:
				return new ValStr( IF_STRING_MARKER );
			default:
				// no break!!! 
		}
		return null;
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}
	
	@Override
	public SQL.Type getType()
	{
		// A count is a LONG whatever the input type.
		if ( func == Funct.COUNT || func == Funct.DISTINCT )
		{
			return SQL.Type.LONG;
		}
		return super.getType();
	}
	
	@Override
	public Field.Type getFieldType()
	{
		if ( func == Funct.COUNT || func == Funct.DISTINCT )
		{
			return Field.Type.BIGINT;
		}
		Field.Type fieldType = super.getFieldType();
		// A boolean input is reported as BIGINT.
		if ( fieldType == Field.Type.BOOLEAN )
		{
			return Field.Type.BIGINT;
		}
		return fieldType;
	}

	@Override
	public void getReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		// Do nothing
	}
	
	@Override
	public void getReferencesOrAggregates( List<Tree> vleft )
	{
		vleft.add( this );
	}
	
	@Override
	public void getDimReferencesOrRef( Table table, List<RefTree> vleft, List<RefTree> vright )
	{
		super.getDimReferencesOrRef(table, vleft, vright);
		if ( condition != null )
		{
			condition.getDimReferencesOrRef(table, vleft, vright);
		}
		if ( evaluation != null )
		{
			evaluation.getDimReferencesOrRef(table, vleft, vright);
		}
	}
	
	@Override
	public void getDeepReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		super.getDeepReferences(vleft, vright);
		if ( condition != null )
		{
			condition.getDeepReferences(vleft, vright);
		}
		if ( evaluation != null )
		{
			evaluation.getDeepReferences(vleft, vright);
		}
	}
	
	@Override
	public void forceGetReferences( List<RefTree> vleft, List<RefTree> vright )
	{
		// Goes to the parent directly because this class's getReferences does nothing.
		super.getReferences(vleft, vright);
	}
	
	@Override
	public int getAggregates( String tableName, Map<String, HAggregatesData> aggregates, boolean withJoinId )
	{
		// typeIn is captured here and later drives the eval methods; for COUNT(*) there is no op1
		// and it is left as it was.
		if ( op1 != null )
		{
			typeIn = op1.getType();
		}
		StringBuilder sb = new StringBuilder();
		getSource( sb, new SourceGeneration( tableName, false, false, withJoinId, false ) );
		String src = sb.toString();
		// Aggregates with identical source share one HAggregatesData. With withJoinId, the map key
		// keeps the join id but the stored key does not.
		HAggregatesData hAggData = aggregates.get( src );
		if ( hAggData == null )
		{
			String key = src;
			if ( withJoinId )
			{
				StringBuilder withoutJoinId = new StringBuilder();
				getSource( withoutJoinId, new SourceGeneration( tableName, false, false, false, false ) );
				key = withoutJoinId.toString();
			}
			sb = new StringBuilder();
			getSource( sb, new SourceGeneration( tableName, false, true ) );
			StringBuilder sbIf = null;
			// Add the specific case for sum_if
			if ( func == Funct.SUM_IF )
			{
				sbIf = new StringBuilder();
				getSumIfAggregateSource( sbIf, new SourceGeneration( tableName, false, false, false, false ) );
			}
			
			hAggData = new HAggregatesData( key, sb.toString(), sbIf != null ? sbIf.toString() : null );
		}

		hAggData.add( this );
 		aggregates.put( src, hAggData );

		return 1;
	}
	
	/**
	 * Gets the result operation based on the aggregate.
	 * 
	 * @param func
	 * @return
	 */
	public static byte getResultOp( Funct func )
	{
		// SUM_IF shares code 1 with SUM; -1 for anything unlisted.
		switch ( func )
		{
			case COUNT:
				return 0;
			case SUM_IF:
			case SUM:
				return 1;
			case MIN:
				return 2;
			case MAX:
				return 3;
			case FIX:
				return 4;
			case DISTINCT:
				return 5;
			default:
				// no break!!!
		}
		return -1;
	}

	@Override
	public long evalLong( Line line )
	{
		// If set, there is a result to retrieve.
		// If nothing, there is no link...
		if ( line.results == null )
		{
			return 0;
		}

		switch ( func )
		{
			case COUNT:
				return line.results.getResult(resultId).getLongValues();
			case SUM_IF:
			case SUM:
			case MIN:
			case MAX:
			case FIX:
				// The cast truncates toward zero, e.g. 2.9 gives 2.
				return (long)line.results.getResult(resultId).getValue(typeIn);
			case DISTINCT:
				return line.results.getResult(resultId).countDistinct();
			default:
				// no break!!!
		}
		return 0;
	}
	
	@Override
	public double evalDouble( Line line )
	{
		// If set, there is a result to retrieve.
		// If nothing, there is no link...
		if ( line.results == null )
		{
			return 0d;
		}

		switch ( func )
		{
			case COUNT:
				return (double)line.results.getResult(resultId).getLongValues();
			case SUM_IF:
			case SUM:
			case MIN:
			case MAX:
			case FIX:
				return line.results.getResult(resultId).getValue(typeIn);
			case DISTINCT:
				return (double)line.results.getResult(resultId).countDistinct();
			default:
				// no break!!!
		}
		return 0d;
	}
	
	@Override
	public Instant evalTimestamp( Line line )
	{
		// If set, there is a result to retrieve.
		// If nothing, there is no link...
		if ( line.results == null )
		{
			return Constants.NULL_INSTANT;
		}
		
		// The choice depends on the input type, not on the function. Numeric results are taken as
		// epoch milliseconds.
		switch ( typeIn )
		{
			case LONG:
			case DOUBLE:
				return Instant.ofEpochMilli((long)line.results.getResult(resultId).getValue(typeIn));
			case STRING:
				return TimestampParser.turnToInstant(line.results.getResult(resultId).getStr().toString());
			default:
				// no break!!!
		}
		return Constants.NULL_INSTANT;
	}
	
	@Override
	public Str evalStr( Line line )
	{
		// If set, there is a result to retrieve.
		// If nothing, there is no link...
		if ( line.results == null )
		{
			return Constants.NULL_STR;
		}
		// COUNT(*) has no operand, so typeIn is not set; the count is read as a long.
		if ( typeIn == null )
		{
			return ConvertUtils.longToStr( evalLong( line ) );
		}

		switch ( typeIn )
		{
			case LONG:
				return ConvertUtils.longToStr((long)line.results.getResult(resultId).getValue(typeIn));
			case DOUBLE:
				return ConvertUtils.doubleToStr(line.results.getResult(resultId).getValue(typeIn));
			case STRING:
				return line.results.getResult(resultId).getStr();
			default:
				// no break!!!
		}
		return Constants.NULL_STR;
	}
	
	@Override
	public String getName()
	{
		// For SUM_IF opt, we do not display SUM_IF, only the SUM
		if ( func == Funct.SUM_IF )
		{
			return Funct.SUM.name();
		}
		return func.name();
	}

	
	/**
	 * Only if sum_if, we generate the sum_if operation.
	 * 
	 * @param sb
	 * @param generation
	 */
	public void getSumIfAggregateSource( StringBuilder sb, SourceGeneration generation )
	{
		// Renders through the parent, bypassing the SUM(condition) form that getSource writes for
		// SUM_IF.
		super.getSource(sb, generation);
	}
	
	
	@Override
	public void getSource( StringBuilder sb, SourceGeneration generation )
	{
		if ( op1 == null )
		{
			sb.append( getName() );
			sb.append( "(*)" );
			return;
		}
		if ( func == Funct.DISTINCT )
		{
			sb.append( "COUNT(DISTINCT " );
			op1.getSource(sb, generation);
			sb.append( ")" );
		}
		else if ( func == Funct.SUM_IF )
		{
			// The condition is written, not op1, so two SUM_IF aggregates with different
			// conditions get different sources and keys.
			sb.append( "SUM(" );
			condition.getSource( sb, generation );
			sb.append( ")" );
		}
		else
		{
			super.getSource(sb, generation);
		}
	}

	@Override
	public Tree fixNonAggregate( String tableName, Map<String, HAggregatesData> aggregates )
	{
		return null;
	}

	@Override
	public void visit( ConverterVisitor visitor )
	{
		visitor.visit( this );
	}

	public void getConditionReferences( List<RefTree> refs )
	{
		if ( condition == null )
		{
			return;
		}
		If t = getConditionToEvaluate();
		// Reads the evaluation copy, where one branch is already the marker. The test is always
		// scanned; the branches are scanned only when they are nested If nodes.
		t.getOperand( 0 ).getReferences(refs, refs);
		if ( t.getOperand( 1 ) instanceof If )
		{
			t.getOperand( 1 ).getReferences(refs, refs);
		}
		if ( t.getOperand( 2 ) instanceof If )
		{
			t.getOperand( 2 ).getReferences(refs, refs);
		}
	}
}
