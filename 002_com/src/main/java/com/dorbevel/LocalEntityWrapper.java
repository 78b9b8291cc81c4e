/*
 * Generates Java source for a class that extends RemoteLocalSession, implements the session bean's
 * remote interface and returns an instance of the owner wrapper's generated class as its local
 * object. For each remote method it registers a generator with the owner and returns a
 * RemoteMethodGenerator for this class. Methods declared by EJBObject are skipped.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class LocalEntityWrapper extends AbstractClassGenerator
{
  public RemoteInterfaceDescriptor ownerWrapper;

  public MethodGenerator generateMethod(Method method)
    throws CompilationException
  {
    Class mClass = method.getDeclaringClass();

    // The EJBObject class is loaded once, on first use, and cached in a static field that all
    // instances share.
    if(mClass == (remoteObjectClass != null ? remoteObjectClass : (remoteObjectClass = classForName("javax.ejb.EJBObject"))))
      return null;
    else
    {
      // The owner is asked for a non-local generator. If it answers null, the method is skipped
      // here as well.
      MethodGenerator generator = ownerWrapper.createMethodWrapper(method, false);
      if(generator != null)
      {
        ownerWrapper.generators.add(generator);
        generator = new RemoteMethodGenerator(this, method);
        generator.generate();
        return generator;
      }
      else
        return null;
    }
  }

  public LocalEntityWrapper(String classname, Class targetClass, RemoteInterfaceDescriptor ownerWrapper)
  {
    super(classname, targetClass);
    this.ownerWrapper = ownerWrapper;
  }

  static private Class remoteObjectClass;

  public void generateClass()
    throws CompilationException
  {
    collectMethods();

    code.write("import javax.ejb.*;\n\n"+
               "public class "+getClassName()+
               " extends com.dorbevel.server.ejb.RemoteLocalSession implements "+getBeanInfo().getRemoteName()+"\n"+
               "{\n"+
               ownerWrapper.getClassName()+" entity;\n"+
               "\n"+
               "public "+getClassName()+"("+ownerWrapper.getClassName()+" entity)\n"+
               "{\n"+
               "this.entity = entity;\n"+
               "}\n"+
               "\n"+
               "protected EJBLocalObject getLocalObject()\n"+
               "{\n"+
               "\treturn entity;\n"+
               "}\n"+
               "\n");

    appendParts();

    code.write("}\n");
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

  public SessionDescriptor getBeanInfo()
  {
    // Any owner that is not a stateful wrapper is cast to the stateless type, so an owner of
    // another type throws ClassCastException.
    if(ownerWrapper instanceof StatefulSessionBeanWrapper)
      return (SessionDescriptor) ((StatefulSessionBeanWrapper)ownerWrapper).beanInfo;
    else
      return (SessionDescriptor) ((StatelessSessionBeanWrapper)ownerWrapper).beanInfo;
  }
}
