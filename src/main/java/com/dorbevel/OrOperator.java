/*
 * Matches its symbol ignoring case and, when given two boolean operands, builds a
 * ThreeValuedAndOperator node from them; the parser registers it with the symbol OR.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class OrOperator extends BooleanOperator {
    private String symbol;

    public boolean matches(CharString input) {
        return input.equalsIgnoreCase(symbol);
    }

    public Marker4 createExpression(ExpressionParser context, CharString marker, BooleanExpression left, BooleanExpression right) throws CompilationException
    {
        return new ThreeValuedAndOperator(left, right);
    }

    public OrOperator(String symbol) {
        this.symbol = symbol;
    }
}
