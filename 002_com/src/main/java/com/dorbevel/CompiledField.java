/*
 * Represents a field read from source, keeping its type text and initializer as byte ranges that
 * are resolved lazily. resolveType turns the type text into a CompileType on first use and caches
 * it. compileInitializer parses the initializer range into a JavaExpression through the owner's
 * unit, borrowing the shared scanner. evaluate folds a static initializer into a cached constant,
 * and createFieldInfo combines name, type and constant into the class-file FieldInfo. evaluate
 * only reads the stored initializer, so compileInitializer must run first for a constant to be
 * found.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.BooleanLiteralExpression;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.compiler.java.NewArrayExpression;
import com.dorbevel.compiler.java.StringLiteralExpression;
import com.dorbevel.util.ByteString;

import java.util.ArrayList;

public class CompiledField implements Bindable {
	private SourceClass owner;
	private CompileType type;
	private ByteString sourcePosition;
	/**
	 * Initializer source bytes from dataOffset up to dataEnd; when data is null,
	 * compileInitializer does nothing and the field has no initializer.
	 */
	private byte[] data;
	private int dataOffset;
	private int dataEnd;
	JavaExpression initializer;
	// modifier bits: 8 = static, 16 = final
	private int modifiers;
	private ByteString name;
	/**
	 * Bounds of the declared type text inside the name's backing array, read by resolveType;
	 * bracketPairs is the number of array dimensions added to that type.
	 */
	private int outerStart;
	private int outerEnd;
	private int bracketPairs;
	/**
	 * Cache filled by evaluate; it stays null while the initializer does not fold to a constant.
	 */
	public Object constantValue;

	/**
	 * Returns the declaring class, not the field's value type, which resolveType gives.
	 */
	public CompileType getType() {
		return this.owner;
	}

	public void compileInitializer(CompilerContext unit) throws CompilationException {
		if (this.data != null) {
			// Static fields get a static scope with no 'this'; instance fields declare 'this' with
			// the owner type so the initializer can refer to it.
			Scope scope = new Scope(null, this.owner, (this.modifiers & 8) != 0);
			if ((this.modifiers & 8) == 0) {
				scope.declareVariable(new FieldName(JavaResolver.thisKeyword.data, ((ByteString) JavaResolver.thisKeyword).offset, JavaResolver.thisKeyword.length, this.owner, null, 0, 0));
			}

			// the shared scanner is borrowed for the initializer and restored afterwards
			int curOffset;
			SourceScanner dummyScanner = unit.scanner;
			byte[] savedSource = dummyScanner.source;
			curOffset = dummyScanner.position;
			int savedLimit = dummyScanner.limit;

			try {
				// Points the scanner at the initializer bytes; scanUntil returns the start
				// position used both to detect a brace initializer and to begin expression
				// parsing.
				dummyScanner.resetTo(this.data, this.dataOffset, this.dataEnd - this.dataOffset, this.owner.sourceOffsets);
				long tmpPos = dummyScanner.scanUntil(true, ".");
				// A brace initializer becomes a new-array expression whose single dimension is the
				// element count, e.g. {1, 2, 3} gives an IntConstant of 3, so the field must have
				// an array type.
				if (SourceScanner.isArrayInitializer(dummyScanner.source, tmpPos)) {
					if (!(this.resolveType() instanceof ArrayType)) {
						throw new JavaCompilationException("Not an array field type, array initializer not expected", dummyScanner.rangeToString(tmpPos));
					}

					ArgumentList xValue = this.owner.getUnit().parseArgumentList(dummyScanner, scope, this.resolveType().getArrayOf(-1));
					ArrayList arraySpec = new ArrayList();
					arraySpec.add(new IntConstant(this.data, this.dataOffset, this.dataEnd - this.dataOffset, JavaResolver.intType, xValue.count));
					this.initializer = new NewArrayExpression(this.data, this.dataOffset, this.dataEnd - this.dataOffset, this.resolveType().getArrayOf(-1), arraySpec, xValue);
				} else {
					this.initializer = this.owner.getUnit().parseExpression(unit, dummyScanner, tmpPos, scope, false);
				}
			} finally {
				// Restored in finally, so a compilation error while parsing still leaves the
				// shared scanner as the caller had it.
				dummyScanner.source = savedSource;
				dummyScanner.position = curOffset;
				dummyScanner.limit = savedLimit;
			}

		}
	}

	public String toString() {
		return new StringBuffer().append("Compiling field ").append(this.asByteString()).toString();
	}

	public CompiledField(BracketedRange bracketed, SourceClass owner, ByteString sourcePosition, byte[] data, int dataOffset, int dataEnd, int mods) throws CompilationException {
		// The field name is the inner part of the bracketed range; a name containing '.' is
		// rejected only when assertions are enabled.
		this.name = new ByteString(bracketed.bytes, bracketed.innerStart, bracketed.innerEnd - bracketed.innerStart);
		if (JavaResolver.assertionsEnabled && this.name.indexOf('.') >= 0) {
			throw new AssertionError("fieldname contained '.'");
		} else {
			this.owner = owner;
			this.sourcePosition = sourcePosition;
			this.data = data;
			this.dataOffset = dataOffset;
			this.dataEnd = dataEnd;
			this.modifiers = mods;
			this.outerStart = bracketed.outerStart;
			this.outerEnd = bracketed.outerEnd;
			this.bracketPairs = bracketed.bracketPairs;
		}
	}

	public JavaExpression getInitializer() {
		return this.initializer;
	}

	/**
	 * Yields a value only for static fields that are final or when searchSuperClass is true;
	 * otherwise null. The initializer is resolved against the owner and replaces the stored one; a
	 * constant result is cached, with numbers widened to the field's type, e.g. an int literal 5
	 * on a long field becomes 5L. String and boolean literals are cached as String and Boolean;
	 * any other result leaves the cache null, so the next call resolves again.
	 */
	public Object evaluate(boolean searchSuperClass) throws CompilationException {
		if ((this.modifiers & 8) != 0 && (searchSuperClass || (this.modifiers & 16) != 0)) {
			if (this.constantValue == null && this.initializer != null) {
				this.initializer = this.initializer.resolve(this.owner);
				if (this.initializer instanceof ConstantValue) {
					this.constantValue = ((ConstantValue)this.initializer).toNumber();
					if (this.resolveType() == JavaResolver.longType && !(this.constantValue instanceof Long)) {
						this.constantValue = new Long(((Number)this.constantValue).longValue());
					} else if (this.type == JavaResolver.doubleType && !(this.constantValue instanceof Double)) {
						this.constantValue = new Double(((Number)this.constantValue).doubleValue());
					}
				} else if (this.initializer instanceof StringLiteralExpression) {
					this.constantValue = ((StringLiteralExpression)this.initializer).getValue();
				} else if (this.initializer instanceof BooleanLiteralExpression) {
					this.constantValue = ((BooleanLiteralExpression)this.initializer).getValue() ? Boolean.TRUE : Boolean.FALSE;
				}
			}

			return this.constantValue;
		} else {
			return null;
		}
	}

	public ByteString asByteString() {
		return this.name;
	}

	/**
	 * On first call the type text is resolved through JavaResolver.resolveClass and cached, with
	 * bracketPairs array dimensions added; the temporary ByteString taken from the context is
	 * released after the lookup. An unknown class throws a JavaCompilationException naming the
	 * field, the class and the type text.
	 */
	public CompileType resolveType() throws CompilationException {
		if (this.type == null) {
			CompilerContext cx = this.owner.getUnit().owner.context;
			ByteString imp = cx.newByteString(this.name.data, this.outerStart, this.outerEnd - this.outerStart);
			this.type = JavaResolver.resolveClass(this.owner, imp, true);
			cx.releaseString(imp);
			if (this.type == null) {
				throw new JavaCompilationException(new StringBuffer().append("Cannot find class for field '").append(this.name).append("' in class '").append(this.owner.getSignature()).append("': ").append(imp).toString(), this.owner.getUnit(), ((ByteString) this.sourcePosition).offset);
			}

			if (this.bracketPairs > 0) {
				this.type = this.type.getArrayOf(this.bracketPairs);
			}
		}

		return this.type;
	}

	/**
	 * Because evaluate(false) on a static field requires the final bit, only static final fields
	 * with a constant initializer get a ConstantValue attribute; other static fields are assigned
	 * by the static initializer code.
	 */
	public FieldInfo createFieldInfo() throws CompilationException {
		FieldInfo info = new FieldInfo(this.name, this.resolveType().toByteString(true), this.modifiers);
		if ((this.modifiers & 8) != 0) {
			Object constant = this.evaluate(false);
			if (constant != null) {
				info.addAttribute(new ConstantValueAttribute(JavaResolver.constantValueAttr, constant));
			}
		}

		return info;
	}

	/**
	 * Returns the raw modifier bits; accessor and static initializer code test bit 8 of this value
	 * for static.
	 */
	public int getSlot() {
		return this.modifiers;
	}
}
