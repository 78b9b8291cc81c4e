/*
 * Selector operator for a leading minus sign: it parses the text after the first character and
 * wraps the result in NegateExpression, or throws CompilationException if that result is not
 * numeric.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NegationOperator implements SelectorOperator {
    public boolean matchesToken(CharString token) {
        return token.startsWith("-");
    }

    public Expression apply(ExpressionParser parser,
                            CharString originalString, Expression left,
                            Expression right) throws CompilationException {
        // For "-x" the parser receives "x".
        Expression expression = parser.parse(originalString.slice(1));

        if (expression instanceof DoubleValueProvider) {
            return new NegateExpression((DoubleValueProvider) expression);
        } else {
            throw new CompilationException("Expected numeric expression to follow '-'");
        }
    }
}
