/*
 * Evaluates the source expression, writes the result through the target sink, then returns that
 * same value so assignments can nest inside larger expressions.
 */
package com.dorbevel;

public class AssignmentExpression
        implements WeightedScorer {
    private ValueSink target;
    private WeightedScorer source;

    @Override

    public double evaluateNumber(Variables evaluator) {
        double value = source.evaluateNumber(evaluator);
        target.applyValue(evaluator, value);
        return value;
    }

    public AssignmentExpression(ValueSink t, WeightedScorer s) {
        target = t;
        source = s;
    }
}
