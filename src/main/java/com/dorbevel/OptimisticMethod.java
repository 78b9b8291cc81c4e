package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates an optimistic entity method whose body is just the header and epilogue, without
 * reentrant calls. The constructor passes the wrapper's entity descriptor and two fixed boolean
 * flags to the base generator.
 */
public class OptimisticMethod extends BeanMethodCodeGenerator
{
  public void compile() {
    writeHeader();
    writeEpilogue();
  }

  protected boolean usesReentrantCalls() {
    return false;
  }
  
  public OptimisticMethod(OptimisticEntityWrapper wrapper,Method method,
                          String beanClassName,boolean doHandlePrimaryKeyModifications) throws CompilationException {
    super(wrapper,wrapper.entityDescriptor,method,false,true,beanClassName,doHandlePrimaryKeyModifications);
    System.out.println("Optimistic method 2: "+method);
  }
}
