/*
 * Compiles a switch statement into a JVM lookupswitch instruction and prints it back as source.
 * emit pushes the selector and drops a trailing break that only targets the switch's own exit
 * label. It then lets the scope finish and reserves a 4-byte-aligned table of zeros. It sorts the
 * cases by literal value and emits the case bodies, then goes back to fill the table with offsets
 * measured from the opcode byte. rewrite, completesNormally and usesVariable pass the work to the
 * selector expression and the SwitchScope.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.SwitchScope;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class SwitchStatement extends JavaStatement
{
	public SwitchScope scope;
	public JavaExpression switchExpression;

	public SwitchStatement(
		byte[] data,
		int offset,
		int len,
		JavaExpression switchExpression,
		SwitchScope scope)
	{
		super(data, offset, len);
		this.switchExpression = switchExpression;
		this.scope = scope;
	}

	public void emit(CodeGenerator gen, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		gen.emit(switchExpression, writer, true);

		// A final break whose target is the exit label would only jump to the instruction right
		// after the body, so it is removed and its bytecode position set to -1.
		if (
			scope.getStatementCount() > 0
		    && scope.getStatements()[scope.getStatementCount() - 1] instanceof BreakStatement)
		{
			BreakStatement lastBreak =
				(BreakStatement)scope.getStatements()[scope.getStatementCount() - 1];
			if (lastBreak.getContext() == scope.getExitLabel())
			{
				lastBreak.bytecodePos = -1;
				scope.removeStatement(scope.getStatementCount() - 1);
			}
		}

		scope.finish();

		// All table offsets are relative to the lookupswitch opcode, so its position is saved
		// before it is written.
		int startPositionCurrent = writer.getPosition();
		writer.write(0xab); //lookupswitch
		writer.adjustStack(-1);
		// The default offset must start at a multiple of 4, so 0 to 3 zero bytes follow the
		// opcode; an opcode at 9 leaves position 10, so two zeros bring the table to 12.
		while ((writer.getPosition() % 4) != 0)
			writer.write(0);

		int emitPos = writer.getPosition();

		writer.writeInt(0); //default, patched later
		writer.writeInt(0); //npairs

		// One zero-filled match/offset pair is reserved per case, because the body offsets are
		// unknown until the bodies are emitted.
		for (int i = 0; i < scope.caseCount; i++)
		{
			writer.writeInt(0); //case label
			writer.writeInt(0); //case jump
		}

		// Bubble sort by literal value, because lookupswitch needs its match keys in ascending
		// order.
		boolean swapped = true;
		while (swapped)
		{
			swapped = false;
			for (int i = 0; i < scope.caseCount - 1; i++)
			{
				if (scope.cases[i].getLiteralValue()
					> scope.cases[i + 1].getLiteralValue())
				{
					CaseStatement s = scope.cases[i];
					scope.cases[i] = scope.cases[i + 1];
					scope.cases[i + 1] = s;
					swapped = true;
				}
			}
		}

		scope.emitBody(gen, writer);

		int startPositionAfter = writer.getPosition();
		// The write position moves back to the reserved table, so the following writes overwrite
		// the zeros; the later patchInt returns to the end of the body.
		writer.patchInt(emitPos); //default

		// Without a default case, an unmatched value jumps just past the body, which is the end of
		// the switch.
		if (scope.defaultCase == null)
			writer.writeInt(startPositionAfter - startPositionCurrent);
		else
			writer.writeInt(
				scope.defaultCase.offset - startPositionCurrent);

		writer.writeInt(scope.caseCount);

		for (int i = 0; i < scope.caseCount; i++)
		{
			writer.writeInt(scope.cases[i].getLiteralValue());
			writer.writeInt(scope.cases[i].offset - startPositionCurrent);

		}

		writer.patchInt(startPositionAfter);
		// Jumps to the exit label resolve to the first instruction after the switch.
		if (scope.getExitLabel() != null)
		{
			scope.getExitLabel().placeAt(writer, startPositionAfter);
		}
	}

	public JavaStatement rewrite(
		ExpressionOptimizer optimizer,
		BlockContext context,
		int index)
		throws CompilationException
	{
		switchExpression = optimizer.rewrite(switchExpression);
		scope.rewrite(optimizer);
		return this;
	}

	public boolean completesNormally(boolean finalAssignmentsDisabled)
		throws CompilationException
	{
		// The switch can fall out normally when its body can, or when there is no default, so an
		// unmatched value skips every case.
		return
		scope.completesNormally(finalAssignmentsDisabled)
			|| scope.defaultCase == null;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		if (switchExpression.usesVariable(filter))
			return true;

		return scope.usesVariable(filter, true);
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		buffer.append(indent).append("switch(");
		switchExpression.writeSource(buffer, indent, false);
		buffer.append(")\n").append(indent).append("{\n");
		scope.writeSource(buffer, indent + "\t");
		buffer.append(indent).append("}\n");
	}
}
