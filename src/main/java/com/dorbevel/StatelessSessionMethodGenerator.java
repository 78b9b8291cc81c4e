/*
 * Generates the Java source of one wrapper method for a stateless session bean. compile writes the
 * header, declares a context variable and starts any transaction. Unless the bean allows only one
 * instance, it then fetches a pooled context from the home and takes its bean object. It writes
 * the call, ends the transaction and releases the context. The catch suffix discards a failed bean
 * instance.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatelessSessionMethodGenerator extends BeanMethodCodeGenerator
{
  protected StatelessSessionBeanWrapperSource bean;

  public void compile()
    throws CompilationException
  {
    writeHeader();

    // The context starts as null so that the release line and the catch suffix can test it even
    // when no pool fetch was written.
    this.code.write("StatelessSessionContext context = null;\n");

    writeTransactionStart(false);

    // Unless the bean shares one instance, each call borrows a pooled context and uses its bean
    // object through a local, as one wrapper serves all callers.
    if (this.bean.beanDescriptor.getMaxInstances() != 1) {
      // A local interface fetches from getLocalContextInstance and a remote one from
      // getContextInstance.
      this.code.write(new StringBuffer().append("context = ((StatelessSessionEJBHome)home).get").append(this.localInterface ? "Local" : "").append("ContextInstance();\n").toString());
      this.code.write(new StringBuffer().append(this.bean.beanDescriptor.getEjbClassName()).append(" object = (").append(this.bean.beanDescriptor.getEjbClassName()).append(")context.object;\n").toString());
    }

    writeInvocation();

    writeTransactionEnd(this.bean.beanDescriptor.getMaxInstances() == 1);

    if (this.bean.beanDescriptor.getMaxInstances() != 1) {
      this.code.write("if(context != null) ((StatelessSessionEJBHome)context.home).releaseContextInstance(context);\n");
    }

    writeEpilogue();
  }

  public boolean hasTransaction()
  {
    boolean hasTransaction = false;

    // Any transaction type other than 1 counts as having a transaction.
    if (this.bean.beanDescriptor.getTransactionType() != 1)
      hasTransaction = true;
    return hasTransaction;
  }

  public String getCatchPrefix()
  {
    return "";
  }

  public String getCatchSuffix()
  {
    // The emitted cleanup calls ejbRemove on the failing instance, logs any error from it, and in
    // all cases nulls the context's object.
    return "if(context != null)\n{\ntry\n{\ncontext.object.ejbRemove();\n}\ncatch(Throwable t)\n{\ncontext.home.log(\"Error in ejbRemove\", t);\n}\nfinally\n{\ncontext.object = null;\n}\n}\n";
  }

  public String getRollbackArgument()
  {
    if (hasTransaction()) {
      return super.getRollbackArgument();
    }
    // Without a transaction, the generated rollback argument is the literal true.
    return "true";
  }

  public StatelessSessionMethodGenerator(StatelessSessionBeanWrapperSource bean, Method m, boolean localInterface) throws CompilationException
  {
    super(bean, bean.getBeanDescriptor(), m, false, false, m.getName(), localInterface);

    this.bean = bean;
    this.forceOutput = false;
  }
}
