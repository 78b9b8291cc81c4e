/*
 * Generates the Java source of the home class for a stateful session bean, matching the bean
 * wrapper's local or remote home interface. The generated home builds bean instances with
 * createInstance and EJB objects of the bean wrapper's class with getWrapperInstance. Each create
 * method of the home interface is paired with the bean's ejbCreate method of the same signature.
 * The remote home, when there is one, is created lazily.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatefulSessionHomeWrapper extends AbstractBeanMethod
{
  public StatefulSessionBeanWrapper beanWrapper;

  public StatefulSessionHomeWrapper(StatefulSessionBeanWrapper remoteDescription)
  {
    // The home interface is chosen by the bean wrapper's local flag. The constructor also records
    // this home's class name in the bean descriptor.
    super(remoteDescription, "StatefulSessionHomeWrapper",
          remoteDescription.local ? remoteDescription.beanInfo.getLocalHomeInterface() : remoteDescription.beanInfo.getHomeInterface());
    this.beanWrapper = remoteDescription;
    ((SessionDescriptor)beanWrapper.beanInfo).setWrapper(getClassName());
  }

  public void generateClass()
    throws CompilationException
  {
    // Methods are collected for this home and for the remote home before any source is written.
    collectMethods();

    if(beanWrapper.remoteHomeWrapper != null)
      beanWrapper.remoteHomeWrapper.collectMethods();

    code.write("import com.dorbevel.server.ejb.*;\n"+
               "import com.dorbevel.server.*;\n"+
               "import javax.ejb.*;\n\n"+
               "public class "+className+
               " extends com.dorbevel.server.ejb."+
               (beanWrapper.local ? "Local" : "")+
               "StatefulSessionEJBHome implements "+targetClass.getName()+"\n"+
               "{\n");

    code.write("public "+getClassName()+"() throws java.rmi.RemoteException\n"+
               "{\n"+
               "}\n\n");

    appendParts();

    // getWrapperInstance builds the bean wrapper's generated class from context, id, checksum and
    // user. This matches one of the two constructors that StatefulSessionBeanWrapper writes.
    writeGetWrapperInstance();
    writeCreateInstance();

    if(beanWrapper.remoteHomeWrapper != null)
    {
      // The generated remote home is created on the first __getRemoteHome call and then kept in a
      // field.
      code.write("\n"+
                 beanWrapper.remoteHomeWrapper.getClassName()+" __remoteHome;\n"+
                 "\n"+
                 "public EJBHome __getRemoteHome()\n"+
                 "{\n"+
                 "if(__remoteHome == null)\n"+
                 "\t__remoteHome = new "+beanWrapper.remoteHomeWrapper.getClassName()+
                 "(this);\n"+
                 "\n"+
                 "return __remoteHome;\n"+
                 "}\n"+
                 "\n");
    }

    code.write("}\n");

    beanWrapper.container.addClassFile(this);
  }

  public MethodGenerator generateMethod(Method method) throws CompilationException
  {
    return createMethodWrapper(method, beanWrapper.local);
  }

  public MethodGenerator createMethodWrapper(Method method, boolean local) throws CompilationException
  {
    Class mClass = method.getDeclaringClass();

    Class knownClass;
    // The base class to skip follows the bean wrapper's local flag. The local argument is only
    // passed on to the generator.
    if(beanWrapper.local)
    {
      if(localHomeClass != null)
        knownClass = localHomeClass;
      else
        localHomeClass = knownClass = classForName("javax.ejb.EJBLocalHome");
    }
    else
    {
      if(homeClass != null)
        knownClass = homeClass;
      else
        homeClass = knownClass = classForName("javax.ejb.EJBHome");
    }

    if(mClass == knownClass)
      return null;
    else
    {
      // Apart from methods inherited from EJBHome or EJBLocalHome, only methods whose names begin
      // with create are allowed.
      if(!method.getName().startsWith("create"))
        throw new CompilationException("Invalid session-EJBHome interface method defined in "+
                                       method.getDeclaringClass().getName()+": "+method.getName());

      Method ejbMethod;
      try
      {
        // The bean method is found by public name and exact parameter types. For example,
        // create(String) maps to ejbCreate(String) and createWithName(int) maps to
        // ejbCreateWithName(int). If the method is missing, a CompilationException is thrown.
        ejbMethod = beanWrapper.beanInfo.getBeanClass().getMethod("ejb"+Character.toUpperCase(method.getName().charAt(0))+method.getName().substring(1),
                                                                  method.getParameterTypes());
      }
      catch(NoSuchMethodException e)
      {
        throw new com.dorbevel.compiler.CompilationException("Method "+method+
                                                             " not found in "+beanWrapper.beanInfo.getEjbClassName());
      }

      MethodGenerator generator = (MethodGenerator) new StatefulCreateMethodGenerator(this, method, ejbMethod, local);
      generator.generate();
      return generator;
    }
  }

  public void writeCreateInstance()
  {
    code.write("public SessionBean createInstance()\n"+
               "{\n"+
               "return new "+beanWrapper.beanInfo.getEjbClassName()+"();\n"+
               "}\n"+
               "\n");
  }

  private static Class classForName(String name)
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

  public void writeGetWrapperInstance()
  {
    code.write("public StatefulSessionEJBObject getWrapperInstance(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n"+
               "{\n"+
               "return new "+beanWrapper.getClassName()+"(context, id, checksum, user);\n"+
               "}\n"+
               "\n");
  }

  private static Class localHomeClass, homeClass;
}
