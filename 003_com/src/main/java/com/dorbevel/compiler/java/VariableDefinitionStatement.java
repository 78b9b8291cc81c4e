/*
 * Compiles a local variable declaration that may have several declarators. For each one it
 * evaluates the initializer, converts it to the variable's type and stores it into the variable's
 * slot. The first declarator is held in field, with its initializer in the inherited expression.
 * Declarators added through addExtraDefinition go into extraDefinitions and are emitted after it,
 * in order.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.CapturedField;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExtraDefinition;
import com.dorbevel.JavaType;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class VariableDefinitionStatement extends ExpressionStatement
{
	/**
	 * Each call copies the array into one that is one entry longer, and the new definition goes in
	 * the last slot.
	 */
	public void addExtraDefinition(CapturedField f2)
	{
		if (extraDefinitions != null)
		{
			ExtraDefinition[] n = new ExtraDefinition[extraDefinitions.length + 1];
			System.arraycopy(extraDefinitions, 0, n, 0, extraDefinitions.length);
			extraDefinitions = n;
		} else
		{
			extraDefinitions = new ExtraDefinition[1];
		}
		
		extraDefinitions[extraDefinitions.length - 1] =
			new ExtraDefinition(f2);
	}

	public CapturedField field;
	public ExtraDefinition[] extraDefinitions;
	public byte[] nameData;
	public int nameOffset;
	public int nameLength;
	public JavaType type;

	public VariableDefinitionStatement(
		byte[] data,
		int offset,
		int len,
		JavaType type,
		byte[] nameData,
		int nameOffset,
		int nameLength,
		CapturedField field)
	{
		super(data, offset, len);
		this.type = type;
		this.field = field;
		this.nameData = nameData;
		this.nameOffset = nameOffset;
		this.nameLength = nameLength;
	}

	public void emit(CodeGenerator gen, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		// A declarator without an initializer emits no code.
		if (expression != null)
		{
			gen.emit(expression, writer, true);
			// The initializer's type is converted to the variable's declared type before the
			// store, for example an int value bound for a long variable.
			ArithmeticExpression.writeConversion(
				writer,
				expression.getType(),
				field.getFieldType());
			SetFieldExpression.emitStore(
				writer,
				field.getFieldType(),
				field.getSlot());
		}
		
		if (extraDefinitions != null)
		{
			for (int i = 0; i < extraDefinitions.length; i++)
			{
				ExtraDefinition def = extraDefinitions[i];
				if (def.expression != null)
				{
					gen.emit(def.expression, writer, true);
					ArithmeticExpression.writeConversion(
						writer,
						def.expression.getType(),
						def.field.getFieldType());
					SetFieldExpression.emitStore(
						writer,
						def.field.getFieldType(),
						def.field.getSlot());
				}
			}
		}
	}

	/**
	 * Prints the type, the name decoded from the raw name bytes, and the initializer when there is
	 * one.
	 */
	public void appendDeclaration(StringBuffer buffer, String indent)
	{
		buffer.append(type.getName());
		buffer.append(" ");
		buffer.append(new ByteString(nameData, nameOffset, nameLength));

		if (expression != null)
		{
			buffer.append(" = ");
			expression.writeSource(buffer, indent, false);
		}
	}

	/**
	 * Returns the variable of the most recently added declarator, or the first variable when there
	 * are no extras.
	 */
	public CapturedField getLastField()
	{
		if (extraDefinitions == null)
			return field;
		else
			return extraDefinitions[extraDefinitions.length -1].field;

	}

	public CapturedField getField()
	{
		return field;
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		buffer.append(indent);
		appendDeclaration(buffer, indent);
		buffer.append(";\n");
	}
}
