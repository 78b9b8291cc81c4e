/*
 * Operator that parses its own operands from the token lists before and after the matched keyword,
 * instead of receiving two ready-built expressions.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public interface ComplexOperatorParser
    extends SelectorOperator
{

    public abstract Expression parse(ExpressionParser expressionparser, CharString charstring, List list, List list1)
        throws CompilationException;
}
