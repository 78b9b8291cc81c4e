/*
 * Generates Java source for a stateless session bean's EJB object class, extending
 * LocalStatelessSessionEJBObject or StatelessSessionEJBObject and implementing the local remote or
 * remote interface, then registers it with the compiler container. compile writes imports, header,
 * bean field, a constructor taking the StatelessSessionEJBHome, an optional lazily built
 * __getRemoteObject and the collected business methods. It then checks IIOP settings, compiles the
 * StatelessSessionHomeGenerator made by the constructor, checks the bean class's modifiers and
 * compiles the remote wrappers when present. Business methods become
 * StatelessSessionMethodGenerator objects, except those declared by EJBObject or EJBLocalObject.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatelessSessionBeanWrapperSource extends BeanRemoteWrapper {
  public StatelessSessionHomeGenerator homeWrapper;
  public SessionBeanDescriptor beanDescriptor;
  /**
   * When null, compile emits no __getRemoteObject and compiles neither remote wrapper.
   */
  public LocalEntitySessionGenerator remoteObjectWrapper;
  public SessionHomeGenerator remoteHomeWrapper;

  public ExposableBeanDescriptor getBeanDescriptor() {
    return beanDescriptor;
  }

  public void compile() throws CompilationException {
    collectMethods();

    if (remoteObjectWrapper != null)
      remoteObjectWrapper.collectMethods();

    buffer.append("import javax.ejb.*;\n" +
        "import java.rmi.NoSuchObjectException;\n" +
        "import com.dorbevel.server.ejb.*;\n" +
        "import com.dorbevel.server.*;\n" +
        "import javax.transaction.*;\n\n");
    buffer.append("public class " + uniqueName + " extends com.dorbevel.server.ejb." + (local ? "Local" : "") +
        "StatelessSessionEJBObject implements " + targetClass.getName() +
        "\n{\n");

    buffer.append(beanDescriptor.getEjbClassName() + " object;\n\n");

    // The generated constructor only passes the home to its superclass, with no id, checksum or
    // user.
    buffer.append("public " + uniqueName + "(StatelessSessionEJBHome home)\n{\nsuper(home);\n}\n\n");

    if (remoteObjectWrapper != null) {
      buffer.append(remoteObjectWrapper.getClassName() + " __remoteWrapper;\n\n" +
          "public javax.ejb.EJBObject __getRemoteObject()\n{\n" +
          "if(this.__remoteWrapper == null)\n" +
          "\tthis.__remoteWrapper = new " + remoteObjectWrapper.getClassName() + "(this);\n\n" +
          "return __remoteWrapper;\n}\n\n");
    }

    appendEntries();

    buffer.append("}\n");
    // Added before the IIOP and modifier checks, so a CompilationException thrown below comes
    // after this registration.
    container.addClassFile(this);

    if (beanDescriptor.isIiopAccessable()) {
      // IIOP access needs a remote interface; the home, remote, home generator and this wrapper's
      // names are then registered.
      if (beanDescriptor.getRemote() == null)
        throw new CompilationException("Bean '" + beanDescriptor.getName6() + "' was marked as iiop-accessable, but it does not define a remote interface");

      container.addIiopHome(beanDescriptor.getHomeName());
      container.addIiopHome(beanDescriptor.getRemoteName());
      container.addIiopHome(homeWrapper.getClassName());
      container.addIiopHome(getClassName());
    }



    homeWrapper.compile();

    // The bean class must be public and neither abstract nor final, checked after the home
    // generator has compiled.
    if (Modifier.isAbstract(beanDescriptor.getEjbClass().getModifiers()))
      throw new CompilationException("Bean class " + beanDescriptor.getEjbClassName() + " must not be declared abstract");
    if (Modifier.isFinal(beanDescriptor.getEjbClass().getModifiers()))
      throw new CompilationException("Bean class " + beanDescriptor.getEjbClassName() + " must not be declared final");
    if (!Modifier.isPublic(beanDescriptor.getEjbClass().getModifiers()))
      throw new CompilationException("Bean class " + beanDescriptor.getEjbClassName() + " must be declared public");

    if (remoteObjectWrapper != null) {
      remoteObjectWrapper.compile();
      remoteHomeWrapper.compile();
    }
  }

  /**
   * Interface classes loaded on first use and shared by all instances.
   */
  static Class localObjectArrayClass;
  static Class remoteObjectArrayClass;

  public MethodGenerator wrapMethod(Method method) throws CompilationException {
    return createMethodWrapper(method, local);
  }

  public MethodGenerator createMethodWrapper(Method method, boolean local) throws CompilationException {
    Class methodClass = method.getDeclaringClass();

    Class objectArrayClass;
    if (local) {
      if ((objectArrayClass = localObjectArrayClass) == null)
        localObjectArrayClass = objectArrayClass = loadClassByName("[Ljavax.ejb.EJBLocalObject;", false);
    }
    else {
      if ((objectArrayClass = remoteObjectArrayClass) == null)
        remoteObjectArrayClass = objectArrayClass = loadClassByName("[Ljavax.ejb.EJBObject;", false);
    }

    // Methods declared by EJBObject or EJBLocalObject themselves return null; every other method
    // gets a compiled StatelessSessionMethodGenerator.
    if (methodClass == objectArrayClass)
      return null;
    else {
      MethodGenerator methodGenerator = new StatelessSessionMethodGenerator(this, method, local);
      methodGenerator.compile();
      return methodGenerator;
    }
  }

  /**
   * Returns the array class when arrayClass is true, otherwise its component type;
   * ClassNotFoundException is rethrown as NoClassDefFoundError.
   */
  static Class loadClassByName(String className, boolean arrayClass) {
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

  public StatelessSessionBeanWrapperSource(EjbJarCompiler container, SessionBeanDescriptor beanDescriptor, boolean local) throws CompilationException {
    // The target interface is the local remote interface when local, otherwise the remote
    // interface.
    super(container, "StatelessSessionBeanWrapper", local ? beanDescriptor.getLocalRemote() : beanDescriptor.getRemote(), local);

    this.beanDescriptor = beanDescriptor;

    homeWrapper = new StatelessSessionHomeGenerator(this);
  }
}
