/*
 * Compiles while and do-while loops with the condition placed after the body. A while loop first
 * jumps forward to the condition, and the condition jumps back to the body start while it is true.
 * A constant true condition is compiled as a do loop with no entry jump, and a constant false
 * while loop emits nothing. scopeFlows is set by completesNormally and read by emit, to decide
 * whether a do loop needs its condition emitted.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BranchLabel;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class WhileStatement extends JavaStatement
{
	public JavaExpression booleanExpression;
	public BlockContext scope;
	public boolean isDo;
	public boolean scopeFlows;

	public WhileStatement(
		byte[] data,
		int offset,
		int len,
		JavaExpression booleanExpression,
		BlockContext scope,
		boolean isDo)
	{
		super(data, offset, len);
		this.booleanExpression = booleanExpression;
		this.scope = scope;
		this.isDo = isDo;
	}

	public void emit(CodeGenerator gen, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		boolean infiniteLoop = false;
		// A constant true is emitted as a do loop with no entry jump. A constant false while loop
		// emits nothing, since the body never runs.
		if (booleanExpression instanceof BooleanLiteralExpression)
		{
			if (((BooleanLiteralExpression)booleanExpression).getLiteral())
			{
				isDo = true;
				infiniteLoop  = true;
			} else if (!isDo)
			{
				return;
			}
		}

		// The entry jump skips the body and goes straight to the condition, so a loop whose
		// condition is false at first never runs its body.
		int jumpEnd = isDo ? -1 : writer.writeJumpPlaceholder(0);

		int startPosition = writer.getPosition();
		scope.emitBody(gen, writer);

		// With the placeholder at 10 and the body ending at 25, the patched offset is 25 - 10 + 1
		// = 16.
		if (!isDo)
			writer.patchJump(
				jumpEnd,
				(short)(writer.getPosition() - jumpEnd + 1));

		int gotoReentrance = writer.getPosition();
		// Every while loop gets its condition; a do loop gets it only when the body can reach its
		// end. A true condition jumps back to startPosition.
		if (!isDo || scopeFlows)
		{
			BranchLabel jumpLabel = gen.context.labelPool.createLabel();
			IfStatement.emitCondition(gen, writer, booleanExpression, true, jumpLabel);
			jumpLabel.resolve(writer, startPosition);
			gen.context.labelPool.freeLabel(jumpLabel);
		}

		// The exit label is placed after the condition and followed by a jump back: to the body
		// start for an endless loop, otherwise to the condition.
		if (scope.getExitLabel() != null)
		{
			scope.getExitLabel().placeAt(writer, writer.getPosition());
			if (infiniteLoop)
				scope.getExitLabel().emitJump(writer, startPosition);
			else
				scope.getExitLabel().emitJump(writer, gotoReentrance);
		}
	}

	public JavaStatement rewrite(
		ExpressionOptimizer optimizer,
		BlockContext context,
		int index)
		throws CompilationException
	{
		booleanExpression = optimizer.rewrite(booleanExpression);
		scope.rewrite(optimizer);

		// A constant true keeps the loop, which emit treats as endless, and a constant false
		// while loop removes the statement by returning null.
		if (booleanExpression instanceof BooleanLiteralExpression)
		{
			if (((BooleanLiteralExpression)booleanExpression).getLiteral())
			{
				return this;
			} else if (!isDo)
			{
				return null;
			}
		}

		return this;
	}

	public boolean completesNormally(boolean finalAssignmentsDisabled)
		throws CompilationException
	{
		// Stores whether the body can fall through, for emit to read later.
		scopeFlows = scope.completesNormally(finalAssignmentsDisabled);
		if (booleanExpression instanceof BooleanLiteralExpression)
		{
			if (((BooleanLiteralExpression)booleanExpression).getLiteral())
			{
				// A constant-true loop completes normally only when its exit label exists and is
				// used at least once.
				return
					scope.getExitLabel() != null && scope.getExitLabel().useCount != 0;
			}
		}

		return true;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		if (isDo)
		{
			if (scope.usesVariable(filter, false))
				return true;
		}

		if (booleanExpression.usesVariable(filter))
			return true;

		if (!isDo)
		{
			if (scope.usesVariable(filter, false))
				return false;
		}

		return false;
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		// A do loop prints its body before the condition.
		if (isDo)
		{
			buffer.append(indent).append("do\n").append(indent).append("{\n");
			scope.writeSource(buffer, indent + "\t");
			buffer.append(indent).append("} while(");
			booleanExpression.writeSource(buffer, indent, false);
			buffer.append(");\n");
			return;
		}
		buffer.append(indent).append("while(");
		booleanExpression.writeSource(buffer, indent, false);
		buffer.append(")\n").append(indent).append("{\n");
		scope.writeSource(buffer, indent + "\t");
		buffer.append(indent).append("}\n");
	}
}
