/*
 * Generates Java source for a stateful session bean's EJB object class into the inherited buffer
 * and registers it with the compiler container. It then compiles its home wrapper and, when
 * present, the remote object and remote home wrappers. The constructor builds the home wrapper,
 * which reads this object's descriptor and local flag. compile writes imports, header, bean field,
 * constructors, an optional remote accessor, setObject, the collected business methods,
 * removeSessionObject and passivate, then checks IIOP settings and the bean class's modifiers.
 * Each business method becomes an InvalidatableMethodGenerator, except methods declared by
 * EJBObject or EJBLocalObject.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatefulSessionBeanWrapperSource extends BeanRemoteWrapper {
  public StatefulSessionHomeWrapperSource homeWrapper;
  public SessionBeanDescriptor beanDescriptor;
  /**
   * When null, compile emits no __getRemoteObject and compiles neither remote wrapper.
   */
  public LocalSessionGenerator remoteObjectWrapper;
  public RemoteLocalHomeGenerator remoteHomeWrapper;

  public ExposableBeanDescriptor getBeanDescriptor() {
    return beanDescriptor;
  }

  public void compile() throws CompilationException {
    // Methods are collected for this class and for the remote object wrapper before any source is
    // written.
    collectMethods();

    if (remoteObjectWrapper != null)
      remoteObjectWrapper.collectMethods();

    buffer.append("import javax.ejb.*;\n" +
        "import java.rmi.NoSuchObjectException;\n" +
        "import com.dorbevel.server.ejb.*;\n" +
        "import com.dorbevel.server.*;\n" +
        "import javax.transaction.*;\n\n");
    // The generated class extends LocalStatefulSessionEJBObject or StatefulSessionEJBObject
    // according to the local flag, and implements the target interface given to the superclass
    // constructor.
    buffer.append("public class " + uniqueName + " extends com.dorbevel.server.ejb." + (local ? "Local" : "") +
        "StatefulSessionEJBObject implements " + targetClass.getName() +
        "\n{\n");

    buffer.append(beanDescriptor.getEjbClassName() + " object;\n\n");
    if (beanDescriptor.isIiopAccessable()) {
      addCorbaReferenceCache(buffer);
    }

    // Two generated constructors, with and without id and checksum, each cast the context's bean
    // instance into the object field; homeWrapper.beanWrapper is this object, so this is this
    // bean's class name.
    buffer.append("public " + uniqueName + "(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n{\n" +
        "super(context, id, checksum, user);\n" +
        "this.object = (" + homeWrapper.beanWrapper.beanDescriptor.getEjbClassName() + ")context.object;\n" +
        "}\n\n");
    buffer.append("public " + uniqueName + "(StatefulSessionContext context, com.dorbevel.security.User user)\n{\n" +
        "super(context, user);\n" +
        "this.object = (" + homeWrapper.beanWrapper.beanDescriptor.getEjbClassName() + ")context.object;\n" +
        "}\n\n");

    if (remoteObjectWrapper != null) {
      // The generated accessor builds the remote wrapper on its first call and returns the same
      // instance afterwards.
      buffer.append(remoteObjectWrapper.getClassName() + " __remoteWrapper;\n\n" +
          "public javax.ejb.EJBObject __getRemoteObject()\n{\n" +
          "if(this.__remoteWrapper == null)\n" +
          "\tthis.__remoteWrapper = new " + remoteObjectWrapper.getClassName() + "(this);\n\n" +
          "return __remoteWrapper;\n}\n\n");
    }

    buffer.append("public void setObject(javax.ejb.SessionBean object)" +
        "\n{\n" +
        "this.object = (" + beanDescriptor.getEjbClassName() + ")object;\n}\n\n");

    appendEntries();
    writeRemoveSessionObject();
    writePassivate();

    buffer.append("}\n");
    // The class file is added before the IIOP and modifier checks, so a CompilationException
    // thrown below comes after this registration.
    container.addClassFile(this);

    if (beanDescriptor.isIiopAccessable()) {
      // IIOP access needs a remote interface; the home, remote, home wrapper and this wrapper's
      // names are then registered as IIOP homes.
      if (beanDescriptor.getRemote() == null)
        throw new CompilationException("Bean '" + beanDescriptor.getName6() + "' was marked as iiop-accessable, but it does not define a remote interface");

      container.addIiopHome(beanDescriptor.getHomeName());
      container.addIiopHome(beanDescriptor.getRemoteName());
      container.addIiopHome(homeWrapper.getClassName());
      container.addIiopHome(getClassName());
    }

    homeWrapper.compile();

    // The bean class must be public and neither abstract nor final; this is checked only after the
    // home wrapper has been compiled.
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

  /**
   * The local parameter picks whose own methods are skipped; wrapMethod passes this wrapper's
   * flag.
   */
  public MethodGenerator createMethodWrapper(Method method, boolean local) throws CompilationException {
    Class methodClass = method.getDeclaringClass();

    Class objectArrayClass;
    if (local) {
      // The array type name with arrayClass false yields its component type,
      // javax.ejb.EJBLocalObject; the remote branch yields javax.ejb.EJBObject the same way.
      if ((objectArrayClass = localObjectArrayClass) == null)
        localObjectArrayClass = objectArrayClass = loadClassByName("[Ljavax.ejb.EJBLocalObject;", false);
    }
    else {
      if ((objectArrayClass = remoteObjectArrayClass) == null)
        remoteObjectArrayClass = objectArrayClass = loadClassByName("[Ljavax.ejb.EJBObject;", false);
    }

    // Methods declared by that interface itself get no generator and null is returned; every other
    // method gets a compiled InvalidatableMethodGenerator.
    if (methodClass == objectArrayClass)
      return null;
    else {
      MethodGenerator methodGenerator = new InvalidatableMethodGenerator(this, method, local);
      methodGenerator.compile();
      return methodGenerator;
    }
  }

  /**
   * The generated passivate clears the object field before calling ejbPassivate, then sets
   * invalidated and hands back the bean instance.
   */
  public void writePassivate() {
    buffer.append(
        "public SessionBean passivate() throws Exception\n" +
        "{\n" +
        beanDescriptor.getEjbClassName() + " object = this.object;\n" +
        "this.object = null;\n" +
        "object.ejbPassivate();\n" +
        "invalidated = true;\n" +
        "return object;\n" +
        "}\n\n");
  }

  /**
   * The generated removeSessionObject calls ejbRemove only while a bean instance is held.
   */
  public void writeRemoveSessionObject() {
    buffer.append(
        "public void removeSessionObject() throws Throwable\n" +
        "{\n" +
        "if(this.object != null)\n" +
        "this.object.ejbRemove();\n" +
        "}\n\n");
  }

  /**
   * With arrayClass true the loaded class itself is returned, otherwise its component type;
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

  public StatefulSessionBeanWrapperSource(EjbJarCompiler container, SessionBeanDescriptor beanDescriptor, boolean local) throws CompilationException {
    // The target interface is the local remote interface when local, otherwise the remote
    // interface.
    super(container, "StatefulSessionBeanWrapper", local ? beanDescriptor.getLocalRemote() : beanDescriptor.getRemote(), local);

    this.beanDescriptor = beanDescriptor;

    // beanDescriptor must be set before this, because the home wrapper's constructor reads it and
    // stores its own class name in it.
    homeWrapper = new StatefulSessionHomeWrapperSource(this);
  }
}
