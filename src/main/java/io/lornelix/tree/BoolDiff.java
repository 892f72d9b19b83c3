/*
 * Not-equal test that yields 1 or 0. Nulls are handled by the handleNull helpers for long, double
 * or string operands. Timestamps are compared by whole seconds.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

public class BoolDiff
	extends OpBool
{
	@Override
	protected long doEvalTimestamp( Instant l1, Instant l2 )
	{
		// Milliseconds are dropped, so 10.2s and 10.9s count as equal and give 0.
		return l1.getEpochSecond() != l2.getEpochSecond() ? 1 : 0;
	}

	@Override
	public long doEvalLong( Line line )
	{
		switch ( type )
		{
			case LONG:
				return handleNullLong(line, (a,b) -> a != b ? 1 : 0);
			case DOUBLE:
				return handleNullDouble(line, (a, b) -> a != b ? 1 : 0);
			default:
				return handleNullStr( line, (a,b) -> !a.equals(b) ? 1L : 0L );
		}
	}
	
	@Override
	public String getName()
	{
		return "<>";
	}
	
	@Override
	public void getExpressionsOrRef(List<Tree> vleft)
	{
		vleft.add(this);
	}
	
	@Override
	public void visit( ConverterVisitor visitor )
	{
		visitor.visit( this );
	}
}
