/*
 * Binary operator matched by exact comparison with one configured token; it combines two numeric
 * operands into a DivideExpression, passing left and right in that order.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class DivisionOperator extends BinaryOperator {
    private String operatorToken;

    public DivisionOperator(String token) {
        operatorToken = token;
    }

    public boolean matchesToken(CharString token) {
        return token.equalsString(operatorToken);
    }

    public Expression apply(ExpressionParser parser,
                            CharString originalString, DoubleValueProvider left,
                            DoubleValueProvider right)
                     throws CompilationException {
        return new DivideExpression(left, right);
    }
}
