/*
 * A case or default label inside a switch. It writes no bytecode: emit only records the current
 * code position. getLiteralValue lazily resolves the case constant, rewriting the expression
 * through the SwitchScope's optimizer when it is not already a ConstantExpression2. A null
 * switchExpression marks the default label.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.SwitchScope;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class CaseStatement extends JavaStatement {

    public CaseStatement(byte data[], int offset, int length,
                         JavaExpression switchExpression,
                         SwitchScope scope) {
        super(data, offset, length);
        this.switchExpression = switchExpression;
        this.scope = scope;
    }

    public boolean completesNormally(boolean labelled) throws
        CompilationException {
        return true;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter) throws IOException,
            CompilationException {
        // Recording the position without emitting anything lets the case label point at whatever
        // code follows it.
        offset = codeWriter.getPosition();
    }

    public JavaStatement rewrite(ExpressionOptimizer optimizer,
                                 BlockContext blockContext,
                                 int statementOffset) throws
        CompilationException {
        if (switchExpression != null)
            switchExpression = optimizer.rewrite(switchExpression);
        return this;
    }

    public void writeSource(StringBuffer out, String indent) {
        // One character of the indent is dropped, so the label sits slightly left of the
        // statements beneath it; an empty indent is left as it is.
        if (indent.length() > 0) {
            out.append(indent.substring(0, indent.length() - 1));
        }
        if (switchExpression != null) {
            out.append("case ");
            switchExpression.writeSource(out, indent, false);
            out.append(":\n");
        } else
            out.append("default:\n");
    }

    public boolean usesVariable(ExpressionFilter filter) {
        return false;
    }

    public boolean isDefault() {
        return switchExpression == null;
    }

    public int getLiteralValue() throws CompilationException {
        // 0 doubles as "not yet computed", so a case whose constant is 0 goes through the lookup
        // again on every call; the default label also returns 0.
        if (literalValue == 0) {
            if (switchExpression == null)
                return 0;
            boolean valid = switchExpression instanceof ConstantExpression2;
            if (!valid) {
                // An expression that is not yet a constant gets one optimizer pass, and the
                // rewritten form is kept for later calls.
                switchExpression = switchExpression.rewrite(scope.getOptimizer());
                valid = switchExpression instanceof ConstantExpression2;
            }
            // Only a ConstantExpression2 is accepted; anything still not constant after rewriting
            // raises a compilation error tied to this statement's source span.
            if (valid) {
                literalValue
                    = ((ConstantExpression2)switchExpression).getLiteral();
            }
            else
                throw new JavaCompilationException("case statement values " +
                                                   "must be int constants",
                                                   toByteString());
        }
        return literalValue;
    }

    public JavaExpression switchExpression;
    public SwitchScope scope;
    public int literalValue;
    public int offset;
}
