/*
 * Generates the Java source of the EJB object class for a stateful session bean, for either its
 * local or its remote interface. Constructing it creates the home wrapper, which records its class
 * name in the bean descriptor. generateClass writes this class and registers it, generates the
 * home, checks the bean class modifiers, and generates the optional remote wrapper and remote home
 * last.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatefulSessionBeanWrapper extends RemoteInterfaceDescriptor
{
  public StatefulSessionHomeWrapper homeWrapper;
  public SessionDescriptor beanInfo;
  /**
   * When this is set, remoteHomeWrapper must be set too, because generateClass generates both
   * together.
   */
  public LocalEntityWrapper remoteWrapper;
  public RemoteHomeGenerator remoteHomeWrapper;

  public void writeRemoveSessionObject()
  {
    // The generated method calls ejbRemove only while a bean is attached. passivate clears that
    // field, so a passivated object skips the call.
    code.write("public void removeSessionObject() throws Throwable\n"+
               "{\n"+
               "if(this.object != null)\n"+
               "this.object.ejbRemove();\n"+
               "}\n\n");
    }

  public MethodGenerator generateMethod(Method method)
    throws CompilationException
  {
    // Passes this wrapper's own local flag. LocalEntityWrapper calls createMethodWrapper directly
    // with false to get remote-interface generators.
    return createMethodWrapper(method, local);
  }

  public MethodGenerator createMethodWrapper(Method method, boolean local)
    throws CompilationException
  {
    Class mClass = method.getDeclaringClass();

    Class knownClass;
    // Each kind of base interface is loaded once and cached in static fields that every wrapper
    // shares. Methods declared by that interface return null and get no generated code.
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
      MethodGenerator generator = (MethodGenerator) new StatefulRemoveMethod(this, method, local);
      generator.generate();
      return generator;
    }
  }

  public StatefulSessionBeanWrapper(EjbDeployer container, SessionDescriptor beanInfo, boolean local)
    throws CompilationException
  {
    super(container, "StatefulSessionBeanWrapper",
          local ? beanInfo.getLocalInterface() : beanInfo.getRemoteClass(), local);
    this.beanInfo = beanInfo;

    homeWrapper = new StatefulSessionHomeWrapper(this);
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
               "StatefulSessionEJBObject implements "+targetClass.getName()+"\n"+
               "{\n");

    code.write(beanInfo.getEjbClassName()+" object;\n\n");

    // Two constructors are generated, one with and one without id and checksum. Both take the bean
    // instance from the context's object field and cast it to the bean class.
    code.write("public "+className+"(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n"+
               "{\n"+
               "super(context, id, checksum, user);\n"+
               "this.object = ("+homeWrapper.beanWrapper.beanInfo.getEjbClassName()+")context.object;\n"+
               "}\n"+
               "\n");

    code.write("public "+className+"(StatefulSessionContext context, com.dorbevel.security.User user)\n"+
               "{\n"+
               "super(context, user);\n"+
               "this.object = ("+homeWrapper.beanWrapper.beanInfo.getEjbClassName()+")context.object;\n"+
               "}\n"+
               "\n");

    // The generated class creates the remote wrapper lazily, on the first __getRemoteObject call,
    // and reuses it after that.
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

    code.write("public void setObject(javax.ejb.SessionBean object)\n"+
               "{\n"+
               "this.object = ("+beanInfo.getEjbClassName()+")object;\n"+
               "}\n"+
               "\n");


    appendParts();

    writeRemoveSessionObject();
    writePassivate();

    code.write("}\n");

    container.addClassFile(this);
    homeWrapper.generateClass();

    // These checks run after this class and its home are already registered. A failure here stops
    // only the remote wrapper and the remote home from being generated.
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

  /**
   * A missing javax.ejb class surfaces as NoClassDefFoundError, not as a CompilationException.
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

  public void writePassivate()
  {
    // The generated passivate clears the object field before it calls ejbPassivate, then marks the
    // wrapper invalidated and returns the detached bean.
    code.write("public SessionBean passivate() throws Exception\n"+
               "{\n"+
               beanInfo.getEjbClassName()+" object = this.object;\n"+
               "this.object = null;\n"+
               "object.ejbPassivate();\n"+
               "invalidated = true;\n"+
               "return object;\n"+
               "}\n"+
               "\n");
   }

  public EjbDescriptor getBeanInfo(){return beanInfo;}
}
