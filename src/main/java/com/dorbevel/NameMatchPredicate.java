/*
 * Tests whether a resolved name equals any of several alternatives, returning 1 for a match, 0 for
 * none, or 2 when the primary resolves to null; negation swaps 1 and 0 but never changes 2.
 */
package com.dorbevel;

public class NameMatchPredicate
	implements BooleanExpression
{
	private NameResolver primary;
	private NameResolver[] alternatives;
	private boolean negated;
	
	public int evaluate(Variables vars)
	{
		String val = primary.resolveName(vars);
		
		// no value to compare
		if ( val == null )
			return 2;
		
		for (int i = 0; i < alternatives.length; i++)
		{
			if (val.equals(alternatives[i].resolveName(vars)))
			{
				// With negated set a match yields 0, otherwise 1.
				return 1-(negated ? 1 : 0);
			}
		}
		
		return negated ? 1 : 0;
	}
	
	public NameMatchPredicate( NameResolver primary, NameResolver[] alternatives, boolean negated )
	{
		this.primary = primary;
		this.alternatives = alternatives;
		this.negated = negated;
	}
}
