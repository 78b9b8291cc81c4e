package com.dorbevel;

/**
 * Yields 1 when the extracted value is missing (or, if negated, present), otherwise 0.
 */
public class MessageFilter2 implements Resolvable
{
	private StringExtractor filter;
	private boolean negated;

	public MessageFilter2(StringExtractor filter, boolean negated)
	{
		this.filter = filter;
		this.negated = negated;
	}

	public int resolve(PropertyStore2 store)
	{
		// Unequal booleans act as exclusive-or: a missing value with negated false gives 1.
		return (filter.getStringValue(store) == null) != negated ? 1 : 0;
	}
}
