/*
 * A cost provider that adds the values of two other providers computed for the same object.
 */
package com.dorbevel;

public class SumCostFunction implements DoubleValueProvider {

    private DoubleValueProvider first;
    private DoubleValueProvider second;

    public SumCostFunction(DoubleValueProvider first, DoubleValueProvider second) {
        this.first=first;
        this.second=second;
    }

    public double getDoubleValue(PropertyAccessor o) {
        // Both providers are called on each request. A NaN or infinity from either one carries
        // into the sum.
        return first.getDoubleValue(o)+second.getDoubleValue(o);
    }
    
}
