/*
 * Binary operator matched by exact comparison with one configured token; it builds a
 * SubtractExpression from two numeric operands, or a NegateExpression when only the right operand
 * is numeric.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericOperator extends BinaryOperator {
    private String operatorToken;

    public NumericOperator(String token) {
        operatorToken = token;
    }

    public boolean matchesToken(CharString token) {
        return token.equalsString(operatorToken);
    }

    /**
     * Acts as unary minus when only the right operand is numeric.
     */
    public Expression apply(ExpressionParser parser,
                            CharString originalString, Expression left,
                            Expression right) throws CompilationException {
        try {
            // A left operand that is null or not numeric, paired with a numeric right one, yields
            // the negation of the right operand.
            if ((!(left instanceof DoubleValueProvider)) &&
                  (right instanceof DoubleValueProvider)) {
                return new NegateExpression((DoubleValueProvider) right);
            } else {
                // These casts fail when either operand is not numeric, and the catch below turns
                // that into a CompilationException.
                return apply(parser, originalString,
                    (DoubleValueProvider) left, (DoubleValueProvider) right);
            }
        } catch (ClassCastException e) {
            // When both operands are numeric the casts here succeeded, so the ClassCastException
            // came from the overload called above and is rethrown unchanged.
            if ((left instanceof DoubleValueProvider) &&
                  (right instanceof DoubleValueProvider)) {
                // ok the cast problem wasn't in here, so raise it
                throw e;
            } else {
                throw new CompilationException(
                    "Invalid operator arguments, expected a numeric value");
            }
        }
    }

    public Expression apply(ExpressionParser parser,
                            CharString originalString,
                            DoubleValueProvider left, DoubleValueProvider right)
                     throws CompilationException {
        return new SubtractExpression(left, right);
    }
}
