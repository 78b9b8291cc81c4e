/*
 * Checks a stateful session bean's home create method and generates Java source for it into
 * buffer. The constructor throws CompilationException when the method lacks a required exception
 * or does not return the matching component interface. generate emits the prologue, creates a
 * session context and bean instance, and calls the bean method with the forwarded arguments. It
 * registers the new instance on success and records any failure in methodException before the
 * inherited finally and exception-dispatch code.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatefulCreateMethodGenerator extends EjbMethodGenerator
{
  public StatefulCreateMethodGenerator(StatefulSessionHomeWrapper homeWrapper, Method method, Method implMethod, boolean isLocal) throws CompilationException
  {
    super(homeWrapper, homeWrapper.beanWrapper.beanDescriptor, method, true, false, null, isLocal);
    this.beanDescriptor2 = homeWrapper;
    this.implMethod = implMethod;
    this.exceptionTypes = method.getExceptionTypes();
    boolean throwsRemote = false, throwsCreate = false;
    for (int i = 0; i < this.exceptionTypes.length; i++)
    {
      // isAssignableFrom tests whether the declared type is RemoteException or a supertype of it,
      // so declaring throws Exception satisfies both this check and the CreateException check.
      if (this.exceptionTypes[i].isAssignableFrom(remoteExceptionClass != null ? remoteExceptionClass : (remoteExceptionClass = loadClass("java.rmi.RemoteException"))))
      {
        throwsRemote = true;
      }
      if (this.exceptionTypes[i].isAssignableFrom(createExceptionClass != null ? createExceptionClass : (createExceptionClass = loadClass("javax.ejb.CreateException"))))
      {
        throwsCreate = true;
      }
    }
    // Local create methods may omit RemoteException, but CreateException is required for local and
    // remote methods alike.
    if (!throwsRemote && !isLocal)
    {
      throw new CompilationException(new StringBuffer().append("Method ")
        .append(method)
        .append(" in class ")
        .append(method.getDeclaringClass().getName())
        .append(" must throw java.rmi.RemoteException")
        .toString());
    }
    if (!throwsCreate)
    {
      throw new CompilationException(new StringBuffer().append("Method ")
        .append(method)
        .append(" in class ")
        .append(method.getDeclaringClass().getName())
        .append(" must throw javax.ejb.CreateException")
        .toString());
    }
    // The return type must be exactly the local or remote component interface; a subclass is rejected.
    if (!method.getReturnType().getName().equals(isLocal ? homeWrapper.beanWrapper.beanDescriptor.getLocalInterfaceName() : homeWrapper.beanWrapper.beanDescriptor.getRemoteInterfaceName()))
    {
      throw new CompilationException(new StringBuffer().append("Method ")
        .append(method)
        .append(" doesnt return a ")
        .append(isLocal ? homeWrapper.beanWrapper.beanDescriptor.getLocalInterfaceName() : homeWrapper.beanWrapper.beanDescriptor.getRemoteInterfaceName())
        .toString());
    }
  }
  
  public void generate() throws CompilationException
  {
    emitPrologue();
    emitInvocation(true);
    buffer.append("StatefulSessionContext context = new ");
    // A bean with a local home class gets a LocalStatefulSessionContext in the generated code, and
    // any other bean gets a StatefulSessionContext.
    if (beanDescriptor2.beanWrapper.beanDescriptor.getLocalHomeClass() != null) buffer.append("Local");
    buffer.append(new StringBuffer().append("StatefulSessionContext();\n").append("context.home = this;\n").append("context.object = new ").append(beanDescriptor2.beanWrapper.beanDescriptor.getImplClassName()).append("();\n").toString());
    // Only local methods wrap setObjectContext so that a failure becomes javax.ejb.EJBException.
    if (local) buffer.append("try\n{\n");
    buffer.append("context.setObjectContext(thread);\n");
    if (local) buffer.append(new StringBuffer().append("}\n").append("catch(Exception e)\n").append("{\n").append("throw new javax.ejb.EJBException(\"Error in setSessionContext(...)\", e);\n").append("}\n").toString());
    buffer.append(new StringBuffer().append("response = new ").append(beanDescriptor2.beanWrapper.getResponseClassName()).append("(context, thread.getUser());\n").toString());
    buffer.append(new StringBuffer().append("try\n{\n").append("((").append(beanDescriptor.getImplClassName()).append(")context.object).").append(implMethod.getName()).append("(").toString());
    // Arguments are named by position, so two parameters produce "argument0, argument1".
    for (int i = 0; i < parameterTypes.length; i++)
    {
      if (i > 0) buffer.append(", ");
      buffer.append("argument");
      buffer.append(i);
    }
    buffer.append(");\n");
    // Emitted after the bean call inside the try, so an instance whose create method throws is not
    // registered.
    buffer.append("response.addToInstances();\n");
    // CreateException passes through without rollback or logging; any other Throwable is marked
    // via rollbackOnlyCode and logged. Both kinds are stored in methodException.
    buffer.append(new StringBuffer().append("}\n").append("catch(Throwable t)\n").append("{\n").append("if(!(t instanceof javax.ejb.CreateException))\n").append("{\n").append(EjbMethodGenerator.rollbackOnlyCode("\"Error while creating session: \" + t", "t")).append("log(t);\n").append("}\n").append("\n").append("methodException = t;\n").append("}\n").append("\n").toString());
    emitFinally(true);
    emitExceptionDispatch();
  }
  
  /**
   * The generated method returns the response class, not the component interface.
   */
  public String getReturnTypeName()
  {
    return beanDescriptor2.beanWrapper.getResponseClassName();
  }
  
  StatefulSessionHomeWrapper beanDescriptor2;
  private static Class remoteExceptionClass;
  private static Class createExceptionClass;
  
  /**
   * Turns a missing class into NoClassDefFoundError; the constructor caches the results in the two
   * static fields.
   */
  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * When this method is remote but the bean wrapper is local, the generated code returns
   * response.__getRemoteObject() cast to the remote interface; every other case uses the inherited
   * statement.
   */
  protected void writeReturnStatement()
  {
    if (!(local) && (beanDescriptor2.beanWrapper.local))
    {
      buffer.append(new StringBuffer().append("return (")
        .append(beanDescriptor2.beanWrapper.beanDescriptor.getRemoteInterfaceName())
        .append(")response.__getRemoteObject();\n")
        .toString());
    }
    else super.writeReturnStatement();
  }
}
