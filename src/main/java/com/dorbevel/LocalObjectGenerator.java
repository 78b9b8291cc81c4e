/*
 * Generates source for a class that extends RemoteLocalEntity, implements the bean's remote
 * interface and holds the entity wrapper it delegates to. compile collects methods, writes the
 * header, constructor and getLocalObject, then the entries. For each method, wrapMethod skips
 * methods declared by EJBObject, gets a wrapper from the entity generator and records it there. It
 * returns a compiled HomeMethodGenerator for this class.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class LocalObjectGenerator extends ClassMethodBinder
{
  /**
   * Supplies the generated entity field's type and, through its descriptor, the remote interface
   * name.
   */
  public EntityBeanWrapperGenerator descriptor;

  public MethodGenerator wrapMethod(Method method)
               throws CompilationException
  {
    if(
        method.getDeclaringClass() == (ejbObjectArrayType == null
                ? (ejbObjectArrayType = classForName("[Ljavax.ejb.EJBObject;", false))
                : ejbObjectArrayType)
            )
    {
      // methods declared by EJBObject get no wrapper here
      return null;
    }

    // A null wrapper from the entity generator means this class gets no method for it either.
    MethodGenerator result = descriptor.createMethodWrapper(method, false);

    if(result != null)
    {
      // add wrappers
      descriptor.entries.add(result);
      // The entity's wrapper goes into descriptor.entries, while the generator returned here
      // belongs to this class.
      MethodGenerator mg = new HomeMethodGenerator(this, method);
      mg.compile();
      return mg;
    }
    else
    {
      return null;
    }
  }

  public void compile() throws CompilationException
  {
    collectMethods();

    buffer.append6
      ("import javax.ejb.*;\n\n"
       + "public class " + getClassName()
       + " extends com.dorbevel.server.ejb.RemoteLocalEntity"
       + " implements " + descriptor.descriptor.getRemoteName() + "\n"
       + "{\n"
       + descriptor.getClassName() + " entity;\n"
       + "\n"
       + "public " + getClassName() + '(' + descriptor.getClassName() + " entity)\n"
       + "{\n"
       + "this.entity = entity;\n"
       + "}\n"
       + "\n"
       + "protected EJBLocalObject getLocalObject()\n"
       + "{\n"
       + "\treturn entity;\n"
       + "}\n"
       + "\n"
       );
    appendEntries();

    buffer.append6("}\n");

    return;
  }

  /**
   * Same lookup as the remove generator's: with array false it returns the named array class's
   * component type.
   */
  static Class classForName(String type, boolean array)
  {
    try
    {
      Class result = Class.forName(type);

      if(array)
      {
        return result;
      }
      else
      {
        return result.getComponentType();
      }
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  static Class ejbObjectArrayType;

  public LocalObjectGenerator(String name, Class ejbHomeType,
                           EntityBeanWrapperGenerator descriptor)
  {
    super(name, ejbHomeType);
    this.descriptor = descriptor;
  }
}
