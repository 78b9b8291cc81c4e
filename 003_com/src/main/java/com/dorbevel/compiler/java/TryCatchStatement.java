/*
 * Compiles try/catch/finally into bytecode plus exception-table entries. The finally code is a
 * subroutine entered through far-jump placeholders and left by ret through the address saved in
 * retIndex. emit writes the try body and the jumps out of it, then each catch body as a handler
 * for the try range. Next comes a catch-all handler that saves the exception in catchedIndex,
 * calls finally and rethrows. Every placeholder is patched once its target is known. Instances are
 * filled through initialize; a mutable field set holds the state shared by all these steps.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.CatchRegion;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExceptionHandler;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class TryCatchStatement extends JavaStatement
{
	/**
	 * An instance with no source bytes prints as a fixed label.
	 */
	public String toString()
	{
		if (data == null)
			return "try/catch";
		return super.toString();
	}
	public BlockContext scope;
	public CatchRegion[] catchRegions;
	public int catchRegionCount;
	public BlockContext finallyScope;
	public int retIndex;
	public int catchedIndex;

	public void emit(CodeGenerator generator, BytecodeWriter writer)
		throws IOException, CompilationException
	{
		// An empty try body cannot throw, so no handlers are registered and only the finally code,
		// if any, is emitted inline.
		if (scope.getStatementCount() == 0)
		{
			if (finallyScope != null)
				finallyScope.emitBody(generator, writer);
			return;
		}

		int fromPosition = writer.getPosition();
		scope.emitBody(generator, writer);

		int finallyJumpEnd = -1;
		// tryEnd is the exclusive end of the range that the catch handlers protect, so the exit
		// jumps written next are outside it.
		int tryEnd = writer.getPosition();

		int jumpFinallyPos = -1;
		int jumpEndPos = -1;

		// A try body that falls through first calls finally, if present, and then jumps past all
		// the handlers.
		if (scope.completesNormally(false))
		{
			if (finallyScope != null)
			{
				jumpFinallyPos = writer.writeFarJumpPlaceholder(0);
			}
			
			jumpEndPos = writer.writeJumpPlaceholder(0);
		}
		
		if (catchRegionCount != 0)
		{
			for (int i = 0; i < catchRegionCount; i++)
			{
				// Each handler begins with only the exception on the stack, which is stored into
				// the catch variable's slot.
				writer.setStackDepth(1);

				int jumpPosition = writer.getPosition();
				CatchRegion region = catchRegions[i];

				writer.storeReference(region.localIndex);
				region.body.emitBody(generator, writer);

				if (finallyScope != null)
					region.finallyJump = (short)writer.writeFarJumpPlaceholder(0);

				// The last catch body, when there is no finally, needs no end jump, because it
				// already falls through to the end of the statement.
				if (region.body.completesNormally(false)
					&& (i < catchRegionCount - 1 || finallyScope != null))
					region.endJump =
						(short)writer.writeJumpPlaceholder(0);

				writer.addExceptionHandler(
					new ExceptionHandler(
						fromPosition,
						tryEnd,
						jumpPosition,
						region.exceptionType.getInternalName(false)));
			}
		}

		if (finallyScope != null)
		{
			// The catch-all range runs from the try start to this handler, so it also covers the
			// catch bodies, and finally runs for exceptions thrown inside a catch.
			int catchAllHandler = writer.getPosition();
			writer.setStackDepth(1);
			writer.storeReference(catchedIndex);

			// Calls the finally subroutine, then reloads and rethrows the saved exception.
			int finallyJump = writer.writeFarJumpPlaceholder(0);
			writer.loadReference(catchedIndex);
			writer.throwException();

			writer.addExceptionHandler(
				new ExceptionHandler(
					fromPosition,
					catchAllHandler,
					catchAllHandler,
					null));

			//emit finally from the end
			finallyJumpEnd = writer.getPosition();
			// Offsets are the target minus the placeholder position plus one; a placeholder at 20
			// and a subroutine start at 30 give 11.
			if (jumpFinallyPos >= 0)
				writer.patchJump(
					jumpFinallyPos,
					(short)(writer.getPosition() - jumpFinallyPos + 1));

			// At subroutine entry the return address is the only stack item; it is stored in
			// retIndex, and maxLocals is raised so that this slot exists.
			writer.setStackDepth(1);
			if (writer.getMaxLocals() < retIndex + 1)
				writer.setMaxLocals(retIndex + 1);
			// Jumps to the try scope's exit label land at the start of the finally code.
			if (scope.getExitLabel() != null)
			{
				scope.getExitLabel().placeAt(writer, writer.getPosition());
			}

			writer.storeReference(retIndex);
			writer.patchJump(
				finallyJump,
				(short)(finallyJumpEnd - finallyJump + 1));
			
			finallyScope.emitBody(generator, writer);
			// ret takes a one-byte slot operand and resumes at the address saved at entry.
			writer.write(0xa9); //ret
			writer.write(retIndex);
			// Nothing remains on the stack after ret, so the code that follows starts at depth 0.
			writer.setStackDepth(0);
		}

		if (catchRegions != null)
		{
			for (int i = 0; i < catchRegionCount; i++)
			{
				CatchRegion region = catchRegions[i];

				// A zero endJump or finallyJump means no placeholder was written for this catch
				// region.
				if (region.endJump != 0)
				{
					int endOffset = writer.getPosition() - region.endJump;
					writer.patchJump(region.endJump, (short)(endOffset + 1));
				}

				if (finallyJumpEnd > 0)
				{
					if (region.finallyJump > 0)
					{
						writer.patchJump(
							region.finallyJump,
							(short)(finallyJumpEnd - region.finallyJump + 1));
					}
				}
			}
		}

		// The try body's end jump is patched last, so it lands after every handler and the finally
		// subroutine.
		if (jumpEndPos != -1)
			writer.patchJump(jumpEndPos, (short)(writer.getPosition() - jumpEndPos + 1));
	}
	public JavaStatement rewrite(
		ExpressionOptimizer optimizer,
		BlockContext context,
		int index)
		throws CompilationException
	{
		scope.rewrite(optimizer);

		if (catchRegions != null)
		{
			for (int i = 0; i < catchRegionCount; i++)
				catchRegions[i].body.rewrite(optimizer);
		}

		if (finallyScope != null)
		{
			finallyScope.rewrite(optimizer);
		}

		return this;
	}

	public boolean completesNormally(boolean finalAssignmentsDisabled)
		throws CompilationException
	{
		// The statement completes normally if the try body or any catch body can.
		boolean completesNormally = scope.completesNormally(finalAssignmentsDisabled);

		if (finallyScope != null)
			finallyScope.completesNormally(finalAssignmentsDisabled);

		if (catchRegions != null)
		{
			for (int i = 0; i < catchRegionCount; i++)
				completesNormally
					|= catchRegions[i].body.completesNormally(finalAssignmentsDisabled);
		}

		return completesNormally;
	}

	public boolean usesVariable(ExpressionFilter filter)
		throws CompilationException
	{
		boolean ok = scope.usesVariable(filter, false);

		if (catchRegions != null)
		{
			for (int i = 0; ok & i < catchRegionCount; i++)
				ok &= catchRegions[i].body.usesVariable(filter, false);
		}

		if (ok)
			return true;

		if (finallyScope != null)
			return finallyScope.usesVariable(filter, false);

		return false;
	}

	/**
	 * Sets all fields at once; the other methods read only the first catchRegionCount entries of
	 * catchRegions.
	 */
	public void initialize(
		byte[] data,
		int offset,
		int len,
		BlockContext scope,
		CatchRegion[] catchRegions,
		int catchRegionCount,
		BlockContext finallyScope,
		int retIndex,
		int catchedIndex)
	{
		this.data = data;
		this.offset = offset;
		this.length = len;
		this.scope = scope;
		this.catchRegions = catchRegions;
		this.catchRegionCount = catchRegionCount;
		this.finallyScope = finallyScope;
		this.retIndex = retIndex;
		this.catchedIndex = catchedIndex;
	}

	public void writeSource(StringBuffer buffer, String indent)
	{
		buffer.append(indent).append("try\n").append(indent).append("{\n");
		scope.writeSource(buffer, indent + "\t");
		buffer.append(indent).append("}\n");

		if (catchRegions != null)
		{
			for (int i = 0; i < catchRegionCount; i++)
			{
				CatchRegion c = catchRegions[i];
				buffer
					.append(indent)
					.append("catch(")
					.append(c.exceptionType.getName())
					.append(" ")
					.append(c.body.getVariable(c.localIndex).getName())
					.append(")\n")
					.append(indent)
					.append("{\n");
				c.body.writeSource(buffer, indent + "\t");
				buffer.append(indent).append("}\n");
			}
		}

		if (finallyScope != null)
		{
			buffer.append(indent).append("finally\n").append(indent).append("{\n");
			finallyScope.writeSource(buffer, indent + "\t");
			buffer.append(indent).append("}\n");
		}
	}
}
