/*
 * Compiles the bitwise complement operator ~. The operand is emitted, converted to int unless it
 * is long, and XORed with an all-ones constant of the same width, since ~x equals x ^ -1. During
 * rewriting, a constant operand is folded into a new constant that reuses the operand's source
 * region.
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

public class InvertExpression
    extends JavaExpression
{
    public JavaExpression linked;

    public InvertExpression(ByteString region, JavaExpression linked)
    {
        super(region);

        this.linked = linked;
    }

    public void writeSource(StringBuffer sb, String indent, boolean want)
    {
        sb.append("~");

        linked.writeSource(sb,indent,true);
    }

    public void emit(CodeGenerator generator, BytecodeWriter code, boolean valueUsed)
        throws IOException, CompilationException
    {
        generator.emit(linked, code, true);

        JavaType type = this.linked.getType();

        // Operands other than long are converted to int first, so byte, short and char take the
        // int path, which matches getType.
        ArithmeticExpression.writeConversion
            (code,
             type,
             (type == JavaTypes.LONG) ? JavaTypes.LONG : JavaTypes.INT);

        // Example: for an int operand 5 the sequence computes 5 ^ -1, which is -6, the same as ~5.
        if (type != JavaTypes.LONG)
        {
            code.pushInt(-1);
            code.write(130); // ixor
            // The raw xor opcode's net stack change is recorded by hand: ixor pops two one-slot
            // ints and pushes one.
            code.adjustStack(-1);
        }
        else
        {
            code.pushLong(-1L);
            code.write(131); // lxor
            // lxor pops two longs (four slots) and pushes one long (two slots), a net change of
            // -2.
            code.adjustStack(-2);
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

        if (linked instanceof ConstantExpression2)
        {
            ConstantExpression2 ce = (ConstantExpression2)linked;

            // The folded constant keeps the data, offset and length of the operand's region and is
            // typed as INT.
            return
                new ConstantExpression2(linked.data,
                                        ((ByteString)linked).offset,
                                        linked.length,
                                        JavaTypes.INT,
                                        ~ce.getValue());
        }

        return this;
    }

    public JavaType getType()
        throws CompilationException
    {
        return (linked.getType() == JavaTypes.LONG) ? JavaTypes.LONG : JavaTypes.INT;
    }
}
