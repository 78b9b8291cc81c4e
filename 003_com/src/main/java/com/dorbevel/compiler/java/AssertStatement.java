/*
 * An assert statement with a condition and an optional message. When the compiler's
 * assertionsEnabled flag is off, rewrite returns null and the statement is dropped; otherwise both
 * expressions are optimized in place. writeSource prints the assert form again.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.compiler.CompilationException;

public class AssertStatement extends JavaStatement {

    public AssertStatement(byte data[], int offset, int length,
                           JavaExpression assertExpression,
                           JavaExpression messageExpression) {
        super(data, offset, length);
        this.assertExpression = assertExpression;
        this.messageExpression = messageExpression;
    }

    public JavaStatement rewrite(ExpressionOptimizer optimizer,
                                 BlockContext blockContext,
                                 int statementOffset) throws
        CompilationException {
        // the statement is dropped when assertions are disabled
        if (!optimizer.getContext().compiler.assertionsEnabled)
            return null;
        // The message is optional, so only the condition is rewritten without a null check.
        assertExpression = assertExpression.rewrite(optimizer);
        if (messageExpression != null)
            messageExpression = messageExpression.rewrite(optimizer);
        return this;
    }

    public void writeSource(StringBuffer out, String indent) {
        out.append(indent);
        out.append("assert ");
        // A ValueIfExpression condition is written with brackets around it, while any other
        // condition is written bare.
        assertExpression.writeSource(out, indent,
            assertExpression instanceof ValueIfExpression);
        if (messageExpression != null) {
            out.append(" : ");
            messageExpression.writeSource(out, indent, false);
        }
        out.append(";\n");
    }

    /**
     * Always reports normal completion, whatever the condition or message.
     */
    public boolean completesNormally(boolean labelled) throws
        CompilationException {
        return true;
    }

    public boolean usesVariable(ExpressionFilter filter) {
        return false;
    }

    public JavaExpression assertExpression;
    public JavaExpression messageExpression;
}
