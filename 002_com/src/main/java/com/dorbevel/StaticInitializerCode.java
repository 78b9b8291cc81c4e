/*
 * Emits a class's static initializer: it assigns each static field whose initializer does not fold
 * to a constant, then generates any extra statement block and returns. Static final fields with a
 * constant initializer are skipped because createFieldInfo gives them a ConstantValue attribute
 * instead.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.SetFieldExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public class StaticInitializerCode extends CodeAttributeWriter {
	SourceClass owner;
	StatementBlock extraCode;

	public StaticInitializerCode(SourceClass owner, StatementBlock extraCode) {
		this.owner = owner;
		this.extraCode = extraCode;
	}

	protected void writeBody(BytecodeEmitter em) throws IOException, CompilationException {
		List fields = this.owner.getFields();

		// Each element of getFields must be a CompiledField, or the cast fails.
		for (int i = 0; i != fields.size(); ++i) {
			CompiledField current = (CompiledField) fields.get(i);
			// static fields whose initializer is not a compile-time constant are assigned here
			if (current.getInitializer() != null && (current.getSlot() & 8) != 0 && current.evaluate(false) == null) {
				this.owner.getUnit().writeCode(new SetFieldExpression(current.getInitializer().data, ((ByteString) current.getInitializer()).offset, current.getInitializer().length, null, current, current.getInitializer()), em, false);
				// The assignment can leave its value on the operand stack; one or two slots, the
				// latter for a long or double, are popped so each statement ends at depth zero,
				// and any other depth is an internal error.
				if (em.getStackDepth() == 1) {
					em.pop();
				} else if (em.getStackDepth() == 2) {
					em.pop2();
				} else if (em.getStackDepth() != 0) {
					throw new InternalError(new StringBuffer().append("Illegal stack depth: ").append(em.getStackDepth()).toString());
				}
			}
		}

		if (this.extraCode != null) {
			this.extraCode.generate(this.owner.getUnit(), em);
		}

		em.returnVoid();
	}
}
