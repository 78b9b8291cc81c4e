/*
 * Compiles the short-circuit operators, with type 14 meaning && and type 15 meaning ||.
 * generateJump emits the operands as conditional branches, through IfStatement.emitCondition, to a
 * label supplied by the caller. emit turns those branches into a pushed 1 or 0 when a value is
 * needed. rewrite folds operands that became boolean literals after optimization.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BranchLabel;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class BooleanLogicExpression extends JavaExpression {

    public BooleanLogicExpression(byte data[], int offset, int length,
                                  int type, JavaExpression left,
                                  JavaExpression right) throws
        CompilationException {
        super(data, offset, length);
        this.type = type;
        this.left = left;
        this.right = right;
    }

    public JavaType getType() {
        return JavaTypes.BOOLEAN;
    }

    /**
     * jump chooses the outcome that branches to jl: with jump true, jl is reached when the whole
     * expression is true; with jump false, when it is false. The other outcome falls through past
     * the emitted code.
     */
    public void generateJump(CodeGenerator codeGenerator,
                             BytecodeWriter codeWriter,
                             boolean jump,
                             BranchLabel jl) throws IOException,
            CompilationException {
        if (type == 14) { // &&
            // To branch on a true &&, a false left must skip the right test without reaching jl,
            // so it goes to a temporary label placed just after the right test and released once
            // placed.
            if (jump) {
                BranchLabel skip = codeGenerator.compiler.jumpManager.allocateLabel();
                IfStatement.emitCondition(codeGenerator, codeWriter, left, false,
                                    skip);
                IfStatement.emitCondition(codeGenerator, codeWriter, right, true,
                                    jl);
                skip.placeAt(codeWriter, codeWriter.getPosition());
                codeGenerator.compiler.jumpManager.releaseLabel(skip);
            } else {
                // Branching on a false &&: either operand being false settles it, so both branch
                // straight to jl.
                IfStatement.emitCondition(codeGenerator, codeWriter, left, false, jl);
                IfStatement.emitCondition(codeGenerator, codeWriter, right, false, jl);
            }
        } else if (type == 15) { // ||
            if (jump) {
                // Branching on a true ||: either operand being true settles it.
                IfStatement.emitCondition(codeGenerator, codeWriter, left, true, jl);
                IfStatement.emitCondition(codeGenerator, codeWriter, right, true, jl);
            } else {
                // Branching on a false ||: a true left must skip the right test, the mirror image
                // of the && case above.
                BranchLabel skip = codeGenerator.compiler.jumpManager.allocateLabel();
                IfStatement.emitCondition(codeGenerator, codeWriter, left, true, skip);
                IfStatement.emitCondition(codeGenerator, codeWriter, right, false, jl);
                skip.placeAt(codeWriter, codeWriter.getPosition());
                codeGenerator.compiler.jumpManager.releaseLabel(skip);
            }
        }
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter,
                     boolean keepValue) throws IOException,
            CompilationException {
        // The expression branches to jl when false; otherwise 1 is pushed and a goto with a
        // placeholder offset jumps over the false branch that pushes 0.
        BranchLabel jl = codeGenerator.compiler.jumpManager.allocateLabel();
        generateJump(codeGenerator, codeWriter, false, jl);
        codeWriter.writeIntConstant(1);
        int backOffset = codeWriter.writeGoto(0);
        jl.placeAt(codeWriter, codeWriter.getPosition());
        // The stack model still counts the 1 from the fall-through path, but at jl that value was
        // never pushed, so it is removed before 0 is pushed.
        codeWriter.shrinkStack(1);
        codeWriter.writeIntConstant(0);
        int sourcePosition = codeWriter.getPosition();
        // Patches the goto to land just past the push of 0. The +1 matches a returned position one
        // byte after the goto opcode: with the opcode at 20, backOffset 21 and the end at 24, the
        // stored offset is 24 - 21 + 1 = 4, measured from the opcode.
        codeWriter.writeShortAt(backOffset, (short)(sourcePosition - backOffset + 1));
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer) throws
        CompilationException {
        left = optimizer.rewrite(left);
        right = optimizer.rewrite(right);
        // A literal left decides the result or drops out: true || x gives true, false || x gives
        // x, true && x gives x, false && x gives false.
        if (left instanceof BooleanLiteralExpression) {
            if (type == 15) {
                if (((BooleanLiteralExpression)left).getLiteral())
                    return left;
                else
                    return right;
            } else if (type == 14) {
                if (((BooleanLiteralExpression)left).getLiteral())
                    return right;
                else
                    return left;
            }
        }
        // A literal right folds only when it is neutral, x || false or x && true, giving x. x ||
        // true and x && false keep this node, so that left is still evaluated.
        if (right instanceof BooleanLiteralExpression) {
            if (type == 15) {
                if (!((BooleanLiteralExpression)right).getLiteral())
                    return left;
            } else if (type == 14) {
                if (((BooleanLiteralExpression)right).getLiteral())
                    return left;
            }
        }
        return this;
    }

    public JavaExpression getLeft() {
        return left;
    }

    public void setLeft(JavaExpression left) {
        this.left = left;
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        if (left.usesVariable(filter))
            return true;
        return right.usesVariable(filter);
    }

    public void writeSource(StringBuffer out, String indent,
                            boolean bracket) {
        if (bracket)
            out.append("(");
        // Both operands are written with bracket true, so nested operands appear in parentheses.
        left.writeSource(out, indent, true);
        switch (type) {
        case 15:
            out.append(" || ");
            break;
        case 14:
            out.append(" && ");
            break;
        default:
            // A type other than 14 or 15 prints a placeholder operator instead of failing.
            out.append(" <beep> ");
        }
        right.writeSource(out, indent, true);
        if (bracket)
            out.append(")");
    }

    public int type;

    public JavaExpression left;

    public JavaExpression right;

    public boolean shielded;

}
