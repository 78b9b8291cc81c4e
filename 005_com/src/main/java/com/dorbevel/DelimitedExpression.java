/*
 * Selector operator for text wrapped in a fixed prefix and suffix: it matches tokens that start
 * and end with them and hands only the inner text back to the parser.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class DelimitedExpression implements SelectorOperator {
    private CharString prefix;
    private CharString suffix;

    public DelimitedExpression(String prefix, String suffix) {
        this.prefix = new CharString(prefix);
        this.suffix = new CharString(suffix);
    }

    public boolean matchesToken(CharString token) {
        if (token.startsWith(prefix) && token.endsWith(suffix)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the text between the prefix and the suffix.
     */
    public Expression apply(ExpressionParser parser,
                            CharString originalString, Expression a, Expression b)
                     throws CompilationException {
        // The slice is taken from originalString, not the token; with prefix "(" and suffix ")",
        // the text "(a+b)" of length 5 is sliced from 1 to 4, so "a+b" is parsed.
        return parser.parse(originalString.slice(prefix.getLength(),
                originalString.getLength() - suffix.getLength()));
    }
}
