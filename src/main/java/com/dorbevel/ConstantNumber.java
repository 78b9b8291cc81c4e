/*
 * A numeric expression that ignores the variables and always returns the value fixed at
 * construction.
 */
package com.dorbevel;

public class ConstantNumber
        implements WeightedScorer {
    private double value;

    @Override

    public double evaluateNumber(Variables evaluator) {
        return value;
    }

    public ConstantNumber(double d) {
        value = d;
    }
}
