/*
 * Compiles a throw statement by evaluating the exception expression and emitting athrow, and
 * prints it back as source.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class ThrowStatement extends JavaStatement
{
	public JavaExpression linked;

	public ThrowStatement(
		byte[] data,
		int startOffset,
		int length,
		JavaExpression expression)
	{
		super(data, startOffset, length);
		linked = expression;
	}

	public void emit(CodeGenerator generator, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		// The value is required, because athrow consumes the reference left on top of the stack.
		generator.emit(linked, writer, true);
		writer.throwException();
	}

	/**
	 * A throw never falls through to the next statement, whatever its argument is.
	 */
	public boolean completesNormally(boolean finalAssignmentDisabled)
	{
		return false;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		linked.usesVariable(filter);
		return true;
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		buffer.append(indent).append("throw ");
		linked.writeSource(buffer, indent, false);
		buffer.append(";\n");
	}

}
