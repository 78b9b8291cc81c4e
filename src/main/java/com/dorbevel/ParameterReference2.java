/*
 * A parameter reference that reads and writes one named entry in the Variables it is given. The
 * name is fixed at construction; reads as a double, string or int, and writes as a double, go to
 * the matching Variables method under that name.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class ParameterReference2
        implements WeightedScorer, NameResolver, BooleanExpression, ValueSink {
    private String name;

    @Override

    public double evaluateNumber(Variables evaluator) {
        return evaluator.getDouble2(name);
    }

    @Override

    public void applyValue(Variables applier, double value) {
        applier.setDouble2(name, value);
    }

    @Override

    public String resolveName(Variables evaluator) {
        return evaluator.getString2(name);
    }

    @Override

    public int evaluate(Variables evaluator) {
        return evaluator.getInt2(name);
    }

    public String getName() {
        return name;
    }

    @Override

    public String toString() {
        // Renders as, for example, "[parameter: x]".
        return (new StringBuffer("[parameter: ")).append(name).append(']').toString();
    }

    public ParameterReference2(CharString cs) {
        name = cs.toString();
    }
}
