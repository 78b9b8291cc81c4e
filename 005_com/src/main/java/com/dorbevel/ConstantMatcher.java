/*
 * Selector operator that recognises one fixed token and compiles it to a constant integer
 * expression holding the configured value; the parser, the source text and both operands are
 * ignored when it is applied.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ConstantMatcher implements SelectorOperator {
    private String text;
    private boolean ignoreCase;
    private int value;

    public ConstantMatcher(String text, boolean ignoreCase, int value) {
        this.text = text;
        this.ignoreCase = ignoreCase;
        this.value = value;
    }

    /**
     * With ignoreCase set, case differences between token and text are ignored; otherwise the
     * token must equal the text exactly.
     */
    public boolean matchesToken(CharString token) {
        if (ignoreCase) {
            return token.equalsIgnoreCase(text);
        } else {
            return token.equalsString(text);
        }
    }

    public Expression apply(ExpressionParser parser,
                            CharString originalString, Expression a, Expression b)
                     throws CompilationException {
        return new ConstantIntValue(value);
    }
}
