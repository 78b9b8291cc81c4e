/*
 * Represents a reference == or != comparison. emitObjectComparison pushes both operands, emits a
 * conditional jump with a zero placeholder offset and returns that jump's position. emit builds a
 * 0 or 1 result around the jump, patching the offsets once their targets are known.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.CodeGenerator;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ObjectComparationExpression extends JavaExpression
{

  public void writeSource(StringBuffer sb, String nl, boolean dob)
  {
    if (dob) sb.append("(");
    left.writeSource(sb, nl, true);
    sb.append(equals?" == ":" != ");
    right.writeSource(sb, nl, true);
    if (dob) sb.append(")");
  }

  public int emitObjectComparison(CodeGenerator generator
                                , BytecodeOutput outf
                                , boolean flag)
       throws IOException, CompilationException
  {
    generator.emitExpression(left, outf, true);
    generator.emitExpression(right, outf, true);
    outf.decreaseStack(1);
    // The opcode depends on whether equals matches flag, so flipping either one selects the other
    // opcode of the pair.
    return outf.emitJump(equals == flag?0xa5:0xa6, 0, false);
  }

  public ObjectComparationExpression(ByteString linenumber,
                                        JavaExpression left,
                                        JavaExpression right,
                                        boolean equals)
         throws CompilationException
  {
    super(linenumber);
    this.left = left;
    this.right = right;
    this.equals = equals;
  }

  public void emit(CodeGenerator generator
                 , BytecodeOutput outf
                 , boolean flag)
       throws IOException, CompilationException
  {
    try {
    int position;
    position = emitObjectComparison(generator, outf, true);
    outf.pushInt(0);
    // The fall-through path leaves 0 and jumps over the code that pushes 1; the conditional jump
    // lands on that 1.
    int i = outf.emitGoto(0);
    // Offsets are measured from the returned positions plus one; for example, a jump recorded at
    // 10 and patched when the output is at 14 gets 5.
    outf.patchOffset(position,(short) (outf.getPosition() - position + 1));
    outf.pushInt(1);
    outf.patchOffset(i, (short) (outf.getPosition() - i + 1));
    // Two pushes were counted for one net value, so one is removed; when no result is wanted, the
    // value is then popped.
    outf.decreaseStack(1);

    if (!flag) {
      outf.pop();
    }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public boolean usesVariable(Variable variable)
    throws CompilationException
  {
    return (left.usesVariable(variable)) || (right.usesVariable(variable));
  }

  public JavaType getType()
  {
    return Types.BOOLEAN;
  }

  public boolean equals;
  public JavaExpression left;
  public JavaExpression right;
}
