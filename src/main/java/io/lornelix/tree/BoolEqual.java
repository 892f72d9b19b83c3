/*
 * Equality test that yields 1 or 0, choosing a long, double or string comparison from type.
 * Timestamps are compared by whole seconds.
 */
package io.lornelix.tree;

import java.time.Instant;

public class BoolEqual
	extends OpBool
{
	@Override
	protected long doEvalTimestamp( Instant l1, Instant l2 )
	{
		// Milliseconds are ignored, so 10.2s and 10.9s give 1.
		return l1.getEpochSecond() == l2.getEpochSecond() ? 1 : 0;
	}

	@Override
	public long doEvalLong( Line line )
	{
		switch ( type )
		{
			case LONG:
				return handleNullLong(line, (a,b) -> a == b ? 1 : 0);
			case DOUBLE:
				return handleNullDouble(line, (a, b) -> a == b ? 1 : 0);
			default:
				return handleNullStr( line, (a,b) -> a.equals(b) ? 1L : 0L );
		}
	}
	
	@Override
	public String getName()
	{
		return "=";
	}
	
	@Override
	public void visit( ConverterVisitor visitor )
	{
		visitor.visit( this );
	}
}
