/*
 * Generates the Java source of the home class for a stateless session bean. The generated home
 * creates one EJB object of the bean wrapper's class when it is constructed, and
 * getSingletonInstance returns that same object every time. Bean instances come from
 * createInstance and are initialized by callCreate, which runs the bean's no-argument ejbCreate.
 * Apart from inherited EJB home methods, the home interface may only declare create methods that
 * take no arguments.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatelessSessionHomeWrapper extends AbstractBeanMethod
{
  public StatelessSessionBeanWrapper beanWrapper;

  public StatelessSessionHomeWrapper(StatelessSessionBeanWrapper remoteDescription)
  {
    // The home interface is picked by the bean wrapper's local flag. This class's name is recorded
    // in the bean descriptor before any code is generated.
    super(remoteDescription, "StatelessSessionHomeWrapper",
          remoteDescription.local ? remoteDescription.beanInfo.getLocalHomeInterface() : remoteDescription.beanInfo.getHomeInterface());
    this.beanWrapper = remoteDescription;
    beanWrapper.beanInfo.setWrapper(getClassName());
  }

  public void generateClass()
    throws CompilationException
  {
    collectMethods();

    if(beanWrapper.remoteHomeWrapper != null)
      beanWrapper.remoteHomeWrapper.collectMethods();

    // The singleton field initializer passes this home to the bean wrapper's generated
    // constructor, which takes a StatelessSessionEJBHome.
    code.write("import com.dorbevel.server.ejb.*;\n"+
               "import com.dorbevel.server.*;\n"+
               "import javax.ejb.*;\n\n"+
               "public class "+className+
               " extends com.dorbevel.server.ejb."+
               (beanWrapper.local ? "Local" : "")+
               "StatelessSessionEJBHome implements "+targetClass.getName()+"\n"+
               "{\n"+
               "private "+beanWrapper.getClassName()+" singletonInstance = new "+
               beanWrapper.getClassName()+"(this);\n");

    // Members are written before the constructor, and the Java compiler does not care about member
    // order.
    appendParts();
    writeCallCreate();
    writeCreateInstance();

    code.write("public "+getClassName()+"() throws java.rmi.RemoteException\n"+
               "{\n"+
               "}\n\n"+
               "public StatelessSessionEJBObject getSingletonInstance()\n"+
               "{\n"+
               "return this.singletonInstance;\n"+
               "}\n\n");

    if(beanWrapper.remoteHomeWrapper != null)
    {
      // The generated remote home is built on the first __getRemoteHome call and then kept in a
      // field.
      code.write("\n"+
                 beanWrapper.remoteHomeWrapper.getClassName()+" __remoteHome;\n"+
                 "\n"+
                 "public EJBHome __getRemoteHome()\n"+
                 "{\n"+
                 "if(__remoteHome == null)\n"+
                 "\t__remoteHome = new "+beanWrapper.remoteHomeWrapper.getClassName()+"(this);\n"+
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
    // The base class to skip follows the bean wrapper's local flag, not the local argument, which
    // only goes to the generator.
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
      if(!method.getName().startsWith("create"))
        throw new CompilationException("Invalid session-EJBHome interface method defined in "+
                                       method.getDeclaringClass().getName()+": "+method.getName());
                                       
      // Any create method that takes parameters is rejected, so the lookup below always searches
      // for a no-argument ejbCreate method.
      if(method.getParameterTypes().length > 0)
        throw new CompilationException("Error compiling bean "+beanWrapper.beanInfo.getName()+
                                       ": Stateless session bean home create methods cannot accept arguments (must be a zero argument method), "+
                                       "the offending method is: "+method);

      Method ejbMethod;
      try
      {
        // The name is mapped by adding the prefix ejb and capitalizing the first letter, so
        // createDefault() looks for a public ejbCreateDefault(). If the method is missing, a
        // CompilationException is thrown.
        ejbMethod = beanWrapper.beanInfo.getBeanClass().getMethod("ejb"+Character.toUpperCase(method.getName().charAt(0))+method.getName().substring(1),
                                                                  method.getParameterTypes());
      }
      catch(NoSuchMethodException e)
      {
        throw new com.dorbevel.compiler.CompilationException("Method "+method+
                                                             " not found in "+beanWrapper.beanInfo.getEjbClassName());
      }

      MethodGenerator generator = (MethodGenerator) new HomeCreateMethod2(this, method, ejbMethod, local);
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

  /**
   * Both classes are loaded lazily and cached in static fields that all instances of this wrapper
   * share.
   */
  private static Class localHomeClass, homeClass;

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

  public void writeCallCreate()
  {
    // The generated callCreate casts the bean to the bean class and always invokes its plain
    // ejbCreate(). A bean of any other class fails that cast.
    code.write("public void callCreate(javax.ejb.SessionBean bean) throws Throwable\n"+
               "{\n"+
               "(("+beanWrapper.beanInfo.getEjbClassName()+")bean).ejbCreate();\n"+
               "}\n"+
               "\n");
  }
}
