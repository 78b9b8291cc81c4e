/*
 * Generates the Java source of the EJB object class for a stateless session bean, for either its
 * local or its remote interface. Constructing it creates the home wrapper, which records its class
 * name in the bean descriptor. generateClass writes this class and registers it, generates the
 * home, checks the bean class modifiers, and generates the optional remote wrapper and remote home
 * last.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatelessSessionBeanWrapper extends RemoteInterfaceDescriptor
{
  public StatelessSessionHomeWrapper homeWrapper;
  public SessionDescriptor beanInfo;
  /**
   * If this is set, remoteHomeWrapper must be set as well, because generateClass generates both
   * whenever remoteWrapper is non-null.
   */
  public LocalEntityGenerator remoteWrapper;

  public LocalHomeGenerator remoteHomeWrapper;

  public MethodGenerator generateMethod(Method method)
    throws CompilationException
  {
    // Passes this wrapper's own local flag. Callers can also call createMethodWrapper directly
    // with a different flag.
    return createMethodWrapper(method, local);
  }

  public MethodGenerator createMethodWrapper(Method method, boolean local)
    throws CompilationException
  {
    Class mClass = method.getDeclaringClass();

    Class knownClass;
    // Each kind of base interface is loaded once into static caches that all instances share.
    // Methods declared by that interface yield null and get no code.
    if(local)
    {
      if(localObjectClass != null)
        knownClass = localObjectClass;
      else
        localObjectClass = knownClass = loadClass("javax.ejb.EJBLocalObject");
    }
    else
    {
      if(remoteObjectClass != null)
        knownClass = remoteObjectClass;
      else
        remoteObjectClass = knownClass = loadClass("javax.ejb.EJBObject");
    }

    if(mClass == knownClass)
      return null;
    else
    {
      MethodGenerator generator = (MethodGenerator) new StatelessSessionMethod(this, method, local);
      generator.generate();
      return generator;
    }
  }

  public StatelessSessionBeanWrapper(EjbDeployer container, SessionDescriptor beanInfo, boolean local)
    throws CompilationException
  {
    super(container, "StatelessSessionBeanWrapper",
          local ? beanInfo.getLocalInterface() : beanInfo.getRemoteClass(), local);

    this.beanInfo = beanInfo;

    homeWrapper = new StatelessSessionHomeWrapper(this);
  }

  public void generateClass()
    throws CompilationException
  {
    // Methods are collected for this class and for the remote wrapper before any source is
    // written.
    collectMethods();
    if(remoteWrapper != null)
      remoteWrapper.collectMethods();

    code.write("import javax.ejb.*;\n"+
               "import java.rmi.NoSuchObjectException;\n"+
               "import com.dorbevel.server.ejb.*;\n"+
               "import com.dorbevel.server.*;\n"+
               "import javax.transaction.*;\n\n");

    code.write("public class "+className+
               " extends com.dorbevel.server.ejb."+
               (local ? "Local" : "")+
               "StatelessSessionEJBObject implements "+targetClass.getName()+"\n"+
               "{\n");

    code.write(beanInfo.getEjbClassName()+" object;\n\n");

    // The generated class has only a constructor that takes its home. Unlike the stateful wrapper,
    // it gets no setObject, passivate or removeSessionObject.
    code.write("public "+className+"(StatelessSessionEJBHome home)\n"+
               "{\n"+
               "super(home);\n"+
               "}\n"+
               "\n");

    // The remote wrapper is built lazily on the first __getRemoteObject call and then reused.
    if(remoteWrapper != null)
      code.write(remoteWrapper.getClassName()+" __remoteWrapper;\n"+
               "\n"+
               "public javax.ejb.EJBObject __getRemoteObject()\n"+
               "{\n"+
               "if(this.__remoteWrapper == null)\n"+
               "\tthis.__remoteWrapper = new "+remoteWrapper.getClassName()+"(this);\n"+
               "\n"+
               "return __remoteWrapper;\n"+
               "}\n"+
               "\n");


    appendParts();

    code.write("}\n");

    container.addClassFile(this);
    homeWrapper.generateClass();

    // The modifier checks run after this class and its home have been registered. A failure here
    // prevents only the remote wrapper and the remote home from being generated.
    if(Modifier.isAbstract(beanInfo.getBeanClass().getModifiers()))
    {
      throw new CompilationException("Bean class "+beanInfo.getEjbClassName()+
                                     " must not be declared abstract");
    }

    if(Modifier.isFinal(beanInfo.getBeanClass().getModifiers()))
    {
      throw new CompilationException("Bean class "+beanInfo.getEjbClassName()+
                                     " must not be declared final");
    }

    if(!Modifier.isPublic(beanInfo.getBeanClass().getModifiers()))
    {
      throw new CompilationException("Bean class "+beanInfo.getEjbClassName()+
                                     " must be declared public");
    }

    if(remoteWrapper != null)
    {
      remoteWrapper.generateClass();
      remoteHomeWrapper.generateClass();
    }
  }

  static private Class localObjectClass, remoteObjectClass;

  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // A missing javax.ejb class surfaces as NoClassDefFoundError rather than as a
      // CompilationException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public EjbDescriptor getBeanInfo(){return beanInfo;}
}
