/*
 * Compares two extractors on one binding and returns 1 when the first is strictly greater. Equal
 * values give 0, and a NumberFormatException from either gives 2.
 */
package com.dorbevel;

public class GreaterThanComparison implements Resolvable
{
	public int resolve(PropertyStore2 binding)
	{
		try
		{
			// 1 = true, 0 = false, 2 = error
			if (first.getDoubleValue(binding)>second.getDoubleValue(binding))
				return 1;
			return 0;
		}
		catch (NumberFormatException e)
		{
			return 2;
		}
	}

	private DoubleExtractor first;
	private DoubleExtractor second;

	public GreaterThanComparison(DoubleExtractor first, DoubleExtractor second)
	{
		this.first = first;
		this.second = second;
	}
}
