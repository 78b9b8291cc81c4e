/*
 * Expression node that ignores the property accessor and always returns the integer fixed at
 * construction.
 */
package com.dorbevel;

public class ConstantIntValue implements BooleanExpression
{
    private int value;

    public ConstantIntValue(int value)
    {
        this.value = value;
    }

    public int evaluate(PropertyAccessor propertyAccessor)
    {
        return value;
    }
}
