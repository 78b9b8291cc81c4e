/*
 * Null test on a string operand, optionally negated, that returns 1 or 0.
 */
package com.dorbevel;

public class IsNullExpression
    implements BooleanExpression
{

    public IsNullExpression(StringValueProvider stringvalueprovider, boolean flag)
    {
        operand = stringvalueprovider;
        if(stringvalueprovider instanceof ParameterSource)
            operandName = ((ParameterSource)stringvalueprovider).getName();
        negated = flag;
    }

    public int evaluate(PropertyAccessor propertyaccessor)
    {
        // For a named parameter, the accessor is asked by name whether the property is null,
        // instead of reading its string value; for any other operand, a null string value counts
        // as null.
        return operandName == null ? operand.getStringValue(propertyaccessor) == null != negated ? 1 : 0 : propertyaccessor.isPropertyNull(operandName) != negated ? 1 : 0;
    }

    private StringValueProvider operand;
    private String operandName;
    private boolean negated;
}
