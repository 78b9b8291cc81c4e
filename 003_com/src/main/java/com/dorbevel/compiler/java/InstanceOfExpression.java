/*
 * Represents a Java instanceof test on a nested expression. The test prints as source and emits
 * the nested value, then an instanceof check against the target type's descriptor. Its type is
 * always boolean. Variable-use checks and optimizer rewrites go only to the nested expression.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class InstanceOfExpression
    extends JavaExpression
{
    public JavaExpression nested;
    public JavaType       type;

    public InstanceOfExpression(ByteString region, JavaExpression nested, JavaType type)
        throws CompilationException
    {
        super(region);

        this.nested = nested;
        this.type   = type;
    }

    public void writeSource(StringBuffer sb, String indent, boolean want)
    {
        nested.writeSource(sb, indent, true);

        sb.append(" instanceof ");

        sb.append(type.getName());
    }

    public void emit(CodeGenerator generator, BytecodeWriter code, boolean valueUsed)
        throws IOException, CompilationException
    {
        // The nested value is always requested because instanceof takes the reference from the
        // stack.
        generator.emit(nested, code, true);

        code.instanceOf(type.getDescriptor(false));
    }

    public boolean usesVariable(ExpressionFilter filter)
        throws CompilationException
    {
        return nested.usesVariable(filter);
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer)
        throws CompilationException
    {
        // Only the operand is rewritten, and this node is returned even if the operand becomes a
        // constant.
        nested = optimizer.rewrite(nested);

        return this;
    }

    public JavaType getType()
    {
        return JavaTypes.BOOLEAN;
    }
}
