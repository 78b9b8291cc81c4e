/*
 * Adds the values that two DoubleExtractors read from the same property store, so costs can be
 * summed by nesting.
 */
package com.dorbevel;

public class SumCostFunction implements DoubleExtractor {

    private DoubleExtractor a;
    private DoubleExtractor b;

    public SumCostFunction(DoubleExtractor a, DoubleExtractor b) {
        this.a = a;
        this.b = b;
    }

    public double getDoubleValue(PropertyStore2 props) {
        return (a.getDoubleValue(props) + b.getDoubleValue(props));
    }
}
