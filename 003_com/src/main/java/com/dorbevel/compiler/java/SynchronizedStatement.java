/*
 * Compiles a synchronized block. The lock object is evaluated and kept in local slot storeOffset,
 * and monitorenter is emitted; the body follows, then the monitor is released using the reference
 * reloaded from that slot. A catch-all exception handler covering the body also releases the
 * monitor and rethrows, and a normal-completion path jumps over that handler. When optimizedStore
 * is set, no store is emitted here, so the slot must already hold the reference.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExceptionHandler;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class SynchronizedStatement extends JavaStatement
{

	public boolean optimizedStore;
	public int storeOffset;
	public BlockContext scope;
	public JavaExpression instanceExpression;

	public SynchronizedStatement(
		byte[] data,
		int offset,
		int len,
		JavaExpression instanceExpression,
		BlockContext scope)
	{
		super(data, offset, len);
		this.instanceExpression = instanceExpression;
		this.scope = scope;
	}

	public void emit(CodeGenerator gen, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		gen.emit(instanceExpression, writer, true);

		if (!optimizedStore)
		{
			// The lock reference is duplicated: one copy goes into the local slot, and
			// monitorenter consumes the other.
			writer.duplicate();
			writer.storeReference(storeOffset);
		}
		writer.monitorEnter();

		int fromPosition = writer.getPosition();

		scope.emitBody(gen, writer);

		// The lock is reloaded from the slot rather than evaluated again, so the same object that
		// was locked is released.
		writer.loadReference(storeOffset);
		writer.monitorExit();

		boolean completesNormally = scope.completesNormally(false);
		// A jump over the handler is needed only when the body can fall through to this point.
		int jumpEnd = completesNormally ? writer.writeJumpPlaceholder(0) : 0;

		int exceptionJumpPosition = writer.getPosition();
		// The protected range runs from the body start to the handler start, so it includes the
		// normal monitorexit; a null type catches every exception.
		writer.addExceptionHandler(
			new ExceptionHandler(
				fromPosition,
				exceptionJumpPosition,
				exceptionJumpPosition,
				null));
		// When a handler is entered, the operand stack holds only the thrown exception.
		writer.setStackDepth(1);
		writer.loadReference(storeOffset);
		writer.monitorExit();
		writer.throwException();

		if (completesNormally)
			writer.patchJump(jumpEnd, (short)(writer.getPosition() - jumpEnd + 1));
	}

	public JavaStatement rewrite(
		ExpressionOptimizer optimizer,
		BlockContext context,
		int index)
		throws CompilationException
	{
		instanceExpression = optimizer.rewrite(instanceExpression);
		return this;
	}

	public boolean completesNormally(boolean finalAssignmentsDisabled)
		throws CompilationException
	{
		// With no body scope, the statement counts as completing normally.
		return
			scope != null
				? scope.completesNormally(finalAssignmentsDisabled)
				: true;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		if (instanceExpression.usesVariable(filter))
			return true;

		return scope.usesVariable(filter, false);
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		buffer.append(indent).append("synchronized(");
		instanceExpression.writeSource(buffer, indent, false);
		buffer.append(")\n").append(indent).append("{\n");
		scope.writeSource(buffer, indent + "\t");
		buffer.append(indent).append("}\n");
	}
}
