/*
 * Checks and generates a create method for a stateless session home. The constructor raises
 * CompilationException if the method does not declare CreateException, if a remote method does not
 * declare RemoteException, or if the return type is not the bean's local or remote interface.
 * generate then emits source that returns the home's single shared instance, wrapped in the usual
 * prologue, transaction, finally and exception-dispatch code.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class HomeCreateMethod2
  extends EjbMethodGenerator
{
  StatelessSessionHomeWrapper owner3;

  public HomeCreateMethod2(StatelessSessionHomeWrapper owner3,
			   Method method,
			   Method implMethod,
			   boolean local)
    throws CompilationException
  {
    super(owner3,
	  owner3.beanWrapper.beanDescriptor,
	  method,
	  true,
	  false,
	  null,
	  local);

    this.owner3=owner3;
    this.implMethod=implMethod;

    exceptionTypes=method.getExceptionTypes();

    /**
     * Check the required Exceptions
     */
    boolean foundRemoteException=false;
    boolean foundCreateException=false;

    // A declared type counts when it is the exception itself or a supertype of it, so a method
    // declaring throws Exception satisfies both checks.
    for(int j=0;j<exceptionTypes.length;j++)
    {
      // Both exception classes are loaded on first use and cached in static fields.
      if(exceptionTypes[j].isAssignableFrom(
        (remoteExceptionClass!=null)?remoteExceptionClass
                                    :(remoteExceptionClass = loadClass("java.rmi.RemoteException"))))
      {
        foundRemoteException=true;
      }

      if(exceptionTypes[j].isAssignableFrom(
        (createExceptionClass!=null)?createExceptionClass
                                    :(createExceptionClass = loadClass("javax.ejb.CreateException"))))
      {
        foundCreateException=true;
      }
    }

    if(!foundRemoteException && !local)
      throw new CompilationException("Method "+method+" in class "+
                                     method.getDeclaringClass().getName()+
                                     " must throw java.rmi.RemoteException");

    if(!foundCreateException)
      throw new CompilationException("Method "+method+" in class "+
                                     method.getDeclaringClass().getName()+
                                     " must throw javax.ejb.CreateException");

    Class returnType=method.getReturnType();

    // This is an exact class comparison, so a subtype of the expected interface is rejected.
    if(returnType != (local
		      ?owner3.beanWrapper.beanDescriptor.getLocalInterface()
		      :owner3.beanWrapper.beanDescriptor.getRemoteClass()))
      throw new CompilationException("Method "+method+" doesnt return a "+
				     (local
				      ?owner3.beanWrapper.beanDescriptor.getLocalName()
				      :owner3.beanWrapper.beanDescriptor.getRemoteName()));
  }

  public void generate()
    throws CompilationException
  {
    emitPrologue();
    emitTransaction(true);

    // The generated body returns this.singletonInstance rather than creating a new bean.
    buffer.append("response = this.singletonInstance;\n");

    emitFinally(true);

    emitExceptionDispatch();
  }

  public String getReturnTypeName()
  {
    return owner3.beanWrapper.getName3();
  }

  private static Class remoteExceptionClass;
  private static Class createExceptionClass;
  /**
   * A missing class becomes NoClassDefFoundError, an Error, so the caller needs no checked
   * handler.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void emitReturn()
  {
    // Only a remote method on a wrapper marked local casts the response's remote object. Every
    // other combination uses the inherited return.
    if(local || (!owner3.beanWrapper.local))
      super.emitReturn();
    else
      buffer.append("return ("+owner3.beanWrapper.beanDescriptor.getRemoteName()+")response.__getRemoteObject();\n");

  }
}
