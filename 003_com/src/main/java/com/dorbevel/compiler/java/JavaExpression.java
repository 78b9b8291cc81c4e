/*
 * Base type for expression nodes, each of which is also the byte region of source it was parsed
 * from. Subclasses supply the type, bytecode emission, variable-use checks and source printing.
 * rewrite returns the node unchanged by default, and toSource collects writeSource output. A
 * static counter tracks how many nodes were built through the two region-taking constructors.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public abstract class JavaExpression
    extends ByteString
{
    public JavaExpression(byte[] data, int offset, int length)
    {
        this.data   = data;
        this.offset = offset;
        this.length = length;

        instances++;

        // Rejects a zero offset and a negative length, after the fields and the counter have
        // already been set.
        if (offset == 0)
        {
            throw new IllegalArgumentException("offset was zero for " + getClass());
        }
        if (length < 0)
        {
            throw new IllegalArgumentException("negative length");
        }
    }

    protected JavaExpression(ByteString region)
    {
        super(region.data, region.offset, region.length);

        JavaExpression.instances ++;
    }

    /**
     * Leaves the region fields unset and does not increment instances.
     */
    protected JavaExpression()
    {
    }

    public ByteString toByteString()
    {
        // The node is its own region, whereas JavaStatement builds a new JavaByteString.
        return this;
    }

    public abstract JavaType getType()
        throws CompilationException;

    public abstract void emit(CodeGenerator generator, BytecodeWriter code,
                              boolean valueUsed)
        throws IOException, CompilationException;

    public abstract boolean usesVariable(ExpressionFilter filter)
        throws CompilationException;

    public JavaExpression rewrite(ExpressionOptimizer optimizer)
        throws CompilationException
    {
        return this;
    }

    public String toSource()
    {
        StringBuffer stringBuffer = new StringBuffer();

        writeSource(stringBuffer, "", false);

        return stringBuffer.toString();
    }

    public abstract void writeSource(StringBuffer sourceBuffer,
                                     String childIndent,
                                     boolean inSwitch);

    public static int instances     = 0;
}
