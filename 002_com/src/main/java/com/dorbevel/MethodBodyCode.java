/*
 * Emits a method's compiled code: it sets max locals from the method, has the method's scope
 * generate its statements, then runs JsrInliner over exactly the bytes just produced.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class MethodBodyCode extends CodeAttributeWriter {
	MethodCompiler method;

	public MethodBodyCode(MethodCompiler method) {
		this.method = method;
	}

	protected void writeBody(BytecodeEmitter em) throws IOException, CompilationException {
		try {
			em.setMaxLocals(JavaResolver.maxLocalsOf(method));
			int bodyStart = em.getCodeStart();
			// The start is an absolute index into the emitter's byte array, matching the array
			// that getBytes hands to inlineSubroutines.
			int uninlinedStart = em.getCodeLength() + bodyStart;
			method.getDeclaringClass().getUnit().codeOffset = 0;
			method.getScope().generate(method.getDeclaringClass().getUnit(), em);
			int uninlinedLength = em.getCodeLength() + bodyStart - uninlinedStart;
			JsrInliner.inlineSubroutines(em.getBytes(), uninlinedStart, uninlinedLength);
		} catch (InternalError e) {
			System.err.println(new StringBuffer().append("Internal error while compiling ").append(method.getType().getSignature()).append(".").append(method.getSignature()).append("(").append(JavaResolver.describeArguments(new ArgumentList(method.getParameterTypes()))).append(")").toString());
			throw e;
		}
	}
}
