/*
 * Generates the code for a stateless session home method whose body stores this.singletonInstance
 * in response between transaction start and end code. The constructor validates the home method
 * before any code is written: it must declare RemoteException (unless local) and CreateException,
 * or a supertype of each, and must return the bean's remote or local component interface.
 * writeReturn casts through __getRemoteObject when a remote object wrapper is configured and the
 * call is remote.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class RemoteMethodCompiler extends BeanMethodCodeGenerator
{
  StatelessSessionHomeGenerator beanCompiler;
  static Class remoteExceptionArrayClass;
  /**
   * Exception classes cached on first use by the constructor and shared by all instances.
   */
  static Class createExceptionArrayClass;

  public void compile()
    throws CompilationException
  {
    writeHeader();
    writeTransactionStart(true);

    this.code.append6("response = this.singletonInstance;\n");

    writeTransactionEnd(true);

    writeEpilogue();
  }

  public String getReturnTypeName()
  {
    // The return type name comes from the generator's spec class name rather than from the
    // reflected method.
    return this.beanCompiler.spec.getClassName();
  }

  protected void writeReturn()
  {
    // Remote calls with a wrapper return the wrapper's remote object cast to the remote interface;
    // otherwise the inherited return is written.
    if ((!this.localInterface) && (this.beanCompiler.spec.remoteObjectWrapper != null))
    {
      this.code.append6(new StringBuffer().append("return (").append(this.beanCompiler.spec.beanDescriptor.getRemoteName()).append(")response.__getRemoteObject();\n").toString());
    }
    else
    {
      super.writeReturn();
    }
  }

  /**
   * Loads the named class; with keepArray false an array name yields its element class, e.g.
   * [Ljava.rmi.RemoteException; gives RemoteException. A missing class becomes
   * NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean keepArray)
  {
    try {
      Class loaded = Class.forName(name);

      if (!keepArray) {
        loaded = loaded.getComponentType();
      }
      return loaded;
    }
    catch (ClassNotFoundException e)
    {
      String message = e.getMessage();

      throw new NoClassDefFoundError(message);
    }
  }

  public RemoteMethodCompiler(StatelessSessionHomeGenerator generator, Method method, Method implMethod, boolean local)
    throws CompilationException
  {
    super(generator, generator.spec.beanDescriptor, method, true, false, null, local);

    this.beanCompiler = generator;

    this.implMethod = implMethod;
    this.exceptionTypes = method.getExceptionTypes();

    // i and j are flags set to 1 once a declared exception covers RemoteException or
    // CreateException respectively.
    int i = 0;
    int j = 0;
    // the exception classes are resolved lazily and cached in the static fields
    for (int k = 0; k < this.exceptionTypes.length; k++) {
      // Declaring RemoteException itself or a supertype such as Exception satisfies the check.
      if (this.exceptionTypes[k].isAssignableFrom(remoteExceptionArrayClass == null ? (remoteExceptionArrayClass = loadClass("[Ljava.rmi.RemoteException;", false)) : remoteExceptionArrayClass))
      {
        i = 1;
      }
      if (this.exceptionTypes[k].isAssignableFrom(createExceptionArrayClass == null ? (createExceptionArrayClass = loadClass("[Ljavax.ejb.CreateException;", false)) : createExceptionArrayClass))
      {
        j = 1;
      }
    }
    // Local interfaces need not declare RemoteException, but CreateException is required either
    // way.
    if ((i == 0) && (!local)) {
      throw new CompilationException(new StringBuffer().append("Method ").append(method).append(" in class ").append(method.getDeclaringClass().getName()).append(" must throw java.rmi.RemoteException").toString());
    }

    if (j == 0) {
      throw new CompilationException(new StringBuffer().append("Method ").append(method).append(" in class ").append(method.getDeclaringClass().getName()).append(" must throw javax.ejb.CreateException").toString());
    }

    // The return type must be exactly the component interface class, not a subtype.
    if (method.getReturnType() != (local ? generator.spec.beanDescriptor.getLocalRemote() : generator.spec.beanDescriptor.getRemote()))
    {
      throw new CompilationException(new StringBuffer().append("Method ").append(method).append(" doesnt return a ").append(local ? generator.spec.beanDescriptor.getLocalRemoteName() : generator.spec.beanDescriptor.getRemoteName()).toString());
    }
  }
}
