/*
 * Generates Java source for a persistence-manager subclass of the entity bean class that
 * implements ContainerManagedObject and carries __dirty and __context fields. generateClass writes
 * in a fixed order: imports and class header, a constructor for remote homes only, fields,
 * collected method bodies, clear-dirty code, __setDirty, setEntityContext and __getContext, then
 * appendParts before the closing brace. Its descriptor, home writer and compiler context come from
 * the EntityBeanWrapper passed in.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.util.Iterator;

public class EntityBeanSourceGenerator extends CmpBeanGenerator
{
  EntityBeanWrapper compilation;
  private static Class entityContextClass;

  public EntityBeanSourceGenerator(EntityBeanWrapper comp)
    throws CompilationException
  {
    super("PersistenceManager", comp.entity, comp.descriptor, comp.descriptor.getBeanClass(), comp.getCompilerContext());
    this.compilation=comp;
    if (comp == null)
      throw new NullPointerException("compilation was null");
  }

  public void generateClass() throws CompilationException
  {
    this.code.write("import java.sql.*;\n");
    this.code.write("import javax.ejb.*;\n");
    this.code.write("import javax.sql.*;\n");
    this.code.write("import com.dorbevel.server.ejb.*;\n");
    this.code.write("\n");
    this.code.write("public class " + getClassName() + " extends " + this.targetClass.getName() + " implements ContainerManagedObject\n" +
               "{\n" +
               "int __dirty;\n" +
               "DorbevelEntityContext __context;\n" +
               "\n");

    if (this.compilation.homeWriter.remote)
      this.code.write("public " + getClassName() + "() throws java.rmi.RemoteException\n" +
                 "{\n" +
                 "}\n" +
                 "\n");


    writeFields();

    this.code.write(this.methodBodies);

    writeClearDirty(this.code);

    // The generated __setDirty ORs in the bit of the first non-primitive persistent field that is
    // the same object as referer. Primitive fields still use up a bit position: the first field
    // uses 1 and later ones take values from shiftDirtyBit. The if/else chain ends by setting
    // every bit, and that is the only statement when the bean is not container-managed.
    this.code.write("\npublic void __setDirty(Object referer)\n" +
               "{\n");

    if (this.compilation.descriptor.isContainerManaged())
    {
      int dirtyBit = 1;

      Iterator fields = this.tableInfo.getPersistentFields().iterator();
      while (fields.hasNext())
      {
        CmpField field = (CmpField) fields.next();

        if (!field.getFieldType().isPrimitive())
          this.code.write("if(referer == " + field.getName() + ") this.__dirty |= " + dirtyBit + ";\n" +
                     "else\n");

        dirtyBit = shiftDirtyBit(dirtyBit);
      }

    }

    this.code.write("this.__dirty = 0xffffffff;\n" +
               "}\n" +
               "\n" +
               "public void setEntityContext(EntityContext context)");

    // The generated setEntityContext copies the throws clause of the bean class's public
    // setEntityContext(EntityContext). If getMethod finds no such method, no exceptions are
    // declared.
    try
    {
      // javax.ejb.EntityContext is loaded once and then reused from the static field.
      Method helper = this.targetClass.getMethod("setEntityContext", new Class[] { entityContextClass != null ? entityContextClass : (entityContextClass = loadClass("javax.ejb.EntityContext")) });
      Class[] exceptions = helper.getExceptionTypes();

      if (exceptions.length > 0)
        this.code.write(" throws ");

      for (int x = 0; x < exceptions.length; x++)
      {
        if (x > 0)
          this.code.write(", ");

        this.code.write(exceptions[x].getName());
      }
    }
    catch (NoSuchMethodException exc) { }

    this.code.write("\n{\n" +
               "this.__context = (DorbevelEntityContext)context;\n" +
               "super.setEntityContext(context);\n" +
               "}\n" +
               "\n" +
               "public DorbevelEntityContext __getContext()\n" +
               "{\n" +
               "return this.__context;\n" +
               "}" +
               "\n");

    appendParts();

    this.code.write("}");
  }

  /**
   * A missing class surfaces as an unchecked NoClassDefFoundError carrying the original message.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException exc) { throw new NoClassDefFoundError(exc.getMessage()); }
  }

  public String getBeanClassName()
  {
    return "entity bean " + this.compilation.descriptor.getEjbClassName();
  }

  /**
   * True exactly when the descriptor declares a local interface.
   */
  protected boolean usesTransactionScope()
  {
    if (this.compilation.descriptor.getLocalInterface() == null)
      return false;
    
    return true;
  }


}
