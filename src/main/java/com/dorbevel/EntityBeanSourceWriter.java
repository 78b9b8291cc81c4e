/*
 * Generates the Java source of a persistence-manager subclass of an entity bean class, writing
 * text into the inherited buffer. compile() emits, in order: imports, a class header with the
 * __dirty bitmask and __context fields, an optional constructor, the generated members and
 * methodBuffer contents, the clear-dirty code, __setDirty, a setEntityContext override,
 * __getContext, and finally the entries from appendEntries. Because the output is sequential text,
 * moving any step changes where that code lands inside the generated class. The bean's descriptor,
 * container and schema come from the wrapper generator given to the constructor.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;

import java.util.Iterator;

public class EntityBeanSourceWriter extends CmpClassGenerator
{
  public void compile()
    throws CompilationException
  {
    buffer.write("import java.sql.*;\n");
    buffer.write("import javax.ejb.*;\n");
    buffer.write("import javax.sql.*;\n");
    buffer.write("import com.dorbevel.server.ejb.*;\n");
    buffer.write("\n");

    buffer.write(new StringBuffer()
      .append("public class ").append(getClassName())
      .append(" extends ").append(targetClass.getName())
      .append(" implements ContainerManagedObject\n")
      .append("{\n")
      .append("int __dirty;\n")
      .append("DorbevelEntityContext __context;\n\n")
      .toString());

    // A no-argument constructor declaring RemoteException is emitted only when the home wrapper
    // reports one.
    if(wrapperGenerator.homeWrapper.hasRemoteException)
      buffer.write(new StringBuffer()
      .append("public ").append(getClassName()).append("() throws java.rmi.RemoteException\n")
      .append("{\n}\n\n")
      .toString());

    generateMembers();

    buffer.append(methodBuffer);

    writeClearDirty(buffer);

    buffer.write(new StringBuffer()
      .append("\n")
      .append("public void __setDirty(Object referer)\n")
      .append("{\n")
      .toString());

    // With container persistence, the generated __setDirty compares referer by identity against
    // each non-primitive field. It sets that field's bit and marks it found. When nothing matches,
    // every bit is set.
    if(wrapperGenerator.descriptor.isContainerPersistence())
    {
      buffer.write("boolean found = false;\n");

      // m starts at 1 and is advanced by nextBitMask for every field, primitive ones included, so
      // a field's bit depends on its position in getFields() and not on how many fields were
      // skipped.
      int m = 1;
      for(Iterator i = sqlGenerator.getFields().iterator(); i.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)i.next();

        if(!field.getType().isPrimitive())
        {
          buffer.write(new StringBuffer()
            .append("if(referer == ").append(field.getName()).append(")\n")
            .append("{\n")
            .append("this.__dirty |= ").append(m).append("; found = true;\n")
            .append("}\n")
            .toString());
        }

        m = CmpClassGenerator.nextBitMask(m);
      }

      buffer.write(new StringBuffer()
        .append("if(!found) this.__dirty = 0xffffffff;\n")
        .append("}\n")
        .toString());
    }
    else
    {
      // Without container persistence, __setDirty ignores referer and marks all fields dirty.
      buffer.write("this.__dirty = 0xffffffff;\n}\n");
    }

    buffer.write(new StringBuffer()
      .append("\n")
      .append("public void setEntityContext(EntityContext context)")
      .toString());

    // Any user exceptions allowed to the super method is also allowed to our method
    try
    {
      // Looks up the bean's setEntityContext(EntityContext). The parameter class is obtained from
      // the array name "[Ljavax.ejb.EntityContext;" via its component type, and is cached in the
      // static field on first use.
      Class[] exceptions =
        targetClass.getMethod("setEntityContext", new Class[] { entityContextArrayClass == null ? (entityContextArrayClass = classForName("[Ljavax.ejb.EntityContext;", false)) : entityContextArrayClass }).getExceptionTypes();

      // The override's throws clause copies every exception type the superclass method declares.
      // If the method is not found, the empty catch leaves the declaration without a throws
      // clause.
      if(exceptions.length > 0) buffer.write(" throws ");

      for(int i = 0; i < exceptions.length; i++)
      {
        if(i > 0) buffer.write(", ");

        buffer.write(exceptions[i].getName());
      }
    }
    catch(NoSuchMethodException e)
    {
    }

    buffer.write(new StringBuffer()
      .append("\n")
      .append("{\n")
      .append("this.__context = (DorbevelEntityContext)context;\n")
      .append("super.setEntityContext(context);\n")
      .append("}\n")
      .append("\n")
      .append("public DorbevelEntityContext __getContext()\n")
      .append("{\n")
      .append("return this.__context;\n")
      .append("}\n")
      .toString());

    appendEntries();

    buffer.write("}");
  }
 
  /**
   * True exactly when the descriptor has a local-remote value; otherwise false.
   */
  protected boolean isTransactionScoped()
  {
    boolean transactionScoped = false;
    
    if(wrapperGenerator.descriptor.getLocalRemote() != null)
      transactionScoped = true;
    
    return transactionScoped;
  }

  public String getBeanClassName()
  {
    return new StringBuffer()
      .append("entity bean ")
      .append(wrapperGenerator.descriptor.getEjbClassName())
      .toString();
  }

  /**
   * Lazily filled cache of the EntityContext class; it stays null until the first compile()
   * reaches the lookup.
   */
  static Class entityContextArrayClass;

  /**
   * Loads the named class. With canBeArray false it returns the component type, so an array name
   * such as "[Ljava.lang.String;" yields String. A load failure is rethrown as
   * NoClassDefFoundError carrying the original message.
   */
  static Class classForName(String name, boolean canBeArray)
  {
    try
    {
      Class c = Class.forName(name);

      if(!canBeArray) c = c.getComponentType();

      return c;
    }
    catch(ClassNotFoundException cnfe)
    {
      String s = cnfe.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }

  EntityBeanWrapperGenerator wrapperGenerator;

  public EntityBeanSourceWriter(EntityBeanWrapperGenerator descriptor)
    throws CompilationException
  {
    // Passes the fixed name "PersistenceManager" with the wrapper generator's container,
    // descriptor, bean class and schema to the generator base class.
    super("PersistenceManager",
      descriptor.container,
      descriptor.descriptor,
      descriptor.descriptor.getEjbClass(),
      descriptor.getSchema());

    this.wrapperGenerator = descriptor;
    
    if(descriptor == null) throw new NullPointerException("compilation was null");
  }

}
