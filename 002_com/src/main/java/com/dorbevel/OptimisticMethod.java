/*
 * Method generator for an optimistic entity bean wrapper. It emits only a prologue and exception
 * dispatch, and reports no support for reentrancy.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class OptimisticMethod extends EjbMethodGenerator {
	public OptimisticMethod(OptimisticEntityBeanWrapper wrapper,Method method,String expectedTimestampName,boolean pessimisticMode) throws CompilationException {
		super(wrapper,wrapper.getEntityBean(),method,false,true,expectedTimestampName,pessimisticMode);
		System.out.println("Optimistic method 2: "+method);
	}

	public void generate() {
		emitPrologue();
		emitExceptionDispatch();
	}
	
	protected boolean supportsReentrancy() {
		return false;
	}
}
