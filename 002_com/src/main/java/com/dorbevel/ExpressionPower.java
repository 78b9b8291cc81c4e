/*
 * Raises one extractor's value to the power of another's, both read from the same binding, using
 * Math.pow.
 */
package com.dorbevel;

public class ExpressionPower implements DoubleExtractor
{
	private DoubleExtractor base;
	private DoubleExtractor exponent;

	public ExpressionPower(DoubleExtractor base, DoubleExtractor exponent)
	{
		this.base = base;
		this.exponent = exponent;
	}

	public double getDoubleValue(PropertyStore2 binding)
	{
		return Math.pow(base.getDoubleValue(binding),exponent.getDoubleValue(binding));
	}
}
