/*
 * Generates the wrapper method code for a stateful session bean method by running the base
 * generator's steps in a fixed order. It adds an invalidation guard: the generated code checks an
 * invalidated flag before the call, and its catch handling sets that flag and clears
 * context.object.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates bean method code that throws a passivisation exception once the
 * instance has been invalidated.
 * 
 */
public class InvalidatableMethodGenerator
  extends BeanMethodCodeGenerator
{
  /**
   * Keeps the owner with its stateful-wrapper type, because hasTransaction reads its
   * beanDescriptor field.
   */
  protected StatefulSessionBeanWrapperSource owner2;

  /** @inheritDoc */
  public void compile()
    throws CompilationException
  {
    writeHeader();

    writeTransactionStart
      (
        true
      );

    writeInvocation();

    writeTransactionEnd
      (
        true
      );
    
    writeEpilogue();
  }

  /** @inheritDoc */
  public void writeBeforeCall()
  {
    // Emits a guard line that, once invalidated is set, calls throwPassivisationException(), or
    // throwLocalPassivisationException() for local interfaces.
    code.append(new StringBuffer("if(invalidated) throw")
      .append(localInterface ? "Local" : "").append("PassivisationException();\n\n")
      .toString());
  }

  /** @inheritDoc */
  public boolean hasTransaction()
  {
    // Every transaction type other than 1 counts as transactional.
    return owner2.beanDescriptor.getTransactionType() != 1;
  }

  /** @inheritDoc */
  public String getCatchPrefix()
  {
    return "";
  }

  /** @inheritDoc */
  public String getCatchSuffix()
  {
    // Placed in the generated catch block, so after any caught failure each later call on this
    // instance hits the guard from writeBeforeCall.
    return "invalidated = true;\ncontext.object = null;\n";
  }

  /** @inheritDoc */
  public String getRollbackArgument()
  {
    if (hasTransaction())
    {
      return super.getRollbackArgument();
    }

    // Without a transaction, the generated rollback argument is the literal true.
    return "true";
  }

  public InvalidatableMethodGenerator
    (
      StatefulSessionBeanWrapperSource owner,
      Method method,
      boolean local
    ) throws CompilationException
  {
    super
      (
        owner,
        owner.getBeanDescriptor(),
        method,
        false,
        false,
        method.getName(),
        local
      );
    
    this.owner2 = owner;

    this.forceOutput = false;
  }
}
