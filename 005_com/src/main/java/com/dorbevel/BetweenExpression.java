/*
 * Boolean expression that tests whether a numeric value lies within an inclusive range, optionally
 * negated, and returns a three-state result.
 */
package com.dorbevel;

public class BetweenExpression
    implements BooleanExpression
{

    public BetweenExpression(DoubleValueProvider doublevalueprovider, DoubleValueProvider doublevalueprovider1, DoubleValueProvider doublevalueprovider2, boolean flag)
    {
        value = doublevalueprovider;
        low = doublevalueprovider1;
        high = doublevalueprovider2;
        negated = flag;
    }

    // Returns 1 for true, 0 for false and 2 when a value is not numeric.
    public int evaluate(PropertyAccessor propertyaccessor)
    {
        try
        {
            double d = value.getDoubleValue(propertyaccessor);
            // Both bounds are inclusive, and comparing with negated flips the outcome; for
            // example, value 5 in the range 1 to 5 gives 1, or 0 when negated. If the value is
            // below low, high is never evaluated.
            return (d >= low.getDoubleValue(propertyaccessor) && d <= high.getDoubleValue(propertyaccessor)) != negated ? 1 : 0;
        }
        catch(NumberFormatException numberformatexception)
        {
            return 2;
        }
    }

    private DoubleValueProvider value;
    private DoubleValueProvider low;
    private DoubleValueProvider high;
    private boolean negated;
}
