/*
 * Strict less-than test that yields 1 or 0, with a long, double or string comparison chosen from
 * type. Nulls are handled by the handleNull helpers.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

public class BoolInf
	extends OpBool
{
	@Override
	protected long doEvalTimestamp( Instant l1, Instant l2 )
	{
		// Compares whole seconds only, so 10.1s < 10.9s gives 0.
		return l1.getEpochSecond() < l2.getEpochSecond() ? 1 : 0;
	}
	
	@Override
	public long doEvalLong( Line line )
	{
		switch ( type )
		{
			case LONG:
				return handleNullLong(line, (a,b) -> a < b ? 1 : 0);
			case DOUBLE:
				return handleNullDouble(line, (a, b) -> a < b ? 1 : 0);
			default:
				return handleNullStr( line, (a,b) -> a.compareTo(b) < 0 ? 1L : 0L );
		}
	}
	
	@Override
	public String getName()
	{
		return "<";
	}

	@Override
	public void getExpressionsOrRef( List<Tree> vleft )
	{
		vleft.add( this );
	}
	
	@Override
	public void visit( ConverterVisitor visitor )
	{
		visitor.visit( this );
	}
}
