/*
 * Emits a method body that passes its first local, a class name, to Class.forName and returns the
 * resulting Class. A ClassNotFoundException raised in that range is caught and rethrown as a
 * NoClassDefFoundError with the same message.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ClassForNameCode extends CodeAttributeWriter {
	public void writeBody(BytecodeEmitter em) throws IOException {
		int start = em.getCodeLength();
		em.aload(0);
		em.invokeStatic(new ByteString("java/lang/Class"), new ByteString("forName"), new ByteString("(Ljava/lang/String;)Ljava/lang/Class;"), 0);
		em.areturn();
		// a ClassNotFoundException is rethrown as NoClassDefFoundError with the same message
		em.addHandler(new ExceptionHandler(start, em.getCodeLength(), em.getCodeLength(), new ByteString("java/lang/ClassNotFoundException")));
		// The handler starts with the caught exception as the only stack item, so the tracked
		// depth is set to one before it is stored in local 1.
		em.setStackDepth(1);
		em.astore(1);
		em.newObject(new ByteString("java/lang/NoClassDefFoundError"));
		em.dup();
		em.aload(1);
		em.invokeVirtual(new ByteString("java/lang/Throwable"), new ByteString("getMessage"), new ByteString("()Ljava/lang/String;"), -1);
		em.invokeSpecial(new ByteString("java/lang/NoClassDefFoundError"), JavaResolver.constructorName, new ByteString("(Ljava/lang/String;)V"), 1);
		// Local 0 holds the name and local 1 the caught exception, so two slots are needed.
		em.setMaxLocals(2);
		em.athrow();
	}
}
