/*
 * Base type for statement nodes, each holding the data, offset and length of its source region.
 * The defaults let a subclass override only what it needs: rewrite returns the statement itself,
 * completesNormally reports true, and emit writes no bytecode. Subclasses must supply usesVariable
 * and writeSource. toSource renders through writeSource with an empty indent.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public abstract class JavaStatement
     extends ByteString
{
     protected JavaStatement(byte[] data, int offset, int length)
     {
          this.data   = data;
          this.offset = offset;
          this.length = length;
     }

     protected JavaStatement(ByteString region)
     {
          this.data   = region.data;
          this.offset = region.offset;
          this.length = region.length;
     }

     protected JavaStatement()
     {
     }

     public ByteString toByteString()
     {
          // Returns a new JavaByteString over the same data, offset and length rather than the
          // statement itself, so callers get a plain region object instead of the node.
          return new JavaByteString(data, offset, length);
     }

     public JavaStatement rewrite(ExpressionOptimizer optimizer,
                                  BlockContext context, int index)
          throws CompilationException
     {
          return this;
     }

     public boolean completesNormally(boolean last)
          throws CompilationException
     {
          return true;
     }

     public void emit(CodeGenerator generator, BytecodeWriter code)
          throws IOException, CompilationException
     {
     }

     /**
      * Does this statement use the specified variable in any expression.
      *
      * @param filter The target variable.
      * @return true iff this statement uses the specified variable.
      */
     public abstract boolean usesVariable(ExpressionFilter filter)
          throws CompilationException;

     public String toSource()
     {
          StringBuffer stringBuffer = new StringBuffer();

          this.writeSource(stringBuffer, "");

          return stringBuffer.toString();
     }

     public abstract void writeSource(StringBuffer sourceBuffer,
                                      String childIndent);
}
