/*
 * Generates Java source for a stateful session bean's home class. The class extends
 * LocalStatefulSessionEJBHome or StatefulSessionEJBHome and implements the local home or home
 * interface. It is built and compiled by a StatefulSessionBeanWrapperSource, whose local flag,
 * descriptor, class name, container and remote home wrapper it reads. Each home method must be a
 * create method matching an ejb-prefixed bean method, and the generated class also gets
 * getWrapperInstance, createInstance and, with a remote home wrapper, a lazily built
 * __getRemoteHome.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatefulSessionHomeWrapperSource extends AbstractServerBinding {
  /**
   *  wrapper of wrapped bean
   */

  public StatefulSessionBeanWrapperSource beanWrapper;


  public void compile() throws CompilationException {
    collectMethods();

    // Methods are collected here and for the remote home wrapper before any source is written.
    if (beanWrapper.remoteHomeWrapper != null) {
      beanWrapper.remoteHomeWrapper.collectMethods();
    }

    buffer.append("import com.dorbevel.server.ejb.*;\n" +
        "import com.dorbevel.server.*;\n" +
        "import javax.ejb.*;\n\n");
    buffer.append("public class " + uniqueName + " extends com.dorbevel.server.ejb." + (beanWrapper.local ? "Local" : "") +
        "StatefulSessionEJBHome implements " + targetClass.getName() + "\n{\n");

    buffer.append("public " + getClassName() + "() throws java.rmi.RemoteException\n" +
        "{\n" +
        "}\n\n");

    appendEntries();
    writeGetWrapperInstance();
    writeCreateInstance();

    if (beanWrapper.remoteHomeWrapper != null) {
      buffer.append("\n" + beanWrapper.remoteHomeWrapper.getClassName() + " __remoteHome;\n\n" +
          "public EJBHome __getRemoteHome()\n" +
          "{\n" +
          "if(__remoteHome == null)\n" +
          "\t__remoteHome = new " + beanWrapper.remoteHomeWrapper.getClassName() + "(this);\n\n" +
          "return __remoteHome;\n}\n\n");
    }

    buffer.append("}\n");
    // Registered with the bean wrapper's container once the closing brace has been written.
    beanWrapper.container.addClassFile(this);
  }

  static Class localHomeArrayClass;
  static Class homeArrayClass;

  public MethodGenerator wrapMethod(Method method) throws CompilationException {
    return createMethodWrapper(method, beanWrapper.local);
  }

  public MethodGenerator createMethodWrapper(Method method, boolean local) throws CompilationException {
    Class methodClass = method.getDeclaringClass();

    // This local hides the static field of the same name, so the static is reached through the
    // class name below.
    Class homeArrayClass;
    // The interface choice follows beanWrapper.local; the local parameter only reaches the create
    // generator.
    if (beanWrapper.local) {
      if ((homeArrayClass = localHomeArrayClass) == null)
        localHomeArrayClass = homeArrayClass = loadArrayClass("[Ljavax.ejb.EJBLocalHome;", false);
    }
    else {
      if ((homeArrayClass = StatefulSessionHomeWrapperSource.homeArrayClass) == null)
        StatefulSessionHomeWrapperSource.homeArrayClass = homeArrayClass = loadArrayClass("[Ljavax.ejb.EJBHome;", false);
    }

    if (methodClass == homeArrayClass)
      return null;
    else {
      // A create method maps to the public bean method named "ejb" plus the name with its first
      // letter raised, with the same parameter types: create(String) needs ejbCreate(String), and
      // createWithKey(int) needs ejbCreateWithKey(int). A missing match, or any home method not
      // starting with "create", fails compilation.
      if (method.getName().startsWith("create")) {
        Method ejbWrappedMethod;
        try {
          ejbWrappedMethod = beanWrapper.beanDescriptor.getEjbClass().getMethod("ejb" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1), method.getParameterTypes());
        }
        catch (NoSuchMethodException f) {
          throw new CompilationException("Method " + method + " not found in " + beanWrapper.beanDescriptor.getEjbClassName());
        }

        MethodGenerator methodGenerator = new StatefulSessionCreateGenerator(this, method, ejbWrappedMethod, local);
        methodGenerator.compile();
        return methodGenerator;
      }
      else
        throw new CompilationException("Invalid session-EJBHome interface method defined in " + method.getDeclaringClass().getName() +
            ": " + method.getName());
    }
  }

  /**
   * The generated method uses the bean wrapper's generated constructor that takes id and checksum.
   */
  public void writeGetWrapperInstance() {
    buffer.append("public StatefulSessionEJBObject getWrapperInstance(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n" +
        "{\n" +
        "return new " + beanWrapper.getClassName() + "(context, id, checksum, user);\n" +
        "}\n\n");
  }

  /**
   * The generated createInstance needs a no-argument constructor on the bean class.
   */
  public void writeCreateInstance() {
    buffer.append("public SessionBean createInstance()\n" +
        "{\n" +
        "return new " + beanWrapper.beanDescriptor.getEjbClassName() + "();\n" +
        "}\n\n");
  }

  /**
   * Same loading rule as the bean wrapper's loadClassByName: the array class when arrayClass is
   * true, otherwise its component type.
   */
  static Class loadArrayClass(String className, boolean arrayClass) {
    try {
      Class loadClass = Class.forName(className);
      if (!arrayClass)
        loadClass = loadClass.getComponentType();
      return loadClass;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public StatefulSessionHomeWrapperSource(StatefulSessionBeanWrapperSource beanWrapper) {
    // The interface is the local home or the home according to the bean wrapper's flag.
    super(beanWrapper, "StatefulSessionHomeWrapper", beanWrapper.local ? beanWrapper.beanDescriptor.getLocalHome() : beanWrapper.beanDescriptor.getHome());

    this.beanWrapper = beanWrapper;
    // Stores this class name in the bean descriptor, so the bean wrapper's descriptor must already
    // be set.
    this.beanWrapper.beanDescriptor.setHomeWrapperClassName(getClassName());
  }
}
