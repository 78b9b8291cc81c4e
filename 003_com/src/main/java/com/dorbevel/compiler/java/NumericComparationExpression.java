/*
 * Represents a numeric relational or equality comparison between two expressions. The constructor
 * picks a common numericType from the operand types. emitNumericComparison converts both operands
 * to that type and emits a conditional branch to a label supplied by the caller, and emit wraps
 * that branch so that 1 or 0 is left on the stack. rewrite folds a comparison of two number
 * literals into a boolean literal, and writeSource prints the infix form.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.JumpLabel;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.NumberLiteralExpression;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class NumericComparationExpression extends JavaExpression
{

  public void writeSource(StringBuffer sb, String nl, boolean dob)
  {
    // dob requests surrounding parentheses. Operands are always printed with it set, so nested
    // comparisons come out parenthesized.
    if (dob) {
      sb.append("(");
    }

    left.writeSource(sb, nl, true);

    switch (type)
    {
      case 16:
        sb.append(" < ");
      break;

      case 17:
        sb.append(" <= ");
      break;

      case 18:
        sb.append(" >= ");
      break;

      case 19:
        sb.append(" > ");
      break;

      case 13:
        sb.append(" == ");
      break;

      case 12:
        sb.append(" != ");
      break;

      // Codes other than the six listed print a placeholder operator instead of failing.
      default:
        sb.append(" <beep> ");
    }

    right.writeSource(sb, nl, true);

    if (dob) {
      sb.append(")");
    }
  }

  /**
   * With flag true, the emitted branch jumps to branchTarget when the comparison holds. With flag
   * false, the opcode pair in each case is swapped, so it jumps when the comparison fails.
   */
  public void emitNumericComparison(CodeGenerator generator
                                  , BytecodeOutput outf
                                  , boolean flag
                                  , JumpLabel branchTarget)
       throws IOException, CompilationException
  {
    generator.emitExpression(left, outf, true);
    ArithmeticExpression.writeConversion(outf, left.getType(), numericType);
    generator.emitExpression(right, outf, true);
    ArithmeticExpression.writeConversion(outf, right.getType(), numericType);

    // Int-sized types compare both stack values in one branching instruction, so the tracked stack
    // drops by the two operands.
    if ((numericType == Types.INT) || (numericType == Types.BOOLEAN)
      ||(numericType == Types.CHAR) || (numericType == Types.BYTE))
    {
      outf.decreaseStack(2);
      switch (type)
      {
        case 16:
          outf.write(flag?0xa1:0xa2);
        break;

        case 17:
          outf.write(flag?0xa4:0xa3);
        break;

        case 18:
          outf.write(flag?0xa2:0xa1);
        break;

        case 19:
          outf.write(flag?0xa3:0xa4);
        break;

        case 13:
          outf.write(flag?0x9f:0xa0);
        break;

        case 12:
          outf.write(flag?0xa0:0x9f);
        break;

        default:
          throw new InternalError("Unknown comparator: " + type);
      }
    }
    else
    {
      // Long, double and float first reduce the two operands to one result with a compare
      // instruction and then branch on that result. The stack drop counts two slots per long or
      // double operand, for example 4 for two longs.
      if (numericType == Types.LONG) {
        outf.write(0x94);
        outf.decreaseStack(4);
      } else if (numericType == Types.DOUBLE) {
        // For < and <= a different compare opcode is chosen than for the other operators.
        outf.write(((type == 16) || (type == 17)) ? 0x98 : 0x97);
        outf.decreaseStack(4);
      } else {
        outf.decreaseStack(2);
        outf.write(((type == 16) || (type == 17)) ? 0x96 : 0x95);
      }

      switch(type)
      {
        case 16:
          outf.write(flag?0x9b:0x9c);
        break;

        case 17:
          outf.write(flag?0x9e:0x9d);
        break;

        case 18:
          outf.write(flag?0x9c:0x9b);
        break;

        case 19:
          outf.write(flag?0x9d:0x9e);
        break;

        case 13:
          outf.write(flag?0x99:0x9a);
        break;

        case 12:
          outf.write(flag?0x9a:0x99);
        break;

        default:
          throw new InternalError("Unknown comparator: " + type);
      }
    }

    // The branch offset is written as 0 and its position is recorded on the label, so the label
    // must be resolved later to patch in the real target.
    branchTarget.addReference(outf.getPosition());
    outf.writeOffset(0);
  }

  public void setShielded(boolean flag)
  {
    shielded = flag;
  }

  public NumericComparationExpression(ByteString linenumber,
         int type,
         JavaExpression left,
         JavaExpression right)
    throws CompilationException
  {
    super(linenumber);
    this.type = type;
    this.left = left;
    this.right = right;
    // The first of DOUBLE, FLOAT or LONG that either side has becomes numericType, checked in that
    // order; otherwise INT is used.
    JavaType leftType = left.getType();
    JavaType rightType = right.getType();
    // For example, int against long gives LONG, float against long gives FLOAT, and int against
    // char gives INT. numericType is not recomputed by setLeft, setRight or rewrite.
    if ((leftType == Types.DOUBLE) || (rightType == Types.DOUBLE)) {
      numericType = Types.DOUBLE;
    } else if ((leftType == Types.FLOAT) || (rightType == Types.FLOAT)) {
      numericType = Types.FLOAT;
    } else if ((leftType == Types.LONG) || (rightType == Types.LONG)) {
      numericType = Types.LONG;
    } else {
      numericType = Types.INT;
    }
  }

  public boolean isShielded()
  {
    return shielded;
  }

  public void emit(CodeGenerator generator
                 , BytecodeOutput outf
                 , boolean flag)
       throws IOException, CompilationException
  {

    // A label for the false path is borrowed from the shared jump manager and released once it has
    // been resolved.
    JumpLabel next = generator.state.jumpManager.acquireLabel();
    // Passing false makes the branch go to next when the comparison fails, so the fall-through
    // path is the true case.
    emitNumericComparison(generator, outf, false, next);

    // pushes 1 when the comparison holds, 0 otherwise
    outf.pushInt(1);
    outf.emitGoto(4);

    next.resolve(outf, outf.getPosition());
    outf.pushInt(0);
    // Both paths push one value, but the output counted two pushes, so one is taken back to leave
    // a net single int.
    outf.decreaseStack(1);
    generator.state.jumpManager.releaseLabel(next);
  }

  public JavaExpression rewrite(CompiledClass parent)
    throws CompilationException
  {
    left = parent.rewriteExpression(left);
    right = parent.rewriteExpression(right);
    // Folding compares both literals as doubles; for example, 3 < 5.0 yields a true literal. An
    // unlisted comparison code falls out of the switch and keeps this node.
    if ((left instanceof NumberLiteralExpression) &&
        (right instanceof NumberLiteralExpression))
    {
      double leftValue = ((NumberLiteralExpression)left).getNumber().doubleValue();
      double rightValue = ((NumberLiteralExpression)right).getNumber().doubleValue();

      switch(type) {
        case 16:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue < rightValue);

        case 17:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue <= rightValue);

        case 18:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue >= rightValue);

        case 19:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue > rightValue);

        case 13:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue == rightValue);

        case 12:
          return new BooleanLiteralExpression(
            data, offset, length, leftValue != rightValue);
      }
    }
    return this;
  }

  public JavaExpression getRight()
  {
    return right;
  }

  public void setRight(JavaExpression expression)
  {
    right = expression;
  }

  public JavaExpression getLeft()
  {
    return left;
  }

  public void setLeft(JavaExpression expression)
  {
    left = expression;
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

  /**
   * Comparison code, mapped by writeSource as 16 <, 17 <=, 18 >=, 19 >, 13 == and 12 !=.
   */
  public int type;

  public JavaExpression left;
  public JavaExpression right;
  /**
   * Common type that both operands are converted to before comparing; it is set once, in the
   * constructor.
   */
  public JavaType numericType;
  public boolean shielded;

}
