/*
 * Compiles if / else-if / else chains. emitCondition is the shared branch emitter, also used by
 * ForStatement: it emits code that reaches a BranchLabel when an expression equals jumpIfTrue and
 * otherwise falls through. emit lays out the condition, the then-block and each else section with
 * its own label, then patches the gotos at the end of each branch to the end of the chain. rewrite
 * folds literal conditions, removing sections or replacing the whole statement. completesNormally
 * and usesVariable combine their answers across all branches.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BranchLabel;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ElseSection;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IfStatement extends JavaStatement
{
  public JavaExpression booleanExpression;
  public BlockContext nested;
  public List elseSections;

  /**
   * Comparisons, boolean logic and object comparisons use their own jump code; a literal that
   * equals jumpIfTrue becomes an unconditional goto, and one that does not emits nothing, so
   * control falls through. A NotExpression recurses with jumpIfTrue flipped, so !a with jumpIfTrue
   * true jumps when a is false.
   */
  public static void emitCondition(CodeGenerator generator, BytecodeWriter writer, JavaExpression expression, boolean jumpIfTrue, BranchLabel label)
    throws CompilationException, IOException
  {
    // The line is marked first, so the branch code is attributed to the condition's source line.
    generator.markLine(expression, writer);

    if ((expression instanceof NumericComparationExpression)) {
      ((NumericComparationExpression)expression).emitNumericComparison(generator, writer, jumpIfTrue, label);
    }
    else if ((expression instanceof BooleanLogicExpression)) {
      ((BooleanLogicExpression)expression).generateJump(generator, writer, jumpIfTrue, label);
    }
    else if ((expression instanceof ObjectComparationExpression)) {
      label.addJump(((ObjectComparationExpression)expression).emitObjectComparison(generator, writer, jumpIfTrue));
    }
    else if ((expression instanceof BooleanLiteralExpression)) {
      if (((BooleanLiteralExpression)expression).getLiteral() == jumpIfTrue)
        label.addJump(writer.emitGoto(0));
    }
    else if ((expression instanceof NotExpression)) {
      emitCondition(generator, writer, ((NotExpression)expression).getLinked(), !jumpIfTrue, label);
    }
    else
    {
      generator.emitExpression(expression, writer, true);

      // Any other expression is evaluated to an int on the stack and tested with the JVM's ifne
      // (154) when jumping on true, or ifeq (153) when jumping on false.
      label.addJump(writer.emitJump(jumpIfTrue ? 154 : 153, 0, false));
    }
  }

  public IfStatement(byte[] data, int offset, int length, JavaExpression booleanExpression, BlockContext nested)
  {
    super(data, offset, length);
    this.booleanExpression = booleanExpression;
    this.nested = nested;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer) throws IOException, CompilationException {
    // Collects the jumps taken when the condition is false; it stays null when rewrite has cleared
    // the then-block.
    BranchLabel falseLabel = null;

    if (this.nested != null) {
      falseLabel = generator.context.labelPool.obtain();

      emitCondition(generator, writer, this.booleanExpression, false, falseLabel);

      this.nested.emit(generator, writer); } 
    if ((this.elseSections != null) && (!this.elseSections.isEmpty())) {
      // A goto past all else sections follows the then-block only when that block can complete
      // normally; otherwise endJump is -1 and nothing is emitted.
      int endJump = this.nested == null ? -1 : this.nested.completesNormally(false) ? writer.emitGoto(0) : -1;

      if (falseLabel != null) {
        // A false main condition lands on the first else section.
        falseLabel.resolve(writer, writer.getPosition());
      }

      for (int j = 0; j < this.elseSections.size(); j++) {
        ElseSection section = (ElseSection)this.elseSections.get(j);

        BranchLabel sectionLabel = generator.context.labelPool.obtain();

        // A section with no condition is the final else, so its label receives no jumps.
        if ((section.ifExpression != null) && (section.ifExpression != null))
          emitCondition(generator, writer, section.ifExpression, false, sectionLabel);
        section.body.emit(generator, writer);

        // The last section falls through to the end without a goto, and a section that cannot
        // complete normally gets none either.
        if ((j < this.elseSections.size() - 1) && (section.body.completesNormally(false)))
        {
          section.gotoJump = writer.emitGoto(0);
        }

        sectionLabel.resolve(writer, writer.getPosition());

        generator.context.labelPool.release(sectionLabel);
      }

      // A gotoJump of 0 means no goto was emitted; every other one is patched to the end of the
      // chain.
      for (int k = 0; k < this.elseSections.size() - 1; k++) {
        ElseSection section = (ElseSection)this.elseSections.get(k);

        if (section.gotoJump != 0) {
          writer.patchOffset(section.gotoJump, (short)(writer.getPosition() - section.gotoJump + 1));
        }
      }

      if (endJump >= 0) {
        writer.patchOffset(endJump, (short)(writer.getPosition() - endJump + 1));
      }

    }
    else {
      // With no else sections, a false condition jumps to just after the then-block.
      falseLabel.resolve(writer, writer.getPosition());
    }

    if (falseLabel != null)
      generator.context.labelPool.release(falseLabel);
  }

  public void addElseSection(ElseSection section)
    throws CompilationException
  {
    if (this.elseSections == null) {
      this.elseSections = new ArrayList();
    }

    this.elseSections.add(section);
  }

  public JavaStatement rewrite(ExpressionOptimizer optimizer, BlockContext block, int index)
    throws CompilationException
  {
    this.booleanExpression = optimizer.optimize(this.booleanExpression);

    if (this.nested != null)
      this.nested.rewrite(optimizer);

    if (this.elseSections != null) {
      for (int i = 0; i < this.elseSections.size(); i++) {
        ElseSection section = (ElseSection)this.elseSections.get(i);

        if (section.ifExpression != null)
          section.ifExpression = optimizer.optimize(section.ifExpression);

        section.body.rewrite(optimizer);

        // After optimizing, a true literal turns the section into the final else and removes the
        // unreachable sections after it, while a false literal removes the section and steps i
        // back to revisit the index. E.g. [c1, true, c3] becomes [c1, else] and [false, c2]
        // becomes [c2].
        if ((section.ifExpression instanceof BooleanLiteralExpression)) {
          if (((BooleanLiteralExpression)section.ifExpression).getLiteral())
          {
            // an always-true condition turns this section into the final else
            section.ifExpression = null;

            while (this.elseSections.size() > i + 1)
            {
              this.elseSections.remove(i + 1);
            }break;
          }

          this.elseSections.remove(i);
          i--;
        }

      }

      // An empty list becomes null, so emit and writeSource treat the statement as having no else.
      if (this.elseSections.isEmpty()) {
        this.elseSections = null;
      }

    }

    // A true main condition returns the then-block as a ScopeStatement. A false one returns null
    // when no else remains; otherwise it clears nested, so the chain starts at the first else
    // section.
    if ((this.booleanExpression instanceof BooleanLiteralExpression)) {
      if (((BooleanLiteralExpression)this.booleanExpression).getLiteral())
      {
        return new ScopeStatement(this.nested);
      }if (this.elseSections == null) {
        return null;
      }
      this.nested = null;
    }

    return this;
  }

  /**
   * Starts from the then-block (false when absent) and ORs in each section's body. Reaching a
   * final else with no completing branch returns false; without a final else the result is true,
   * because a false condition can skip every branch.
   */
  public boolean completesNormally(boolean flag)
    throws CompilationException
  {
    boolean completes;

    if (this.nested == null) {
      completes = false;
    }
    else
    {
      completes = this.nested.completesNormally(flag);
    }if (this.elseSections != null) {
      for (int i = 0; i < this.elseSections.size(); i++) {
        ElseSection section = (ElseSection)this.elseSections.get(i);

        completes = (completes | section.body.completesNormally(flag));

        if ((section.ifExpression == null) && (!completes))
          return false;
      }
    }
    return true;
  }

  public boolean usesVariable(ExpressionFilter filter)
    throws CompilationException
  {
    if (this.booleanExpression.usesVariable(filter))
      return true;

    // The variable counts as used only when the main condition uses it, or when every branch uses
    // it in its condition or body and the chain ends with a final else; with no final else the
    // method returns false.
    boolean uses = this.nested.usesVariable(filter, false);

    if (this.elseSections != null)
      for (int i = 0; i < this.elseSections.size(); i++) {
        ElseSection section = (ElseSection)this.elseSections.get(i);

        boolean inCondition = (section.ifExpression != null) && (section.ifExpression.usesVariable(filter));

        uses &= inCondition || section.body.usesVariable(filter, false);

        if (section.ifExpression == null) {
          return uses;
        }
      }
    return false;
  }

  public List getElseSections()
  {
    return this.elseSections;
  }

  public void writeSource(StringBuffer buffer, String indent)
  {
    if (this.nested != null) {
      buffer.append(indent);
      buffer.append("if(");

      this.booleanExpression.writeSource(buffer, indent, false);

      buffer.append(new StringBuffer().append(")\n").append(indent).append("{\n").toString());

      this.nested.writeSource(buffer, new StringBuffer().append(indent).append("\t").toString());

      buffer.append(new StringBuffer().append(indent).append("}\n").toString());
    }

    if (this.elseSections != null)
      for (int i = 0; i < this.elseSections.size(); i++) {
        ElseSection section = (ElseSection)this.elseSections.get(i);

        buffer.append(indent);

        // When the then-block was cleared, the first section is printed without "else", so it
        // reads as a plain if or a bare block.
        if (section.ifExpression == null) {
          if ((i > 0) || (this.nested != null)) {
            buffer.append("else");
          }
          buffer.append(new StringBuffer().append("\n").append(indent).append("{\n").toString());
        }
        else {
          if ((i > 0) || (this.nested != null)) {
            buffer.append("else ");
          }
          buffer.append("if(");
          section.ifExpression.writeSource(buffer, indent, false);

          buffer.append(new StringBuffer().append(")\n").append(indent).append("{\n").toString());
        }

        section.body.writeSource(buffer, new StringBuffer().append(indent).append("\t").toString());

        buffer.append(new StringBuffer().append(indent).append("}\n").toString());
      }
  }
}
