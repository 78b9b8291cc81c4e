/*
 * Compiles the conditional operator cond ? a : b as branching bytecode and prints it back as
 * source. A failing condition jumps to the false branch. The true branch comes first, converted to
 * the numeric result type if needed, and ends either in a return opcode or in a jump over the
 * false branch. A non-null returnType argument to generateWithReturn makes both branches end in
 * that return instead of merging; emit passes null. rewrite folds the expression to a single
 * branch when the condition becomes a boolean literal.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BranchLabel;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.NumericType;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ValueIfExpression extends JavaExpression
{
	/**
	 * Each operand is printed with brackets, so nested operators stay grouped inside the
	 * conditional.
	 */
	public void writeSource(StringBuffer b, String indent, boolean brackets)
	{
		if (brackets)
			b.append("(");
		booleanExpression.writeSource(b, indent, true);
		b.append(" ? ");
		left.writeSource(b, indent, true);
		b.append(" : ");
		right.writeSource(b, indent, true);
		if (brackets)
			b.append(")");
	}
	public void setBooleanExpression(JavaExpression booleanExpression)
	{
		this.booleanExpression = booleanExpression;
	}


	public JavaExpression getBooleanExpression()
	{
		return booleanExpression;
	}
	public JavaExpression booleanExpression;
	public JavaExpression left;
	public JavaExpression right;

	/**
	 * This is the expression's own result type, and numeric branch values are converted to it; it
	 * is separate from the returnType parameter of generateWithReturn.
	 */
	public JavaType returnType;

	public ValueIfExpression(
		ByteString part,
		JavaExpression booleanExpression,
		JavaExpression left,
		JavaExpression right,
		JavaType t)
		throws CompilationException
	{
		super(part);
		this.booleanExpression = booleanExpression;
		this.left = left;
		this.right = right;
		this.returnType = t;
	}

	public void emit(CodeGenerator generator, BytecodeWriter writer, boolean requiresValue)
		throws IOException, CompilationException
	{
		generateWithReturn(generator, writer, requiresValue, null);
	}
	
	public void generateWithReturn(
		CodeGenerator generator,
		BytecodeWriter writer,
		boolean requiresValue, JavaType returnType)
		throws IOException, CompilationException
	{
		// The true branch is emitted right after the condition, so this label receives the jump
		// taken when the condition fails and is resolved at the false branch.
		BranchLabel jumpFirst = generator.context.labelPool.createLabel();
		IfStatement.emitCondition(generator, writer, booleanExpression, false, jumpFirst);

		generator.emit(left, writer, true);
		if (this.returnType instanceof NumericType
			&& left.getType() != this.returnType)
		{
			ArithmeticExpression.writeConversion(
				writer,
				left.getType(),
				this.returnType);
		}

		int jumpEndPos = -1;
		// When the true branch ends in a return, control never reaches the false branch from it,
		// so no jump over it is needed.
		if (returnType != null)
		{
			ReturnStatement.emitReturnOpcode(writer, returnType);
		} else
		{
			jumpEndPos = writer.writeJumpPlaceholder(0);
		}
		jumpFirst.resolve(writer, writer.getPosition());
		
		// The depth recorded after the true branch pushed its value is restored after the false
		// branch, so the two alternatives count as one stack value.
		int stackPos = writer.getCurrentPosition();
		generator.emit(right, writer, true);

		if (this.returnType instanceof NumericType
			&& right.getType() != this.returnType)
		{
			ArithmeticExpression.writeConversion(
				writer,
				right.getType(),
				this.returnType);
		}
		
		if (returnType == null)
			writer.setStackDepth(stackPos);
		
		if (jumpEndPos >= 0)
			writer.patchJump(
				jumpEndPos,
				(short)(writer.getPosition() - jumpEndPos + 1));
		
		// An unused result is discarded; long and double take two stack slots, so they need the
		// wide pop.
		if (!requiresValue)
		{
			JavaType t = getType();
			if (t != JavaTypes.VOID)
			{
				if (t == JavaTypes.LONG || t == JavaTypes.DOUBLE)
					writer.popWide();
				else
					writer.pop();
			}
		} else if (returnType != null)
		{
			ReturnStatement.emitReturnOpcode(writer, returnType);
		}
		generator.context.labelPool.freeLabel(jumpFirst);
	}
	public JavaExpression rewrite(ExpressionOptimizer optimizer)
		throws CompilationException
	{
		booleanExpression = optimizer.rewrite(booleanExpression);
		left = optimizer.rewrite(left);
		right = optimizer.rewrite(right);

		// For example, true ? a : b becomes a, and false ? a : b becomes b.
		if (booleanExpression instanceof BooleanLiteralExpression)
		{
			if (((BooleanLiteralExpression)booleanExpression).getLiteral())
				return left;
			else
				return right;
		}

		return this;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		if (booleanExpression.usesVariable(filter))
			return true;

		// The expression counts as using the variable when the condition does, or when both
		// branches do.
		return left.usesVariable(filter) && right.usesVariable(filter);
	}

	public JavaType getType() throws CompilationException
	{
		return returnType;
	}
}
