/*
 * Generates the source of a stateful session bean's remove method by emitting the prologue,
 * transaction handling, the call, the finally block and exception dispatch, in that order. When
 * the instance is already invalidated, the generated code calls throwPassivisationException(), or
 * its Local variant for local interfaces. The catch suffix marks the instance invalidated and
 * clears context.object.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatefulRemoveMethod
  extends EjbMethodGenerator
{
  protected StatefulSessionBeanWrapper owner4;

  public String getCatchSuffix()
  {
    return "invalidated = true;\n"+
            "context.object = null;\n";
  }

  public String getTransactionCondition()
  {
    // Without transaction handling, the condition text is the literal true.
    if (hasTransactionHandling())
      return super.getTransactionCondition();
    else
      return "true";
  }

  public StatefulRemoveMethod(StatefulSessionBeanWrapper owner4,
                              Method method,boolean local)
    throws CompilationException
  {
    super(
            owner4,
            owner4.getBeanInfo(),
            method,
            false,
            false,
            method.getName(),
            local
    );

    this.owner4  = owner4;
    this.enabled = false;
  }

  public void generate()
    throws CompilationException
  {
    emitPrologue();
    emitTransaction(true);
    emitInvocation();
    emitFinally(true);
    emitExceptionDispatch();
  }

  public void emitPreInvoke()
  {
    buffer.append("if(invalidated) throw"+((local)?"Local":"")+
      "PassivisationException();\n"+
      "\n");
  }

  public boolean hasTransactionHandling()
  {
    // Transaction type 1 turns transaction handling off, and any other value keeps it on.
    if (owner4.beanInfo.getTransactionType() == 1)
      return false;

    return true;
  }

  public String getThrowPrefix()
  {
    return "";
  }
}
