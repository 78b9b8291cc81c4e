/*
 * Compiles a for loop as initializers, a goto to the condition, the body, the increments, and then
 * the condition, which jumps back to the body while true. Break jumps are resolved to the end of
 * the loop and continue jumps to the start of the increments. rewrite optimizes the body,
 * increments and initializers in place; usesVariable and writeSource walk the same parts. The
 * first initializer and the first increment are held apart from their lists, and each list is
 * consulted only when the matching first item is non-null.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BranchLabel;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;
import java.util.List;

public class ForStatement extends JavaStatement
{
  public JavaStatement firstDefine;
  public List defines;
  public JavaExpression booleanExpression;
  public JavaExpression firstIncrement;
  public List increments;
  /**
   * Block holding the loop body together with the break and continue jumps collected inside it.
   */
  public BlockContext scope;

  public ForStatement(byte[] data, int offset, int length, JavaStatement firstDefine, List defines, JavaExpression booleanExpression, JavaExpression firstIncrement, List increments, BlockContext scope)
  {
    super(data, offset, length);
    this.firstDefine = firstDefine;
    this.defines = defines;
    this.booleanExpression = booleanExpression;
    this.firstIncrement = firstIncrement;
    this.increments = increments;
    this.scope = scope;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer) throws CompilationException, IOException {
    if (this.firstDefine != null) {
      this.firstDefine.emit(generator, writer);
      if (this.defines != null) {
        for (int i = 0; i < this.defines.size(); i++) {
          ((JavaStatement)this.defines.get(i)).emit(generator, writer);
        }
      }
    }
    // jump over the body to the condition, which is emitted after the increments
    int conditionJump = writer.emitGoto(0);

    // The body sits directly after the goto, which is where the backward jump from the condition
    // lands.
    this.scope.emit(generator, writer);

    // Continue statements target this position, so the increments run before the condition is
    // tested again.
    int continuePosition = writer.getPosition();
    if (this.firstIncrement != null) {
      generator.emitExpression(this.firstIncrement, writer, false);
      if (this.increments != null) {
        for (int m = 0; m < this.increments.size(); m++) {
          generator.emitExpression((JavaExpression)this.increments.get(m), writer, false);
        }
      }
    }writer.patchOffset(conditionJump, (short)(writer.getPosition() - conditionJump + 1));

    // Taken from the shared pool and released once resolved, so the label can be reused by later
    // statements.
    BranchLabel loopLabel = generator.context.labelPool.obtain();

    // A true condition jumps back to the body; a false one falls through and leaves the loop.
    // Without a condition the jump back is unconditional.
    if (this.booleanExpression == null)
      loopLabel.addJump(writer.emitGoto(0));
    else
      IfStatement.emitCondition(generator, writer, this.booleanExpression, true, loopLabel);

    // Points every jump collected in loopLabel back at the body, which starts right after the goto
    // recorded at conditionJump.
    loopLabel.resolveBackward(writer, conditionJump, 3);

    generator.context.labelPool.release(loopLabel);

    // Only blocks that recorded jump targets have breaks or continues to fix up; a break lands
    // after the condition, past the loop.
    if (this.scope.getJumpTargets() != null) {
      this.scope.getJumpTargets().resolveBreaks(writer, writer.getPosition());
      this.scope.getJumpTargets().resolveContinues(writer, continuePosition);
    }
  }

  public JavaStatement rewrite(ExpressionOptimizer optimizer, BlockContext block, int index)
    throws CompilationException
  {
    // The body is rewritten through its BlockContext, and increments are optimized before
    // initializers.
    this.scope.rewrite(optimizer);

    if (this.firstIncrement != null) {
      this.firstIncrement = optimizer.optimize(this.firstIncrement);

      if (this.increments != null) {
        for (int i = 0; i < this.increments.size(); i++) {
          JavaExpression increment = (JavaExpression)this.increments.get(i);

          JavaExpression optimized = optimizer.optimize(increment);

          // The list slot is replaced only when the optimizer returned a different node.
          if (optimized != increment) {
            this.increments.set(i, optimized);
          }
        }
      }

    }

    if (this.firstDefine != null) {
      // Initializers are not entries of the enclosing block, so index -1 is passed; their return
      // values are not used, so they must be rewritten in place.
      this.firstDefine.rewrite(optimizer, block, -1);

      if (this.defines != null) {
        for (int i = 0; i < this.defines.size(); i++) {
          ((JavaStatement)this.defines.get(i)).rewrite(optimizer, block, -1);
        }

      }

    }

    return this;
  }

  /**
   * The body is still asked with flag, but the loop itself is reported as completing normally in
   * every case.
   */
  public boolean completesNormally(boolean flag)
    throws CompilationException
  {
    this.scope.completesNormally(flag);

    return true;
  }

  /**
   * Returns true only when an initializer or the condition uses the variable; the body and
   * increments are visited, but their results do not change the answer.
   */
  public boolean usesVariable(ExpressionFilter filter)
    throws CompilationException
  {
    if (this.firstDefine != null) {
      if (this.firstDefine.usesVariable(filter)) {
        return true;
      }

      if (this.defines != null) {
        for (int i = 0; i < this.defines.size(); i++) {
          if (((JavaStatement)this.defines.get(i)).usesVariable(filter)) {
            return true;
          }
        }
      }
    }

    if (this.booleanExpression != null && this.booleanExpression.usesVariable(filter)) {
      return true;
    }

    this.scope.usesVariable(filter, false);

    if (this.firstIncrement != null) {
      this.firstIncrement.usesVariable(filter);

      if (this.increments != null) {
        for (int i = 0; i < this.increments.size(); i++) {
          ((JavaExpression)this.increments.get(i)).usesVariable(filter);
        }
      }

    }

    return false;
  }

  public void writeSource(StringBuffer buffer, String indent)
  {
    buffer.append(new StringBuffer().append(indent).append("for(").toString());

    // writeSource requires every initializer to be a VariableDefinitionStatement; another
    // statement kind throws ClassCastException here.
    if (this.firstDefine != null) {
      ((VariableDefinitionStatement)this.firstDefine).appendDeclaration(buffer, indent);

      if (this.defines != null) {
        for (int i = 0; i < this.defines.size(); i++) {
          buffer.append(", ");

          ((VariableDefinitionStatement)this.defines.get(i)).appendDeclaration(buffer, indent);
        }
      }
    }

    buffer.append("; ");

    if (this.booleanExpression != null) {
      this.booleanExpression.writeSource(buffer, indent, false);
    }

    buffer.append("; ");

    if (this.firstIncrement != null) {
      this.firstIncrement.writeSource(buffer, indent, false);

      if (this.increments != null) {
        for (int i = 0; i < this.increments.size(); i++) {
          buffer.append(", ");

          ((JavaExpression)this.increments.get(i)).writeSource(buffer, indent, false);
        }
      }

    }

    // The header is closed and the body printed as a block one tab deeper, even when there is no
    // condition or increment.
    buffer.append(new StringBuffer().append(")\n").append(indent).append("{\n").toString());

    if (this.scope != null) {
      this.scope.writeSource(buffer, new StringBuffer().append(indent).append("\t").toString());
    }

    buffer.append(new StringBuffer().append(indent).append("}\n").toString());
  }
}
