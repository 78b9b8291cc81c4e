/*
 * Emits the body of a synthetic accessor for a field. With store set it writes its parameter into
 * the field and returns void; otherwise it reads the field and returns it with the return
 * instruction for its type. Bit 8 of getSlot selects static access with no receiver, while
 * instance access first loads local 0 as the target object.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.GetFieldExpression;
import com.dorbevel.compiler.java.ReturnStatement;

import java.io.IOException;

public class FieldAccessCode extends CodeAttributeWriter {
	SourceClass owner;
	Bindable field;
	boolean store;

	public FieldAccessCode(SourceClass owner, Bindable field, boolean store) {
		this.owner = owner;
		this.field = field;
		this.store = store;
	}

	protected void writeBody(BytecodeEmitter em) throws IOException, CompilationException {
		// long and double values take two local slots
		boolean isWide = this.field.resolveType() == JavaResolver.longType || this.field.resolveType() == JavaResolver.doubleType;
		if (this.store) {
			// In a static setter the value sits in local 0; in an instance setter local 0 is the
			// object and the value starts at local 1, so a long needs locals 0 to 2 and max locals
			// of 3.
			if ((this.field.getSlot() & 8) != 0) {
				GetFieldExpression.loadLocal(em, this.field.resolveType(), 0);
				em.putStatic(this.field.getType().toByteString(false), this.field.asByteString(), this.field.resolveType().toByteString(true), isWide);
				em.ensureMaxLocals(isWide ? 2 : 1);
			} else {
				em.aload(0);
				GetFieldExpression.loadLocal(em, this.field.resolveType(), 1);
				em.putField(this.field.getType().toByteString(false), this.field.asByteString(), this.field.resolveType().toByteString(true), this.field.resolveType() == JavaResolver.longType || this.field.resolveType() == JavaResolver.doubleType);
				em.ensureMaxLocals(isWide ? 3 : 2);
			}

			em.returnVoid();
		} else {
			if ((this.field.getSlot() & 8) != 0) {
				em.getStatic(this.field.getType().toByteString(false), this.field.asByteString(), this.field.resolveType().toByteString(true), this.field.resolveType() == JavaResolver.longType || this.field.resolveType() == JavaResolver.doubleType);
				ReturnStatement.emitReturn(em, this.field.resolveType());
			} else {
				// Local 0 is the object whose field is read and returned.
				em.aload(0);
				em.getField(this.field.getType().toByteString(false), this.field.asByteString(), this.field.resolveType().toByteString(true), this.field.resolveType() == JavaResolver.longType || this.field.resolveType() == JavaResolver.doubleType);
				ReturnStatement.emitReturn(em, this.field.resolveType());
				em.ensureMaxLocals(isWide ? 2 : 1);
			}

		}
	}
}
