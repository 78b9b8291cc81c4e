/*
 * Compiles unary minus. The operand is emitted and followed by the negate opcode that matches its
 * type. getType promotes byte, short and char to int, which are the same types that fall through
 * to ineg. rewrite folds a constant operand through the constant's own negate and returns that
 * constant in place of this node.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class NegativizeExpression
    extends JavaExpression
{
    public JavaExpression linked;

    public void writeSource(StringBuffer sb, String indent, boolean want)
    {
        sb.append("-");

        linked.writeSource(sb,indent,true);
    }

    public NegativizeExpression(ByteString region, JavaExpression linked)
    {
        super(region);

        this.linked = linked;
    }

    public void emit(CodeGenerator generator, BytecodeWriter code, boolean valueUsed)
        throws IOException, CompilationException
    {
        generator.emit(linked, code, true);

        JavaType type = linked.getType();

        if (type == JavaTypes.FLOAT)
        {
            code.write(118); // fneg
        }
        else if (type == JavaTypes.LONG)
        {
            code.write(117); // lneg
        }
        else if (type == JavaTypes.DOUBLE)
        {
            code.write(119); // dneg
        }
        else
        {
            // int, byte, short, char and any other type not matched above use ineg.
            code.write(116); // ineg
        }
    }

    public boolean usesVariable(ExpressionFilter filter)
        throws CompilationException
    {
        return linked.usesVariable(filter);
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer)
        throws CompilationException
    {
        linked = optimizer.rewrite(linked);

        // A constant operand is folded by its own negate, and this node is dropped. The folded
        // constant is an int, as the negation of a byte, short or char is.
        if (linked instanceof ConstantExpression2)
        {
            // The result of negate is cast back to ConstantExpression2 so that its type field can
            // be set.
            ConstantExpression2 ce = (ConstantExpression2)((ConstantExpression2)linked).negate();

            ce.type = JavaTypes.INT;
            return ce;
        }

        return this;
    }

    public JavaType getType()
        throws CompilationException
    {
        // Example: negating a char operand gives an int, while a long, float or double operand
        // keeps its own type.
        JavaType type = linked.getType();

        if (type == JavaTypes.BYTE || type == JavaTypes.SHORT || type == JavaTypes.CHAR)
        {
            return JavaTypes.INT;
        }

        return type;
    }
}
