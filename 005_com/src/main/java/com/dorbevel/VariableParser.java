/*
 * Selector operator that accepts any token and compiles it into a ParameterSource named by the
 * text, after dropping one leading plus sign and rejecting names the parser reports as functions.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class VariableParser implements SelectorOperator {
    public boolean matchesToken(CharString token) {
        return true;
    }

    public Expression apply(ExpressionParser parser,
                            CharString originalString, Expression left,
                            Expression right) throws CompilationException {
        CharString text = originalString;

        // "+price" becomes the variable "price"; only one plus sign is removed.
        if (text.startsWith("+")) {
            text = text.slice(1);
        }

        if (parser.isFunction(text)) {
            throw new CompilationException(new StringBuffer("'").append(text)
                                                  .append("' is a reserved identifier, cannot be used as variable names")
                                                  .toString());
        }

        return new ParameterSource(text);
    }
}
